/*
 * Shows a paged list of score records under a header that displays a score value passed in through
 * the launching intent. initial reads that value, wires the back button and inset padding, then
 * calls build with five callbacks: find the row views, fill them from one JSON record, take the
 * "data" array from a response, post a page request, and pad views. build inflates a
 * loading/retry/list container into the given box and keeps its view-state switchers in a
 * string-keyed map. It then hands that map, a retry display and a list-drawer factory to
 * LoadMoreHelper.
 */
package valraro.cyg.client.ui.my

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.LoadMoreHelper
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.web.EasyPost

class Score : PageActivity() {

    /**
     * Stays empty when the intent has no "score" extra; the header binding in build shows whatever
     * this holds.
     */
    private var scoreValue = ""

    override fun initial() {
        scoreValue = intent.getStringExtra("score") ?: ""
        val context: Context = this
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        // Pads the header by the top inset and the empty-state view by the bottom inset.
        addFitEvent { top, bot ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            findViewById<View>(R.id.nothing).setPadding(0, 0, 0, bot)
        }
        build(
            findViewById<FrameLayout>(R.id.listBox),
            R.layout.item11,
            {
                // The row binder receives a map whose "root" entry is the inflated row; the
                // children it finds are stored under keys that the data binder below reads back.
                val root = it["root"] as View
                it["name"]=root.findViewById(R.id.name)
                it["date"]=root.findViewById(R.id.date)
                it["money"]=root.findViewById(R.id.money)
            },
            {data,bind->
                val json = data[bind["index"] as Int]
                (bind["name"] as TextView).text = json.s("title")
                (bind["date"] as TextView).text = json.s("create_time")
                (bind["money"] as TextView).text = json.s("score")
            },
            { js -> js.a("data") },
            { page, f ->
                EasyPost(context,"/api_app/client/score_detail").add("page", page.toString()).post(f)
            },
            {views->
                addFitEvent { _, bot ->
                    views.forEach { it.setPadding(0, 0, 0, bot) }
                }
            }
        )
    }

    /**
     * Returns the same map given to LoadMoreHelper, so any entries that helper puts into it are
     * visible to the caller.
     */
    fun build(
        box: FrameLayout,
        itemLayout: Int,
        viewBind: (HashMap<String, Any>)->Unit,
        dataBind: (ArrayList<SafeJson>, HashMap<String, Any>)->Unit,
        dataHandler: (SafeJson)->SafeJson,
        request: (Int,(Boolean,String)->Unit)->Unit,
        fit:(Array<View>)->Unit
    ): HashMap<String, () -> Unit> {
        val context = box.context
        // The inflated layout supplies the loading, retry and inner list views looked up below, so
        // it must be added to box before those lookups.
        View.inflate(context, R.layout.loadmore_content, null)
            .also { box.addView(it) }

        val map = HashMap<String, () -> Unit>()
        // No-op fallback, so a missing map key does nothing instead of throwing.
        val nil = {}

        val loadView = box.findViewById<View>(R.id.loading)
        val retryView = box.findViewById<View>(R.id.retry)
        val retryTip = box.findViewById<TextView>(R.id.retryTip)
        val retryBtn = box.findViewById<TextView>(R.id.retryBtn)
        val listView = box.findViewById<FrameLayout>(R.id.box)
        // Looked up on the activity rather than inside box, so the empty-state view sits outside
        // the container.
        val nothingView = findViewById<View>(R.id.nothing)


        map["showLoading"] = {
            loadView.visibility = View.VISIBLE
            retryView.visibility = View.GONE
            nothingView.visibility = View.GONE
            box.visibility = View.VISIBLE
        }

        // Retry first switches to the loading state, then runs "update"; if no "update" entry
        // exists, only the loading state appears.
        retryBtn.setOnClickListener {
            (map["showLoading"] ?: nil)()
            (map["update"] ?: nil)()
        }

        // box becomes INVISIBLE, not GONE, so it keeps its space in the layout.
        map["showNothing"] = {
            nothingView.visibility = View.VISIBLE
            box.visibility = View.INVISIBLE
        }

        // An empty message selects the generic error text; any other message is formatted into the
        // errorWith string.
        val showRetry: (String) -> Unit = { msg ->
            retryBtn.text = context.getString(R.string.retry)
            if (msg == "") retryTip.text = context.getString(R.string.error)
            else retryTip.text = context.getString(R.string.errorWith, msg)

            loadView.visibility = View.GONE
            retryView.visibility = View.VISIBLE
            listView.visibility = View.GONE
            nothingView.visibility = View.GONE
            box.visibility = View.VISIBLE
        }

        map["showContainer"] = {
            loadView.visibility = View.GONE
            retryView.visibility = View.GONE
            listView.visibility = View.VISIBLE
            nothingView.visibility = View.GONE
            box.visibility = View.VISIBLE
        }

        LoadMoreHelper().build(
            listView,
            map,
            showRetry,
            { data, f ->
                val drawer = ListBuilder().complex().draw(listView)
                    // 头部
                    .head(R.layout.headview10) {
                        it.findViewById<TextView>(R.id.score).text=scoreValue
                    }
                    .onLayout (itemLayout)

                    .onSize { data.size }

                    .bindView(viewBind)

                    .bindData { dataBind(data,this) }

                    .foot(R.layout.easyloadmore) {
                        val loading = it.findViewById<View>(R.id.loading)
                        val endLoad = it.findViewById<View>(R.id.endLoad)
                        // f receives two actions: the first shows the footer spinner, the second
                        // swaps it for the end-of-list marker.
                        f({
                            loading.visibility = View.VISIBLE
                            endLoad.visibility = View.GONE
                        }, {
                            loading.visibility = View.GONE
                            endLoad.visibility = View.VISIBLE
                        })
                    }
                    .build()

                // Passes the loading, retry and list views to fit, which in initial pads each by
                // the bottom inset.
                arrayOf<View>(loadView, retryView,drawer.recyclerView()).also(fit)

                drawer
            },
            dataHandler,
            request
        )
        return map
    }

    override fun layout() = R.layout.score
}
