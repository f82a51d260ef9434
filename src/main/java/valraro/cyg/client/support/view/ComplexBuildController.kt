/*
 * Wraps a RecyclerView and its adapter so that callers can force a full rebind through refresh.
 */
package valraro.cyg.client.support.view

import androidx.recyclerview.widget.RecyclerView

class ComplexBuildController(
        private val adapter: RecyclerView.Adapter<*>,
        private val view: RecyclerView
): LbController {

    override fun refresh() {
        adapter.notifyDataSetChanged()
    }

    override fun recyclerView(): RecyclerView = view

}
