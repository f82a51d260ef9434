/*
 * Adapts a root-view binder by handing it the map's "root" entry.
 */
package valraro.cyg.client.support.view

import android.view.View

class MultiListWithItemBind(private val bind: RootViewBind): ViewMapBind {
    override fun invoke(map: HashMap<String, Any>) {
        bind(map["root"] as View)
    }
}
