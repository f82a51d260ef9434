/*
 * Shows a confirmation panel inside a given frame: it writes the tip, wires a cancel and a next
 * button, and slides the frame's first child up from h below into place over 300 ms while
 * switching the window to a stable, full-screen, hide-navigation layout. Both buttons end by
 * calling the activity's onBackPressed. The hide step slides the child back down, hides the frame
 * once the animation time has passed and restores the saved system UI flags, and it is handed to
 * the activity's addBackEvent.
 */
package valraro.cyg.client.ui

import android.animation.ObjectAnimator
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.BaseActivity
import valraro.cyg.client.support.base.MyUtil

class Confirm {
    fun show(box: FrameLayout, tip: String, next: () -> Unit) {
        val context = box.context
        val mActivity = context as BaseActivity
        mActivity.addFitEvent {top, bottom ->
            box.setPadding(0, top, 0, bottom)
        }
        val content = box.getChildAt(0)
        val textView = box.findViewById<TextView>(R.id.text)
        textView.text = tip
        box.findViewById<View>(R.id.cancel).setOnClickListener { mActivity.onBackPressed() }
        box.findViewById<View>(R.id.next).setOnClickListener {
            next()
            mActivity.onBackPressed()
        }
        val animTime = 300L
        val h = MyUtil().height(context)
        // Read before showAction overwrites the flags, so hideAction can put back the state from
        // before the panel opened.
        val savedUiFlags = mActivity.window.decorView.systemUiVisibility
        val hideAction: () -> Unit = {
            ObjectAnimator.ofFloat(content, "translationY", 0f, h)
                    .setDuration(animTime).start()
            Handler().postDelayed({box.visibility = View.GONE}, animTime)
            mActivity.window.decorView.systemUiVisibility = savedUiFlags
        }
        val showAction: () -> Unit = {
            box.visibility = View.VISIBLE
            ObjectAnimator.ofFloat(content, "translationY", h, 0f)
                    .setDuration(animTime).start()
            mActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            mActivity.addBackEvent(hideAction)
        }
        showAction()
    }
}
