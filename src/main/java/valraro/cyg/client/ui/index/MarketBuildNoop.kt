/*
 * Matches the seven-argument shape of ShowMarket.build but ignores every argument and does
 * nothing, so assigning it leaves the market unrendered.
 */
package valraro.cyg.client.ui.index

import android.os.Handler
import android.widget.FrameLayout
import java.util.HashMap

internal object MarketBuildNoop : (FrameLayout, String, ((Int, Int) -> Unit) -> Unit,
   HashMap<String, (String, ()->Unit) -> Unit>, ()->Unit, Handler, ()->Unit) -> Unit {
   override fun invoke(p1: FrameLayout, p2: String, p3: ((Int, Int) -> Unit) -> Unit,
                       p4: HashMap<String, (String, () -> Unit) -> Unit>, p5: () -> Unit,
                       p6: Handler, p7: () -> Unit) {}
}
