/*
 * Binds a double-click on btn that scrolls the list at views[2] back to the top.
 */
package valraro.cyg.client.ui.my

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import valraro.cyg.client.support.base.MyUtil

internal class DoubleClickBinder(private val btn: View) : (Array<View>) -> Unit {

    override fun invoke(views: Array<View>) {
        val helper = MyUtil()

        helper.setDoubleClickEvent(btn)
        {
            val list = views[2] as RecyclerView
            // canScrollVertically(-1) is false when the list is already at the top, so no scroll
            // starts then.
            if (list.canScrollVertically(-1)) {
                list.smoothScrollToPosition(0)
            }
        }
    }
}
