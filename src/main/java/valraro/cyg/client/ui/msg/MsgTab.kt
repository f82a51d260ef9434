package valraro.cyg.client.ui.msg

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.EasyLoadMore
import valraro.cyg.client.support.web.EasyPost

/**
 * The message tab: the market's topics, with topic search and the notices one tap away.
 */
class MsgTab() {

    /**
     * Both stay no-ops until the first show(), so update() and open() called before then do
     * nothing.
     */
    private var toUpdate: () -> Unit = {}
    private var toOpen: (String) -> Unit = {}

    /**
     * Replaces itself with a no-op on first run, so the tab is inflated once.
     */
    private var build: (box: FrameLayout) -> Unit = { box ->
        build = {}
        val context = box.context
        val activity = context as MainActivity
        box.addView(View.inflate(context, layoutID(), null))

        box.findViewById<View>(R.id.search).setOnClickListener {
            Pages(context, MsgSearch::class.java).open()
        }
        box.findViewById<View>(R.id.notice).setOnClickListener {
            Pages(context, Notice::class.java).open()
        }
        toOpen = { id -> Pages(context, MsgDetail::class.java).with("id", id).open() }

        val dp54 = MyUtil().dp2px(context, 54f)
        activity.addFitEvent { top, _ -> box.findViewById<View>(R.id.head).setPadding(0, top, 0, 0) }
        val list = EasyLoadMore().build(box.findViewById(R.id.listBox), R.layout.msg_item2, {
            val root = this["root"] as View
            this["title"] = root.findViewById<View>(R.id.title)
            this["date"] = root.findViewById<View>(R.id.date)
            this["comment"] = root.findViewById<View>(R.id.comment)
        }, { data, map ->
            val item = data[map["index"] as Int]
            (map["title"] as TextView).text = item.s("title")
            (map["date"] as TextView).text = item.s("create_time")
            (map["comment"] as TextView).text = context.getString(R.string.replyNum, item.s("reply_count"))
            (map["root"] as View).setOnClickListener { toOpen(item.s("topic_id")) }
        }, { js -> js.o("data").a("topics") }, { page, next ->
            EasyPost(context, "/api_app/topic/topics")
                .add("user_id", UserInfo(context).market)
                .add("page", page.toString())
                .post(next)
        }, { views ->
            // The list clears both the bottom inset and the 54 dp tab bar.
            activity.addFitEvent { _, bottom -> views.forEach { it.setPadding(0, 0, 0, bottom + dp54) } }
        })
        toUpdate = list["update"] ?: {}
    }

    internal fun layoutID() = R.layout.tab_msg

    fun show(box: FrameLayout) {
        build(box)
    }

    /**
     * Reloads the topics from the first page.
     */
    fun update() {
        toUpdate()
    }

    /**
     * Opens the topic with this id.
     */
    fun open(id: String) {
        toOpen(id)
    }
}
