/*
 * Runs a review page for an order whose JSON arrives as the "data" intent extra. It lists one
 * store-rating row plus one row per entry of "order_goods", and each row has a star bar and a text
 * input. Each bound row stores closures in a map keyed by row index, so the confirm button reads
 * the stars and text on screen at that moment. It builds a JSON array from those values and posts
 * it with "pay_id". A tip overlay shows a spinner during the post, then the result.
 */
package valraro.cyg.client.ui.my

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import org.json.JSONObject

import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.view.StarBar
import valraro.cyg.client.support.web.EasyPost

class Comment : PageActivity() {
    override fun layout(): Int {
        return R.layout.comment
    }

    override fun initial() {
        val data = intent.getStringExtra("data") ?: ""
        MyUtil().log("json $data")

        val context = this
        val activity = this

        findViewById<View>(R.id.back).setOnClickListener {
            onBackPressed()
        }

        // Pads the header at the top and the footer at the bottom by the two values the callback
        // passes in.
        addFitEvent { top, bot ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            findViewById<View>(R.id.foot).setPadding(0, 0, 0, bot)
        }

        // Maps a row index to "star" and "text" closures plus an "id" string. The map is filled in
        // bindData and read on submit; row 0 always gets an empty id.
        val allData = hashMapOf<Int, HashMap<String, Any>>()
        val json = SafeJson().load(data).a("order_goods")

        ListBuilder().run {
            simple().run {
                drawOn(findViewById(R.id.listBox))
                .onLayout(R.layout.comment_item2)
                .onSize { 1 + json.size }
                .bindView {
                    // Looks up each child view once per holder and caches it under a key, so
                    // bindData only casts from the cache.
                    val root = this["root"] as View
                    this["head"]      = root.findViewById<View>(R.id.head)
                    this["starBox1"]  = root.findViewById<View>(R.id.starBox1)
                    this["image"]     = root.findViewById<View>(R.id.image)
                    this["name"]      = root.findViewById<View>(R.id.name)
                    this["attr"]      = root.findViewById<View>(R.id.attr)
                    this["store"]     = root.findViewById<View>(R.id.store)
                    this["starBox2"]  = root.findViewById<View>(R.id.starBox2)
                    this["input"]     = root.findViewById<View>(R.id.input)
                }
                .bindData {
                    val idx = this["index"] as Int
                    val head = this["head"] as FrameLayout

                    // The head's first child belongs to the store row and its second to goods
                    // rows; each branch shows exactly one of them.
                    val top = head.getChildAt(0)
                    val tail = head.getChildAt(1)

                    val input = this["input"] as EditText

                    if (idx == 0) {
                        top.visibility = View.VISIBLE
                        tail.visibility = View.GONE

                        val starBox = this["starBox1"] as FrameLayout
                        val manager = StarBar()
                        manager.drawOn(starBox)
                            .withPhoto(R.drawable.store_collection_h, R.drawable.collection)
                            .draw(24, 8, 5, true, 5)

                        // Stores closures instead of values so submit reads the current star count
                        // and text. Rebinding the row replaces the entry with closures on the new
                        // manager and input.
                        allData[idx] =  hashMapOf(
                            "star" to {manager.starNum},
                            "text" to {input.text.toString()},
                            "id" to ""
                        )
                    } else {
                        top.visibility = View.GONE
                        tail.visibility = View.VISIBLE

                        val starBox = this["starBox2"] as FrameLayout
                        val manager = StarBar()
                        manager.drawOn(starBox)
                            .withPhoto(R.drawable.store_collection_h, R.drawable.collection)
                            .draw(24, 8, 5, true, 5)

                        // Shadows the outer goods array. The offset skips the store row, so row 2
                        // reads the second goods entry.
                        val json = json[idx - 1]

                        val glide = GlideHelper()
                        val iconUrl = json.s("goods_picture")

                        glide.load(activity, iconUrl, this["image"] as ImageView)

                        (this["name"] as TextView).text = json.s("goods_name")

                        val attr = json.s("goods_attr")
                        val tAttr = this["attr"] as TextView

                        // An empty attribute string hides the attribute line instead of leaving a
                        // blank gap.
                        if (attr.isNotEmpty()) {
                            tAttr.text = attr
                            tAttr.visibility = View.VISIBLE
                        } else {
                            tAttr.visibility = View.GONE
                        }

                        (this["store"] as TextView).text = json.s("store_name")

                        allData[idx] = hashMapOf(
                            "star" to {manager.starNum},
                            "text" to {input.text.toString()},
                            "id" to json.s("goods_id")
                        )
                    }
                }
                .build()
            }
        }

        val tip = findViewById<FrameLayout>(R.id.tip)
        val pro = (tip.getChildAt(0) as FrameLayout).getChildAt(0)
        val end = (tip.getChildAt(0) as FrameLayout).getChildAt(1)

        // Opens the overlay in its loading state, with the progress child shown and the result
        // child hidden.
        val enableLoading = { pro.visibility = View.VISIBLE; end.visibility = View.GONE; tip.visibility = View.VISIBLE; Unit }
        val res = findViewById<TextView>(R.id.result)
        val goon = findViewById<View>(R.id.end)

        // Rewires the result button on every call. On success it returns the update result and
        // leaves the page; on failure it only hides the overlay, so the user can submit again.
        val showTip = { txt: String, bol: Boolean ->
            res.text = txt

            if (bol) {
                // 评论成功
                goon.setOnClickListener {
                    setResult(AppEvent().update)
                    onBackPressed()
                }
            } else {
                // 评论失败
                goon.setOnClickListener {
                    tip.visibility = View.GONE
                }
            }

            pro.visibility = View.GONE
            end.visibility = View.VISIBLE
            tip.visibility = View.VISIBLE
            Unit
        }

        val defaultStar = { 5 }
        val defaultText = { "" }

        // Fallback entry for rows that were never bound.
        val unbound = hashMapOf<String, Any>(
            "star" to defaultStar,
            "text" to {""},
            "id" to ""
        )

        findViewById<View>(R.id.ok).setOnClickListener {
            // Must equal the list size so that every row, bound or not, appears in the array.
            var rowCount = 1 + json.size

            var comment = "["

            for(row in 0..<rowCount) {
                if (row != 0) comment += ","
                // Type "1" marks the store rating and "2" marks a goods rating.
                val type = if (row == 0) "1" else "2"

                // Rows never bound fall back to unbound: 5 stars, empty text and an empty id.
                val entry = allData[row] ?: unbound

                val star = (entry["star"] as () -> Int ?: defaultStar).invoke()
                val text = ((entry["text"] ?: defaultText) as () -> String).invoke()

                // Only the content goes through JSONObject.quote, which escapes the text and adds
                // its quotes. Level and id are put inside plain quotes. For example, 4 stars, id
                // 17 and text hi give {"level": "4","goods_id": "17","content": "hi","type": "2"}.
                comment += "{\"level\": \"$star\",\"goods_id\": \"${entry["id"]}\",\"content\": ${JSONObject.quote(text)},\"type\": \"$type\"}"
            }

            comment += "]"

            enableLoading()
            EasyPost(context, "/api_app/order/submit_order_comment").run {
                // Parses the raw extra again to get "pay_id"; the goods array parsed earlier does
                // not hold it.
                add("pay_id", SafeJson().load(data).s("pay_id"))
                add("goods_list", comment)
                // A failure with an empty message shows the generic failure text; otherwise the
                // server message is formatted into the failure string.
                post { success, message ->
                    if (success) {
                        showTip(getString(R.string.commentSuc), success)
                    } else {
                        showTip(
                            if (message.isEmpty()) getString(R.string.commentFail)
                            else getString(R.string.commentFailWith, message), success
                        )

                    }
                }
            }
        }
    }
}
