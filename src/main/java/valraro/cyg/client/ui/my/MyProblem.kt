/*
 * Lists help topics fetched from the server, and tapping one opens a detail page with its title
 * and URL. Each update runs build, whose first run inflates the page and wires the list to the
 * shared data variable. Later runs post to the help endpoint, then swap in the new data and
 * refresh, or show retry on failure.
 */
package valraro.cyg.client.ui.my

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.view.SpringBackView
import valraro.cyg.client.support.web.EasyPost

class MyProblem : WebActivity() {

    // The first call builds the page once, then replaces itself with a loader for the help topics
    private var build: (FrameLayout) -> Unit = { it ->
        build = { }
        val context = this
        it.addView(View.inflate(context, layoutID(), null))

        findViewById<TextView>(R.id.title).text = getString(R.string.problem)
        addFitEvent { top, _ ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
        }

        var data = SafeJson()
        val controller = ListBuilder().simple().drawOn(findViewById<FrameLayout>(R.id.listBox))
                .onLayout(R.layout.mine_helpitem)
                .onSize { data.size }
                .bindView { val holder = this
                    // Caches the name view in the holder so bindData can set its text.
                    holder["name"] = (holder["root"] as View).findViewById<View>(R.id.name)
                }.bindData { val holder = this

                    // Data is read at bind time, so rows show whatever array the last successful
                    // post stored.
                    val item = data[holder["index"] as Int]
                    (holder["name"] as TextView).text = item.s("title")
                    (holder["root"] as View).setOnClickListener {
                        Pages(context, ProblemItem::class.java).with("title", item.s("title"))
                                .with("url", item.string("url")).open()
                    }

                }.build()

        SpringBackView().bind(controller.recyclerView())

        build = {
            showLoading()
            EasyPost(context, "/api_app/site/help_center").post { yes, body ->
                if (yes) {
                    // Reassigning data is enough because onSize and bindData read the captured
                    // variable, not a copy.
                    data = SafeJson().load(body).a("data")
                    controller.refresh()
                    showContainer()
                }
                else
                    showRetry(body)
            }
        }

        update(it)
    }
    /**
     * Every call goes through build, so only the first one inflates views.
     */
    override fun update(container: FrameLayout) = build(container)

    fun layoutID() = R.layout.mine_themepage

    override fun fit(root: View) {
    }

}
