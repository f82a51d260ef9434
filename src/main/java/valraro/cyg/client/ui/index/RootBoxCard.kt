/*
 * Finds the box and card views inside the map's root view and stores them back in the map under
 * those names.
 */
package valraro.cyg.client.ui.index

import android.view.View
import java.util.HashMap
import valraro.cyg.client.R

internal object RootBoxCard : (HashMap<String, Any>) -> Unit {
   override fun invoke(p1: HashMap<String, Any>) {
      val root = p1["root"] as View
      val box = root.findViewById<View>(R.id.box)
      p1["box"] = box
      val card = root.findViewById<View>(R.id.card)
      p1["card"] = card
   }
}
