/*
 * Builds the index tab's views once, inside the FrameLayout first passed to show. Loading, error
 * and container states are switched through a string-keyed map of handlers, and that map is handed
 * to ShowMarket and SelectMarket so they can switch states too. If no market is stored, it locates
 * the device and then either auto-selects by coordinates or shows manual selection; otherwise it
 * shows the stored market. Activity results later trigger showing the stored market again or
 * reselecting one.
 */
package valraro.cyg.client.ui.index

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.View.inflate
import android.widget.FrameLayout
import android.widget.TextView
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.base.LocationUtil
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.ui.MainEvent

/**
 * cartNum is called each time ShowMarket needs it, so it reads the current count rather than a
 * snapshot.
 */
class IndexTab(private val mainEvent: MainEvent, private val cartNum: () -> Int) {
    /**
     * Set to a new ShowMarket each time the showMarket event runs; null until then.
     */
    var myShowMarket: ShowMarket? = null
    private val layoutID = R.layout.tab_index
    /**
     * Replaces itself with a no-op first, so later show calls neither inflate again nor register a
     * second result listener.
     */
    private var build: (box: FrameLayout) -> Unit = { box: FrameLayout ->
        build = {}
        val context = box.context
        box.addView(inflate(context, layoutID, null))

        val events = HashMap<String, (String, () -> Unit) -> Unit>()

        //元素
        val loading = box.findViewById<View>(R.id.shade)
        val error = box.findViewById<View>(R.id.error)
        val errorTip = box.findViewById<TextView>(R.id.errortip)
        val retryBtn = box.findViewById<View>(R.id.retry)
        val container = box.findViewById<FrameLayout>(R.id.container)

        //设置fit
        mainEvent.fit { top, bottom ->
            val extra = MyUtil().dp2px(context, 54f)
            // Pads the overlays by the system insets plus 54dp at the bottom.
            loading.setPadding(0, top, 0, bottom + extra)
            error.setPadding(0, top, 0, bottom + extra)
        }

        //事件
        events["loading"] = { _, _ ->
            loading.visibility = VISIBLE
        }
        events["retry"] = { msg, event ->
            loading.visibility = GONE
            error.visibility = VISIBLE
            if (msg.isEmpty()) {
                // An empty message falls back to the generic error text; otherwise msg is
                // formatted into errorWith.
                errorTip.text = context.getString(R.string.error)
            } else {
                errorTip.text = context.getString(R.string.errorWith, msg)
            }
            retryBtn.setOnClickListener {
                // Each retry event replaces the listener, so only the latest callback runs.
                event()
            }
        }
        events["container"] = { _, _ ->
            loading.visibility = GONE
            error.visibility = GONE
            container.visibility = VISIBLE
        }

        events["showMarket"] = { resMarket, _ ->
            myShowMarket = ShowMarket(mainEvent) { cartNum() }
            myShowMarket!!.show(container, resMarket, mainEvent.fit, events)
        }
        events["showSelect"] = { _, _ ->
            val selectMarket = SelectMarket()
            selectMarket.showSelect(container, events)
        }
        val nil: (String, () -> Unit) -> Unit = { a: String, f: () -> Unit -> }

        if (UserInfo(context).market.isEmpty()) {
            mainEvent.checkPermission()
            LocationUtil().get(context) { code, lat, lng, address ->
                MyUtil().log("定位：$code $lat $lng $address")
                // Code 0 counts as a successful fix; any other code falls back to manual
                // selection.
                if (code == 0) {
                    // Registered only after a fix so it captures lat and lng; it receives the
                    // address as its string argument.
                    events["autoSelect"] = { a: String, f: () -> Unit ->
                        val selectMarket = SelectMarket()
                        selectMarket.autoSelect(container, lat, lng, a, events)
                    }
                    (events["autoSelect"] ?: nil)(address) {}
                } else {
                    (events["showSelect"] ?: nil)("") {}
                }
            }
        } else {
            (events["showMarket"] ?: nil)(UserInfo(context).market) {}
        }

        //刷新主页的ShowMarket时，获取刷新事件
        (context as MainActivity).addResultEvent { event, msg, data ->
            val extra = data?.getStringExtra("market") ?: ""
            // A result must match AppEvent's event and msg and carry a non-empty market extra;
            // "select" reopens selection, and any other value reshows the market from UserInfo,
            // not the extra.
            if (event == AppEvent().event && msg == AppEvent().msg && extra != "") {
                if (extra != "select") {
                    // 选择 店铺
                    (events["showMarket"] ?: nil)(UserInfo(context).market) {}
                } else {
                    //重新选择店铺
                    (events["showSelect"] ?: nil)("") {}
                }
            }
        }
    }


    /**
     * Only the first call builds; later calls do nothing.
     */
    fun show(box: FrameLayout) {
        build(box)
    }
}
