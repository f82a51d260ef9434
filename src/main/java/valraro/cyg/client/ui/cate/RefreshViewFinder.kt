/*
 * Finds the refresh button under the "root" view and caches it in the map.
 */
package valraro.cyg.client.ui.cate

import android.view.View
import valraro.cyg.client.R

internal object RefreshViewFinder : (HashMap<String, Any>) -> Unit {
    override fun invoke(userData: HashMap<String, Any>) {
        val v = userData["root"] as View
        userData["refresh"] = v.findViewById(R.id.refresh)
    }
}
