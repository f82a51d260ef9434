/*
 * Parses a market answer and refreshes the screen from it. The data object goes into the shared
 * ref, then the user name, list refresh and container event run on the handler's thread, with next
 * last.
 */
package valraro.cyg.client.ui.index

import android.os.Handler
import android.widget.FrameLayout
import android.widget.TextView
import java.util.HashMap
import kotlin.jvm.internal.Ref
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.LbController

internal class MarketLoad(val data: Ref.ObjectRef<SafeJson>,
                          val content: String,
                          val handler: Handler,
                          val marketText: TextView,
                          val c: LbController,
                          val events: HashMap<String, (String, ()->Unit) -> Unit>,
                          val nil: (String, () -> Unit) -> Unit,
                          val next: () -> Unit) : (FrameLayout, String, ((Int, Int) -> Unit) -> Unit,
   HashMap<String, (String, ()->Unit) -> Unit>, ()->Unit, Handler, ()->Unit) -> Unit {
   /**
    * Renders json, the latest answer; the other six arguments are ignored.
    */
   override fun invoke(p1: FrameLayout, json: String, p3: ((Int, Int) -> Unit) -> Unit,
                       p4: HashMap<String, (String, () -> Unit) -> Unit>, p5: () -> Unit,
                       p6: Handler, p7: () -> Unit) {
      // Parsing runs on the calling thread and only the view updates below are posted, so
      // data.element is already set when they run.
      data.element = SafeJson().load(json).o("data")
      handler.post{
         marketText.text = data.element.s("user_name")
         c.refresh()
         // Falls back to nil when no container event is registered, so the call always has a
         // target.
         val function = events["container"] ?: nil
         function("", {})
         next()
      }
   }
}
