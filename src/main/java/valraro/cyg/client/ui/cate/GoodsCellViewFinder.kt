/*
 * Finds a goods cell's image, text and price views under the view stored at "root" and caches them
 * in the same map.
 */
package valraro.cyg.client.ui.cate

import android.view.View
import valraro.cyg.client.R

internal object GoodsCellViewFinder : (HashMap<String, Any>) -> Unit {
    override fun invoke(userData: HashMap<String, Any>) {
        // "root" must already hold a View, or the cast throws.
        val v = userData["root"] as View
        userData["image"] = v.findViewById(R.id.image)
        userData["text"] = v.findViewById(R.id.text)
        userData["price"] = v.findViewById(R.id.price)
    }
}
