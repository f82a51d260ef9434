/*
 * Pairs a RecyclerView with its adapter, and refresh calls notifyDataSetChanged so that every
 * bound row is redrawn.
 */
package valraro.cyg.client.support.view

import androidx.recyclerview.widget.RecyclerView

class ScrollItemBuildController(
        private val adapter: RecyclerView.Adapter<*>,
        private val view: RecyclerView
): LbController {

    override fun refresh() {
        adapter.notifyDataSetChanged()
    }

    override fun recyclerView(): RecyclerView = view

}
