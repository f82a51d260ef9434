/*
 * Wraps an adapter and its RecyclerView as an LbController, where refresh redraws every row
 * through a full data-set change.
 */
package valraro.cyg.client.support.view

import androidx.recyclerview.widget.RecyclerView

class ScrollListController internal constructor(
    private val adapter: RecyclerView.Adapter<*>,
    private val recyclerView: RecyclerView

): LbController {
    override fun refresh() {
        adapter.notifyDataSetChanged()
    }

    override fun recyclerView(): RecyclerView = recyclerView
}
