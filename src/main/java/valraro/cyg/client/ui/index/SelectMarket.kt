/*
 * Asks a server for markets near a point and either opens one market directly or fills a
 * FrameLayout with a list the user picks from. Both public entry points clear the stored market,
 * fire the "loading" event and call request. On success they either fire "showMarket" or call
 * build. On failure they fire "retry" with a callback that reruns the same entry point. request
 * hands its outcome back through a Handler. build inflates the layout, binds list rows to the
 * parsed JSON, and swaps the fit callback that pads views for insets through MainActivity.
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import java.util.HashMap

import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.AppInfo
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.view.SpringBackView
import valraro.cyg.client.support.web.WebPost

class SelectMarket {

    // The fit event of the last build, taken off when a refresh or retry builds again.
    private var fit: (Int, Int) -> Unit = { _, _ -> }

    /**
     * Always queries the point 0.0, 0.0 and builds the list with no address, so the title falls
     * back to the marketSelect string. The refresh and retry callbacks both rerun this whole
     * method, which clears the market again.
     */
    fun showSelect(box: FrameLayout, events: HashMap<String, ((String, () -> Unit) -> Unit)>) {
        //内部会自动更新列表
        //内部会显示内容

        val context = box.context
        val user = UserInfo(context)

        // The stored market is cleared before the request, so none is selected while loading or
        // after a failure.
        user.setMarket("")

        // Used for any key missing from events, so callers may supply only some of "loading",
        // "retry", "showMarket" and "container".
        val nil = { str: String, next: () -> Unit -> }
        (events["loading"] ?: nil)("", {})

        request(context, 0.0, 0.0) { it, s ->

            if (it) {
                val data = SafeJson().load(s)

                build(box, "", data, {
                    showSelect(box, events)
                }, events)
            } else {
                (events["retry"] ?: nil)(s, {
                    showSelect(box, events)
                })
            }
        }
    }


    /**
     * Same flow as showSelect, but with a real point and address, and with a chance to skip the
     * list entirely.
     */
    fun autoSelect(box: FrameLayout, latitude: Double, longitude: Double, address: String, events: HashMap<String, ((String, () -> Unit) -> Unit)>) {
        //自动判断显示列表还是显示市场

        val context = box.context
        val user = UserInfo(context)

        user.setMarket("")

        val nil = { str: String, next: () -> Unit -> }
        (events["loading"] ?: nil)("", {})

        request(context, latitude, longitude) { it, s ->

            if (it) {
                val data = SafeJson().load(s)

                // A non-empty user_id means the server matched the point to one market. For
                // example, user_id "7" is stored and sent to "showMarket". An empty value falls
                // through to the list titled with address.
                val userId = data.o("data").s("user_id")
                //找到否则去显示列表

                if (userId.length > 0) {
                    //显示市场
                    user.setMarket(userId)
                    (events["showMarket"] ?: nil)(userId, {})

                } else {
                    //显示列表
                    build(box, address, data, {
                        autoSelect(box, latitude, longitude, address, events)
                    }, events)
                }
            } else {
                (events["retry"] ?: nil)(s, {
                    autoSelect(box, latitude, longitude, address, events)
                })
            }
        }
    }


    private fun request(context: Context, latitude: Double, longitude: Double, next: (Boolean, String) -> Unit) {

        // A Handler made with no arguments binds to the calling thread's Looper, so next runs on
        // the thread that called request rather than on the network callback's thread.
        val handler = Handler()

        fun doError(str: String) {
            handler.post { next(false, str) }
        }

        fun doSucc(str: String) {
            handler.post { next(true, str) }
        }

        WebPost()
                .url(AppInfo().path(context) + "/api_app/user/get_user_by_point")
                .add("longitude", longitude.toString())
                .add("latitude", latitude.toString())
                .doError { str -> doError(str) }
                .doSucc { str ->

                    MyUtil().log("市场选择 "+str)

                    val obj = SafeJson().load(str)

                    // Checks run in this order. An unparsable body gives the wrongOnServer text.
                    // errorCode 0 passes the raw string on, which callers parse again. Any other
                    // code passes errorMessage, e.g. {"errorCode":3,"errorMessage":"x"} gives
                    // next(false, "x").
                    when {
                        obj.getError() -> doError(context.getString(R.string.wrongOnServer))

                        obj.i("errorCode") == 0 -> doSucc(str)

                        obj.i("errorCode") != 0 -> doError(obj.s("errorMessage"))

                        else -> doError("")
                    }
                }
                .post(context)
    }

    /**
     * The update callback is wired to pull-to-refresh. The box's context must be a MainActivity
     * because of the cast below.
     */
    internal fun build(box: FrameLayout, address: String, data: SafeJson, update: () -> Unit, events: HashMap<String, ((String, () -> Unit) -> Unit)>) {
        //显示市场选择
        val context = box.context
        val main = box.context as MainActivity

        // replaced once the list is built; the head's tip button calls it
        var toMarketList = {}

        val nil = { str: String, next: () -> Unit -> }

        // Drops whatever the box showed before, including an earlier list from a previous build.
        box.removeAllViews()
        box.addView(View.inflate(context, R.layout.index_select, null))

        box.findViewById<TextView>(R.id.title).setText(
                if (address == "")
                    context.getString(R.string.marketSelect)
                else
                    address
        )

        // The list has a head row, one row per entry of data.user_list, and an empty foot.
        val controller = ListBuilder()
                .complex()
                .draw(box.findViewById(R.id.listBox))
                .head(R.layout.index_n_head) { v ->
                    v.findViewById<TextView>(R.id.location).setText(if (address == "") context.getString(R.string.none) else address)
                    v.findViewById<TextView>(R.id.rule).setOnClickListener {
                        Pages(context, Rule::class.java)
                                .with("url", data.o("data").s("activity_url"))
                                .open()
                    }

                    v.findViewById<View>(R.id.tip).setOnClickListener {
                        // toMarketList is read at click time, so this runs the scroll lambda
                        // assigned after the list is built, not the empty one.
                        toMarketList()
                    }
                }
                .onLayout(R.layout.index_n_item)
                .onSize {
                    data.o("data").a("user_list").getSize()
                }
                .bindView { val vs = this
                    // bindView caches the row's child views in the map under keys that bindData
                    // reads back by the same names.
                    val v = vs["root"] as View

                    vs.put("root", v)
                    vs.put("name", v.findViewById(R.id.name))
                    vs.put("nameBig", v.findViewById(R.id.nameBig))
                    vs.put("address", v.findViewById(R.id.address))
                    vs.put("distance", v.findViewById(R.id.distance))
                    vs.put("img", v.findViewById(R.id.img))
                }
                .bindData { val vs = this
                    val position = vs["index"] as Int
                    // index counts only user_list rows here, so it is used directly as the array
                    // position.
                    val item = data.o("data").a("user_list").get(position)

                    (vs["name"] as TextView).setText(item.s("user_name"))
                    (vs["nameBig"] as TextView).setText(item.s("user_name"))
                    (vs["address"] as TextView).setText(item.s("address"))
                    (vs["distance"] as TextView).setText(item.s("distance"))

                    val url = item.s("user_logo_url")
                    val img = vs["img"] as ImageView
                    // A logo is loaded only when a URL is present.
                    if (url != "")
                        GlideHelper().round(main, url, img)

                    img.setOnClickListener {
                        //选中
                        (events["loading"] ?: nil)("", {})

                        // Stores the tapped market, then reads it back to pass its id to
                        // "showMarket".
                        UserInfo(context).setMarket(item.s("user_id"))
                        (events["showMarket"] ?: nil)(UserInfo(context).getMarket(), {})
                    }
                }
                .foot(R.layout.none) {}
                .build()

        SpringBackView().bindWithRefresh(controller.recyclerView(), update, 0)

        // The list sits 48dp below the top inset and keeps 54dp clear above the bottom inset. At
        // density 2 with a 24px top inset, its top padding is 24 + 96 = 120px.
        val stampHeight = MyUtil().dp2px(context, 48f)
        val tabHeight = MyUtil().dp2px(context, 54f)

        // The previous build's fit callback is removed before the new one is added, so repeated
        // refreshes don't leave stale callbacks padding detached views.
        main.removeFitEvent(fit)
        fit = { top, bottom ->
            box.findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            controller.recyclerView().setPadding(0, top + stampHeight, 0, bottom + tabHeight)
        }
        main.addFitEvent(fit)

        //直接跳转
        toMarketList = {
            (controller.recyclerView().layoutManager!! as LinearLayoutManager).scrollToPositionWithOffset(1, MyUtil().dp2px(context, 48f))
        }

        (events["container"] ?: nil)("", {})
    }
}
