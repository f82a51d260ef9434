/*
 * Shows a paged list of notifications for the current user inside a page activity. Setup wires up
 * back navigation and inset padding, then hands EasyLoadMore four things: a view binder that
 * caches each item8 row's time, title and content views in a map; a data binder that fills them
 * from the JSON entry at that row's index; a request that posts the page number with the market
 * value from UserInfo; and a handler that takes each response's data array as the list data.
 */
package valraro.cyg.client.ui.msg

import android.content.Intent
import android.view.View
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.EasyLoadMore
import valraro.cyg.client.support.web.EasyPost

class Notice: PageActivity() {

    override fun layout(): Int {
        return R.layout.notice
    }

    override fun initial() {
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        addFitEvent { top, bottom ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            findViewById<View>(R.id.foot).setPadding(0, 0, 0, bottom)
        }

        // list
        EasyLoadMore().build(
                box = findViewById(R.id.listBox),
                itemLayout = R.layout.item8,
                viewBind = { val map = this
                    val it = map["root"] as View
                    map["time"] = it.findViewById(R.id.time)
                    map["title"] = it.findViewById(R.id.title)
                    map["content"] = it.findViewById(R.id.content)
                },
                dataBind = { data, map ->
                    val json = data[map["index"] as Int]
                    (map["time"] as TextView).text = json.s("create_time")
                    (map["title"] as TextView).text = json.s("title")
                    (map["content"] as TextView).text = json.s("content")
                },
                dataHandler = { res -> res.a("data") },
                request = { page, callback -> EasyPost(this, "/api_app/client/get_notification").add("user_id", UserInfo(this).getMarket()).add("page", page.toString()).post(callback) },
                fit = { views ->
                    val t = MyUtil().dp2px(this, 48f)
                    addFitEvent { top, bottom ->
                        for(view in views) {
                            // Each list view's top padding is the 48dp offset plus the top inset,
                            // with the offset converted to pixels once outside the inset callback;
                            // only the bottom inset is applied underneath.
                            view.setPadding(0, t+top, 0, bottom)
                        }
                    }
                }
        )

        val newMsgNum = 1
        // The caller gets result code msg with newMsgNum 1 as soon as setup runs, whether or not
        // any page of notifications loads.
        setResult(AppEvent().msg, Intent().putExtra("newMsgNum", newMsgNum))

    }

}
