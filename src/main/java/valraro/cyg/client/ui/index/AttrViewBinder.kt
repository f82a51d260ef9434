/*
 * Finds the name and attr child views under the map's root view and puts them back into the map.
 */
package valraro.cyg.client.ui.index

import android.view.View
import valraro.cyg.client.R

internal object AttrViewBinder : Function1<HashMap<String, Any>, Unit> {

    override fun invoke(map: HashMap<String, Any>) {
        val root = map["root"] as View
        map["name"] = root.findViewById(R.id.name)
        map["attr"] = root.findViewById(R.id.attr)
    }
}
