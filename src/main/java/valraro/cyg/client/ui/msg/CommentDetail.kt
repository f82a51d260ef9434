/*
 * Shows one comment with its replies, lets the user post a new reply and toggle a like on each
 * reply. The first call to update runs a one-time setup: it reads the intent extras, inflates the
 * layout, wires the reply list and the send button, then replaces build with a loader. From then
 * on update only reloads page 1 of replies into the shared list and refreshes the list controller.
 * Posting a reply calls update again, so the new reply appears through that loader.
 */
package valraro.cyg.client.ui.msg

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.util.ArrayList
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.web.EasyPost

class CommentDetail : WebActivity() {

    /**
     * Holds the current behaviour of update: one-time setup at first, then the reply loader
     * installed at the end of setup.
     */
    private var build: (FrameLayout) -> Unit = build@{ container ->
        val id = intent.getStringExtra("id") ?: ""
        val name = intent.getStringExtra("name") ?: ""
        val comment = intent.getStringExtra("comment") ?: ""
        val date = intent.getStringExtra("date") ?: ""

        // Set to a no-op before setup so that an update call arriving before the loader is
        // installed does nothing instead of running setup a second time.
        build = {}

        container.addView(View.inflate(this, layoutID(), null))
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }

        val listBox = findViewById<FrameLayout>(R.id.listBox)
        // Shared by the loader, which fills it, and by onSize and bindData, which read it; entries
        // are SafeJson objects.
        val list = ArrayList<Any>()
        val controller = ListBuilder().complex()
                .draw(listBox)
                .head(R.layout.comment_head) {
                    it.findViewById<TextView>(R.id.title).text = name
                    it.findViewById<TextView>(R.id.content).text = comment
                    it.findViewById<TextView>(R.id.date).text = date
                }
                .onLayout(layout = R.layout.msg_item3)
                .onSize { list.size }
                .bindView {
                    // Caches each child view in the holder map under a key so bindData can fetch
                    // it by that key; the reply button is hidden for every row.
                    val root = this["root"] as View
                    this["image"] = root.findViewById<View>(R.id.image)
                    this["name"] = root.findViewById<View>(R.id.name)
                    this["likeNum"] = root.findViewById<View>(R.id.likeNum)
                    this["likeIcon"] = root.findViewById<View>(R.id.likeIcon)
                    this["comment"] = root.findViewById<View>(R.id.comment)
                    this["date"] = root.findViewById<View>(R.id.date)

                    root.findViewById<View>(R.id.reply).visibility = View.GONE
                }
                .bindData {
                    val index = this["index"] as Int
                    val json = list[index] as SafeJson

                    GlideHelper().circleBorder(this@CommentDetail, json.s("headimgurl"), this["image"] as ImageView)
                    (this["name"] as TextView).text = json.s("name")

                    val likeNum = this["likeNum"] as TextView
                    val likeIcon = this["likeIcon"] as ImageView
                    // base is the server like count, falling back to 0 when like_count is not a
                    // number; likeNumValue is the change made by taps since this row was bound.
                    var likeNumValue = 0
                    val base =
                            try {
                                Integer.parseInt(json.s("like_count"))
                            } catch (e: Exception) {
                                0
                            }
                    likeNum.text = "$base"
                    var isLike = (json.s("is_like") == "1")
                    fun setLikeIcon() {
                        likeIcon.setImageResource(if (isLike) R.drawable.praise else R.drawable.default_praise)
                    }

                    setLikeIcon()
                    // Toggles locally and sends the request; the shown count is not rolled back on
                    // failure. Example: base 5 and is_like "0": first tap gives isLike true and
                    // offset 1, showing 6; a second tap gives offset 0, showing 5.
                    fun likeEvent() {
                        isLike = !isLike
                        setLikeIcon()
                        if (isLike)
                            likeNumValue++
                        else
                            likeNumValue--
                        likeNum.text = "${base + likeNumValue}"
                        likeComment(json.s("comment_id"), isLike)
                    }

                    // The number and the icon both run the same toggle.
                    likeNum.setOnClickListener { likeEvent() }
                    likeIcon.setOnClickListener { likeEvent() }

                    (this["comment"] as TextView).text = json.s("body")
                    (this["date"] as TextView).text = json.s("create_time")
                }
                .foot(R.layout.none) {}
                .build()

        val input = findViewById<EditText>(R.id.input)
        findViewById<View>(R.id.send).setOnClickListener {
            val msg = input.text.toString()
            MyUtil().closeKeyboard(input)
            // Empty input only shows a prompt; nothing is sent.
            if (msg.isNotEmpty()) {
                // The field is cleared before the request, so failed text is not restored.
                input.setText("")
                EasyPost(this, "/api_app/topic/submit_comment")
                        .add("id", id)
                        .add("type", "2")
                        .add("body", msg)
                        .add("user_id", UserInfo(this).getMarket())
                        .post { b, s ->
                            if (b) {
                                // Marks the result with the update code, then reloads the replies
                                // through update, which by now runs the loader.
                                setResult(AppEvent().update)
                                update(container)
                                MyUtil().toast(this, getString(R.string.commentSuc))
                            } else
                                MyUtil().toast(this, if (s.isEmpty()) getString(R.string.commentFail) else getString(R.string.commentFailWith, s))
                        }
            } else
                MyUtil().toast(this, getString(R.string.pls_input_content))
        }

        // Each reload requests page 1 only, so only that page is ever shown.
        build = build@ {
            showLoading()
            EasyPost(this, "/api_app/topic/comment_list")
                    .add("type", "2")
                    .add("id", id)
                    .add("user_id", UserInfo(this).getMarket())
                    .add("page", "1")
                    .post { b, data ->
                        if (b) {
                            // Cleared before adding so a reload replaces the replies instead of
                            // appending duplicates.
                            list.clear()
                            val js = SafeJson().load(data)
                            val arr = js.a("data")
                            for (i in 0 until arr.getSize())
                                list.add(arr.get(i))
                            controller.refresh()
                            showContainer()
                        } else
                            showRetry(data)
                    }
        }
        // First load of replies, using the loader just installed.
        update(container)
    }

    /**
     * Delegates to whichever lambda build currently holds.
     */
    override fun update(container: FrameLayout) = build(container)

    /**
     * Sends the like or unlike for one reply and only shows a toast with the outcome; the list
     * data is left unchanged.
     */
    fun likeComment(id: String, like: Boolean) {
        EasyPost(this, "/api_app/topic/submit_like")
                .add("id", id)
                .add("type", "2")
                .add("user_id", UserInfo(this).getMarket())
                .post { b, s ->
                    if (b)
                        MyUtil().toast(this, if (like) getString(R.string.likeSuc) else getString(R.string.unLikeSuc))
                    else
                        MyUtil().toast(this, if (s.isEmpty()) getString(R.string.error) else getString(R.string.errorWith, s))
                }
    }

    /**
     * Layout inflated into the container during setup.
     */
    fun layoutID() = R.layout.comment_detail
}
