/*
 * Stores the map's "root" view in the adapter's itemView ref, then passes that view to item.bind.
 */
package valraro.cyg.client.support.view

import android.view.View

internal class ScrollItemOnCreateBind(private val adapter: ScrollItemAdapter): ViewMapBind {
    override fun invoke(map: HashMap<String, Any>) {
        adapter.itemView.element = map["root"] as View
        adapter.item.bind(adapter.itemView.element)
    }
}
