/*
 * Shows a topic whose body loads in a WebView header above a list of comments, and lets the user
 * post a comment or like and unlike each comment. `build` runs once to inflate the layout and wire
 * the list, then becomes a loader that posts to topic_detail, and every later `update` call reuses
 * that loader. On success the loader fills `data`, refreshes the list and binds the head row. The
 * head row and the server answer can arrive in either order, and `bindHead`/`headLater` pass the
 * answer across. `showContainer` runs only after the WebView reports that the body page has
 * finished loading.
 */
package valraro.cyg.client.ui.msg

import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.web.EasyPost

class MsgDetail : WebActivity() {

    fun layoutID(): Int {
        return R.layout.msg_detail
    }

    /**
     * After the first call, `build` ignores its argument, because the loader works only on views
     * captured from the first container.
     */
    override fun update(container: FrameLayout) {
        build.invoke(container)
    }

    // The first call inflates the page and then swaps itself for the loader of the topic.
    private var build: (FrameLayout) -> Unit = { container ->
        build = {}

        val id = intent.getStringExtra("id") ?: ""

        val context = container.context
        container.addView(View.inflate(context, layoutID(), null))

        val msgNum = findViewById<TextView>(R.id.msgNum)

        var data = SafeJson()

        var headLater = {}
        var bindHead: (SafeJson, Boolean, () -> Unit) -> Unit = { _, _, _ -> }
        // An answer that comes before the list binds its head row waits for that row.
        bindHead = { json, show, end -> headLater = { bindHead(json, show, end) } }
        val builder = ListBuilder().complex()
                .draw(findViewById<FrameLayout>(R.id.listBox))
                .head(R.layout.msg_head) { head ->
                    val webView = head.findViewById<WebView>(R.id.webView)
                    // This view is shown only when `show` is true, which the loader passes when
                    // the comment list is empty.
                    val noReply = head.findViewById<View>(R.id.nothing)
                    // This replaces the placeholder, so later answers (each reload) bind straight
                    // away, and each binding installs a new WebViewClient so that the latest `end`
                    // is the one called.
                    bindHead = { json: SafeJson, show: Boolean, end ->
                        webView.loadUrl(json.s("body_url"))
                        webView.webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                // This reveals the page only after the topic body has rendered in
                                // the header.
                                end.invoke()
                            }
                        }
                        noReply.visibility = if (show) View.VISIBLE else View.GONE
                    }
                    // This runs a binding that arrived before the head row existed, then clears it
                    // so it cannot run again.
                    headLater()
                    headLater = {}
                }
                .onLayout(R.layout.msg_item3)
                .onSize { data.size }
                .bindView {
                    // Child views are cached in the holder map under keys that `bindData` reads
                    // back for each row.
                    val con = this["root"] as View
                    this["image"] = con.findViewById<View>(R.id.image)
                    this["name"] = con.findViewById<View>(R.id.name)
                    this["likeNum"] = con.findViewById<View>(R.id.likeNum)
                    this["likeIcon"] = con.findViewById<View>(R.id.likeIcon)
                    this["comment"] = con.findViewById<View>(R.id.comment)
                    this["date"] = con.findViewById<View>(R.id.date)
                    this["reply"] = con.findViewById<View>(R.id.reply)
                }
                .bindData {
                    // `index` is the row's position in `data`, the current comments array.
                    val i = this["index"] as Int
                    val item = data[i]

                    GlideHelper().circleBorder(this@MsgDetail, item.s("head_img_url"), this["image"] as ImageView)

                    (this["name"] as TextView).text = item.s("name")

                    val likeNum = this["likeNum"] as TextView
                    val likeIcon = this["likeIcon"] as ImageView
                    // A missing or non-numeric like_count falls back to 0. For example, "" or
                    // "abc" both show 0.
                    var likeCount = 0
                    try {
                        likeCount = item.s("like_count").toInt()
                    } catch (e: Exception) {
                    }
                    likeNum.text = likeCount.toString()
                    // Only the string "1" counts as liked, and any other value shows the default
                    // icon.
                    var isLike = item.s("is_like") == "1"
                    fun setLikeIcon() {
                        if (isLike) {
                            likeIcon.setImageResource(R.drawable.praise)
                        } else {
                            likeIcon.setImageResource(R.drawable.default_praise)
                        }
                    }

                    setLikeIcon()

                    // `isLike` and `likeCount` belong to this binding only. The toggle updates the
                    // icon and count before the server answers, and leaves them unchanged if the
                    // server reports an error. For example, 5 unliked becomes 6 liked, and tapping
                    // again returns to 5. Rebinding the row restores the values from `data`.
                    fun likeEvent() {
                        isLike = !isLike
                        setLikeIcon()
                        if (isLike) {
                            ++likeCount
                        } else {
                            --likeCount
                        }
                        likeNum.text = likeCount.toString()
                        likeComment(item.s("comment_id"), isLike)
                    }

                    // Tapping either the number or the icon toggles the like.
                    likeNum.setOnClickListener {
                        likeEvent()
                    }
                    likeIcon.setOnClickListener {
                        likeEvent()
                    }

                    (this["comment"] as TextView).text = item.s("body")
                    (this["date"] as TextView).text = item.s("create_time")
                    (this["reply"] as TextView).text = item.s("reply_count")

                    (this["root"] as View).setOnClickListener {
                        // The comment's id, author, date and text are passed to CommentDetail as
                        // extras.
                        Pages(context, CommentDetail::class.java)
                                .with("id", item.s("comment_id"))
                                .with("name", item.s("name"))
                                .with("date", item.s("create_time"))
                                .with("comment", item.s("body"))
                                .open()
                    }
                }
                .foot(R.layout.none) {

                }.build()

        val bindView = {
            it: String ->
            SafeJson().load(it).o("data").let {
                // `onSize` reads `data.size` lazily, so replacing `data` before `refresh` makes
                // the list use the new count.
                data = it.a("comments")
                builder.refresh()

                it.o("topic").let {
                    msgNum.text = it.s("reply_count")

                    // `true` here means no comments, which shows the empty-reply view in the head
                    // row.
                    bindHead.invoke(it, data.size == 0) {
                        showContainer()
                    }
                }
            }
        }

        val input = findViewById<EditText>(R.id.input)
        findViewById<View>(R.id.send).setOnClickListener {

            val content = input.text.toString()

            // The keyboard closes whether or not anything will be sent.
            MyUtil().closeKeyboard(input)

            // Only an empty string is rejected. Whitespace-only text is still posted.
            if (content.isNotEmpty()) {
                // The field is cleared before the request answers, so the text is not restored if
                // the post fails.
                input.setText("")
                EasyPost(context, "/api_app/topic/submit_comment").add("id", id)
                        .add("type", "1")
                        .add("body", content)
                        .add("user_id", UserInfo(context).market)
                        .post { success, result ->

                            if (success) {
                                // After a successful post, the whole topic and its comment list
                                // reload through the loader.
                                update(container)
                                MyUtil().toast(context, getString(R.string.commentSuc))
                            } else {
                                // When the server returns a non-empty message, it is added to the
                                // failure text.
                                MyUtil().toast(
                                        context, if (result.isEmpty()) getString(R.string.commentFail)
                                else getString(R.string.commentFailWith, result))
                            }
                        }
            } else {
                MyUtil().toast(context, getString(R.string.pls_input_content))
            }

        }

        build = {
            showLoading()
            EasyPost(context, "/api_app/topic/topic_detail").add("user_id", UserInfo(context).market)
                    .add("topic_id", id).post { success, result ->
                        if (success) {
                            bindView.invoke(result)
                        } else {
                            showRetry(result)
                        }
                    }
        }
        update(container)

    }

    /**
     * Posts a like or unlike for the comment `id` with type "2". The request carries no
     * like/unlike flag, and `like` only chooses the toast text.
     */
    fun likeComment(id: String, like: Boolean) {
        EasyPost(this, "/api_app/topic/submit_like").add("id", id)
                .add("type", "2").add("user_id", UserInfo(this).market)
                .post { success, result: String ->
                    if (success) {
                        MyUtil().toast(this, if (like) getString(R.string.likeSuc) else getString(R.string.unLikeSuc))
                    } else {
                        MyUtil().toast(this,
                                if (result.isEmpty()) getString(R.string.error) else getString(R.string.errorWith, result))
                    }
                }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The topic reloads only when a page returns with AppEvent's event request code and its
        // update result code.
        if (requestCode == AppEvent().event && resultCode == AppEvent().update) {
            // A fresh FrameLayout just fills the parameter, because the loader never uses the
            // container it receives.
            update(FrameLayout(this))
        }
    }

}
