/*
 * Binds the cached refresh button so a click updates the tab and then clicks the left list's first
 * child.
 */
package valraro.cyg.client.ui.cate

import android.widget.Button

internal class RefreshClickBinder (private val owner: CateSelectListener) : (HashMap<String, Any>) -> Unit {

    override fun invoke(userData: HashMap<String, Any>) {
        val btn = userData["refresh"] as Button

        btn.setOnClickListener {
            owner.tab.update()
            // Child 0 is the first laid-out row, not necessarily adapter item 0.
            owner.leftController.recyclerView().getChildAt(0).performClick()
        }
    }

}
