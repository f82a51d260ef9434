package valraro.cyg.client.ui

import androidx.viewpager.widget.ViewPager
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R
import valraro.cyg.client.support.base.MyUtil

/**
 * Back on another page goes to page 0; on page 0 a second back within two seconds leaves.
 * The back events are used up as they run, so it registers itself again.
 */
class BackEventAction(
    private val build: MainTabPagesBuilder,
    private val pager: ViewPager,
    private val backTime: Ref.LongRef,
    private val self: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        val activity = build.activity
        if (pager.currentItem != 0) {
            pager.setCurrentItem(0, false)
        } else if (System.currentTimeMillis() - backTime.element < 2000) {
            activity.finish()
            return
        } else {
            backTime.element = System.currentTimeMillis()
            MyUtil().toast(activity, activity.getString(R.string.pressAgainToLeave))
        }
        activity.addBackEvent(self.element)
    }
}
