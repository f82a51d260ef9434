/*
 * Shows the user's payment records, fetched from "/api_app/client/payment_detail", inside the
 * WebActivity container. update runs whatever the build lambda currently holds. On its first run
 * that lambda inflates my_balance and builds a ListBuilder list that reads a captured SafeJson,
 * then replaces itself with a loader and runs it. The loader posts the request, replaces the
 * captured data, refreshes the list and chooses between the list and the empty view, or shows a
 * retry on failure.
 */
package valraro.cyg.client.ui.my

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.web.EasyPost

class BalanceOfPay : WebActivity() {

    // The first call inflates the page and sets up the list, then swaps in the loader.
    private var build:(FrameLayout)->Unit = {
        val context = it.context
        it.addView(View.inflate(context, layoutID(),null))
        val listBox = findViewById<FrameLayout>(R.id.listBox)
        val nothing = findViewById<View>(R.id.nothing)
        var data:SafeJson = SafeJson()
        val controller = ListBuilder()
            .simple()
            .drawOn(listBox)
            .onLayout(R.layout.balance_item)
            .onSize { data.size }
            .bindView { val holder = this
                // holder["root"] is the inflated balance_item row; each text view is looked up
                // once here and kept in the holder so bindData can reuse it.
                val rootView = holder["root"] as View
                holder["name"] = rootView.findViewById<View>(R.id.name)
                holder["date"] = rootView.findViewById<View>(R.id.date)
                holder["money"] = rootView.findViewById<View>(R.id.money)
            }
            .bindData { val holder = this
                // holder["index"] is the row position, and data is the captured var that the
                // loader reassigns, so rows read the array from the latest successful response.
                val item = data[holder["index"] as Int]
                (holder["name"] as TextView).text = item.s("title")
                (holder["date"] as TextView).text = item.s("create_time")
                (holder["money"] as TextView).text = item.s("money")
            }
            .build()
        build = {
            showLoading()
            EasyPost(context, "/api_app/client/payment_detail")
                .post { success, content ->
                    if (success) {
                        // Keeps only the "data" array of the response; onSize reads data.size, so
                        // refresh() sees the new row count.
                        data = SafeJson().load(content).a("data")
                        controller.refresh()
                        // An empty array (size 0) hides listBox and shows the nothing view, while
                        // any other size does the reverse.
                        if (data.size > 0) {
                            listBox.visibility = View.VISIBLE
                            nothing.visibility = View.GONE
                        } else {
                            listBox.visibility = View.GONE
                            nothing.visibility = View.VISIBLE
                        }
                        showContainer()
                    } else {
                        // On failure, content is passed to showRetry and the container is not
                        // shown.
                        showRetry(content)
                    }
                }
        }
        update(it)
    }

    /**
     * The first call sets up the page and then loads; later calls only reload into the views
     * created by that first call.
     */
    override fun update(container: FrameLayout){
        build(container)
    }

    fun layoutID(): Int{
        return R.layout.my_balance
    }
}
