/*
 * Drives a reusable three-state panel: a content view with a tip and a next button, a loading
 * view, and a result view with its own button. The constructor does all the wiring once and stores
 * two lambdas. show() puts the panel back in the content state with a new tip and action and
 * slides it in. end() fills the result text and switches to the result state, so a caller is
 * expected to call show() first and end() later. Sliding, system UI flags and back handling follow
 * the same pattern as in Confirm.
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

class ConfirmMore(private val box: FrameLayout) {
    private val toShow: (String, () -> Unit) -> Unit
    private val toEnd: (String, () -> Unit) -> Unit

    init {
        val context = box.context
        val mActivity = context as BaseActivity
        mActivity.addFitEvent {top, bottom ->
            box.setPadding(0, top, 0, bottom)
        }
        // Child order matters: index 0 is the content view, 1 the loading view and 2 the result
        // view. The cast throws if the first child is not a FrameLayout.
        val content = box.getChildAt(0) as FrameLayout
        val contentBox = content.getChildAt(0)
        val loadingBox = content.getChildAt(1)
        val endBox = content.getChildAt(2)
        val showContent: () -> Unit = {
            contentBox.visibility = View.VISIBLE
            loadingBox.visibility = View.GONE
            endBox.visibility = View.GONE
        }
        val showLoading: () -> Unit = {
            contentBox.visibility = View.GONE
            loadingBox.visibility = View.VISIBLE
            endBox.visibility = View.GONE
        }
        val showResult: () -> Unit = {
            contentBox.visibility = View.GONE
            loadingBox.visibility = View.GONE
            endBox.visibility = View.VISIBLE
        }
        val textView = box.findViewById<TextView>(R.id.text)
        box.findViewById<View>(R.id.cancel).setOnClickListener { mActivity.onBackPressed() }
        val nextView = box.findViewById<View>(R.id.next)
        showContent()
        val animTime = 300L
        val h = MyUtil().height(context)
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
        // Resets to the content view on each show, since an earlier end() may have left the result
        // view visible, and replaces the next listener so only the latest action runs.
        toShow = {
            tip, next ->
            textView.text = tip
            nextView.setOnClickListener {
                // The panel shows loading before next() runs, until end() switches to the result
                // view, even when next() calls end() at once.
                showLoading()
                next()
            }
            showContent()
            showAction()
        }
        val resultText = box.findViewById<TextView>(R.id.result)
        val endBtn = box.findViewById<TextView>(R.id.end)
        toEnd = {
            result, next ->
            resultText.text = result
            endBtn.setOnClickListener {mActivity.onBackPressed(); next()}
            showResult()
        }
    }

    fun show(tip: String, next: () -> Unit) {
        toShow(tip, next)
    }

    fun end(tip: String, next: () -> Unit) {
        toEnd(tip, next)
    }
}
