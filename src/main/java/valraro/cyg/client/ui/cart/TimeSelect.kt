package valraro.cyg.client.ui.cart

import android.animation.ObjectAnimator
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.WheelView

class TimeSelect(private val root: FrameLayout, private val activity: PageActivity) {
    // The first call builds the pickers from the json; once built, later calls only show the popup
    private var toShow:(String,(String)->Unit)->Unit={ it: String, next: (String) -> Unit ->
    val build = toShow
    toShow={_: String, _: (String) -> Unit ->
    }
        var data= ArrayList<ArrayList<String>>()
        val dates= arrayListOf<String>()
        val times= arrayListOf<String>()
        val json= SafeJson().load(it)
        if(json.a("data").get(0).size!=0) {
            for (y in 0 until json.a("data").get(0).size) {
                dates.add(json.a("data").get(0).get(y).s("name"))
            }
            // Each entry of data[1] holds the time names for the date at the same position in
            // data[0].
            for (y in 0 until json.a("data").get(1).size) {
                times.clear()
                if(json.a("data").get(1).get(y).size!=0) {
                    for (m in 0 until json.a("data").get(1).get(y).size) {
                        times.add(json.a("data").get(1).get(y).get(m).o("name").s())
                    }
                }
                // times is cleared for every date, so each row must be copied or all rows would share
                // one list.
                data.add(ArrayList<String>(times))
            }
        }
        val context = root.context
        val container=root.getChildAt(0)
        val height= MyUtil().height(context)
        val hideAnimator= { ->
            ObjectAnimator.ofFloat(container, "translationY", 0f, height).setDuration(300).start()
            Handler().postDelayed({root.visibility=View.GONE}, 300)
            activity.slideEnable(true)
        }
        val showAnimator= { ->
            root.visibility=View.VISIBLE
            ObjectAnimator.ofFloat(container, "translationY",  height, 0f).setDuration(300).start()
            activity.addBackEvent(hideAnimator)
            activity.slideEnable(false)
        }
        try {
            // With no dates or a first date without times get(0) throws before any view is added;
            // the catch tells so and leaves the build to the next call.
            var nowDate=dates.get(0)
            var nowTime=data.get(0).get(0)
            val picker = root.findViewById<LinearLayout>(R.id.timeBox1)
            val wheelView = WheelView(context)
            val param = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            wheelView.layoutParams = param
            picker.addView(wheelView)
            var nowType=0
            val time = root.findViewById<LinearLayout>(R.id.timeBox2)
            // Rebuilds the time wheel for the chosen date and resets nowTime to that date's first
            // time.
            val createTime = {
                time.removeAllViews();
                val wheelView = WheelView(context)
                wheelView.layoutParams = param
                time.addView(wheelView)
                wheelView.setOffset(1)
                wheelView.setItems(data.get(nowType))
                // A date without times leaves no time to pick.
                nowTime=data.get(nowType).getOrElse(0) { "" }
                wheelView.setOnWheelViewListener(object : WheelView.OnWheelViewListener() {
                    override fun onSelected(selectedIndex: Int, item: String) {
                        nowTime=item
                    }
                })
            }

            wheelView.setOffset(1)
            wheelView.setItems(dates)
            wheelView.setOnWheelViewListener(object : WheelView.OnWheelViewListener() {
                override fun onSelected(selectedIndex: Int, item: String) {
                    nowDate=item
                    // data rows follow the order of dates, so selectedIndex - 1 picks the row for this
                    // date.
                    nowType=selectedIndex-1
                    createTime()
                }
            })
            createTime();

            var onSelect = next
            root.findViewById<View>(R.id.select).setOnClickListener {
                if (nowTime.isEmpty()) return@setOnClickListener MyUtil().toast(context, context.getString(R.string.noTime))
                activity.onBackPressed()
                // Date and time are joined with no separator, e.g. "Mon" + "10:00" gives
                // "Mon10:00".
                onSelect(nowDate+nowTime)
            }
            // Later calls ignore their json; their callback receives the next pick.
            toShow={_,n->
            onSelect=n
            showAnimator()
            }
            showAnimator()
        }catch (e:Exception){
            toShow = build
            MyUtil().toast(context, context.getString(R.string.noTime))
        }
    }

    fun show(json: String, next: (String) -> Unit) {
        toShow(json,next)
    }
}
