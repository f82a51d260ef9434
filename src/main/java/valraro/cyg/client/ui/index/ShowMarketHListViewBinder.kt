/*
 * Stores the item layout's card, name, price, price2 and add views in the map under the keys that
 * ShowMarketHListBinder later casts.
 */
package valraro.cyg.client.ui.index

import android.view.View
import valraro.cyg.client.R

object ShowMarketHListViewBinder : (HashMap<String, Any>) -> Unit {

    override fun invoke(root: HashMap<String, Any>) {
        with(root["root"] as View) {
            root["card"] = findViewById(R.id.card)
            root["name"] = findViewById(R.id.name)
            root["price"] = findViewById(R.id.price)
            root["price2"] = findViewById(R.id.price2)
            root["add"] = findViewById(R.id.add)
        }
    }

}
