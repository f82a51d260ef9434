/*
 * Lets callers refresh a list and reach its RecyclerView.
 */
package valraro.cyg.client.support.view

import androidx.recyclerview.widget.RecyclerView

interface LbController {
    fun refresh()
    fun recyclerView(): RecyclerView
}
