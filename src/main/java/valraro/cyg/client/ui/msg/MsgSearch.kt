/*
 * Runs a topic search screen: the user types a title, taps search, and the list box is rebuilt
 * with a fresh EasyLoadMore. The loader receives a view-caching lambda that stores row child views
 * in a map, a binder that fills one row from the JSON item at map["index"], an extractor that
 * takes data.topics from each response, and a request lambda that posts the title, UserInfo market
 * value and page number to the topics endpoint. Each row shows one of three photo layouts by
 * picture count and opens MsgDetail with its topic id when tapped.
 */
package valraro.cyg.client.ui.msg

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.EasyLoadMore
import valraro.cyg.client.support.web.EasyPost

class MsgSearch : PageActivity() {

    override fun layout(): Int {
        return R.layout.msg_search
    }

    override fun initial() {
        findViewById<View>(R.id.back).setOnClickListener {
            onBackPressed()
        }
        // The top and bottom values are applied as padding to the header and footer, and their
        // other sides are reset to 0.
        addFitEvent { top, bottom ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            findViewById<View>(R.id.foot).setPadding(0, 0, 0, bottom)
        }

        val context = this@MsgSearch
        val listBox = findViewById<FrameLayout>(R.id.listBox)
        val input = findViewById<EditText>(R.id.input)

        findViewById<View>(R.id.toSearch).setOnClickListener {
            // Read once per tap and captured by the request lambda, so every later page of this
            // search sends the same title even if the input is edited afterwards.
            val title = input.text.toString()
            // Only the exact empty string is rejected, so input made only of spaces is still
            // searched.
            if (title != "") {
                // Without clearing first, each new search would add another list on top of the old
                // one.
                listBox.removeAllViews()//重置列表
                val easyLoadMore = EasyLoadMore()
                easyLoadMore.build(listBox, R.layout.msg_item2, {
                    // The receiver is a map whose "root" entry holds the inflated row; views are
                    // stored under string keys so the binder can fetch them by casting instead of
                    // searching the tree again.
                    val map = this
                    val root = map["root"] as View

                    val title = root.findViewById<View>(R.id.title)
                    map["title"] = title

                    val photoBar = root.findViewById<FrameLayout>(R.id.photoBar)
                    // This depends on photoBar child order: index 0 is the single-image box, 1 the
                    // two-image row and 2 the three-image row; reordering the layout breaks these
                    // casts.
                    val image1Box = photoBar.getChildAt(0)
                    map["image1Box"] = image1Box
                    val image1 = photoBar.findViewById<View>(R.id.image1)
                    map["image1"] = image1

                    val image2Box = photoBar.getChildAt(1) as LinearLayout
                    map["image2Box"] = image2Box
                    map["image2"] = image2Box.getChildAt(0)
                    map["image3"] = image2Box.getChildAt(1)

                    val image3Box = photoBar.getChildAt(2) as LinearLayout
                    map["image3Box"] = image3Box
                    map["image4"] = image3Box.getChildAt(0)
                    map["image5"] = image3Box.getChildAt(1)
                    map["image6"] = image3Box.getChildAt(2)

                    val date = root.findViewById<View>(R.id.date)
                    map["date"] = date

                    val from = root.findViewById<View>(R.id.from)
                    map["from"] = from

                    val comment = root.findViewById<View>(R.id.comment)
                    map["comment"] = comment

                }, { js, map ->
                    val item = js.get(map["index"] as Int)

                    // The item is picked by the row's "index" from the array the extractor
                    // returned.
                    val title = map["title"] as TextView
                    title.text = item.s("title")

                    val photo = item.a("pic_url")
                    val image1 = map["image1"] as ImageView
                    val image2 = map["image2"] as ImageView
                    val image3 = map["image3"] as ImageView
                    val image4 = map["image4"] as ImageView
                    val image5 = map["image5"] as ImageView
                    val image6 = map["image6"] as ImageView
                    val image1Box = map["image1Box"] as View
                    val image2Box = map["image2Box"] as View
                    val image3Box = map["image3Box"] as View
                    // For example, a pic_url array of 2 shows only the middle box, with both
                    // images rounded at 8; 0 or 4 or more pictures hide all three boxes.
                    when (photo.size) {
                        1 -> {
                            image1Box.visibility = View.VISIBLE
                            image2Box.visibility = View.GONE
                            image3Box.visibility = View.GONE
                            // The single picture goes through load rather than round, so it is not
                            // given the radius of 8.
                            GlideHelper().load(this@MsgSearch, photo[0].s(), image1)
                        }
                        2 -> {
                            image1Box.visibility = View.GONE
                            image2Box.visibility = View.VISIBLE
                            image3Box.visibility = View.GONE
                            GlideHelper().round(this@MsgSearch, photo[0].s(), image2, 8)
                            GlideHelper().round(this@MsgSearch, photo[1].s(), image3, 8)
                        }
                        3 -> {
                            image1Box.visibility = View.GONE
                            image2Box.visibility = View.GONE
                            image3Box.visibility = View.VISIBLE
                            GlideHelper().round(this@MsgSearch, photo[0].s(), image4, 8)
                            GlideHelper().round(this@MsgSearch, photo[1].s(), image5, 8)
                            GlideHelper().round(this@MsgSearch, photo[2].s(), image6, 8)
                        }
                        else -> {
                            image1Box.visibility = View.GONE
                            image2Box.visibility = View.GONE
                            image3Box.visibility = View.GONE
                        }
                    }

                    val date = map["date"] as TextView
                    date.text = item.s("create_time")

                    val comment = map["comment"] as TextView
                    // reply_count is passed as a string into the replyNum format resource.
                    comment.text = context.getString(R.string.replyNum, item.s("reply_count"))

                    (map["root"] as View).setOnClickListener {
                        // The listener is set on every bind, so a reused row opens the topic it
                        // currently shows.
                        Pages(context, MsgDetail::class.java).with("id", item.s("topic_id")).open()
                    }
                }, { js ->
                    js.o("data").a("topics")
                }, { page, getResult ->
                    EasyPost(
                        context, "/api_app/topic/topics"
                    ).add(
                        "title", title
                    ).add("user_id", UserInfo(context).market
                    ).add("page", page.toString()
                    ).post(getResult)
                }, {
                })
            } else {
                // Shown when the search is tapped with an empty input, instead of starting a
                // request.
                MyUtil().toast(context, getString(R.string.pls_input_content))
            }
        }
    }
}
