/*
 * Applies top inset t and bottom inset b: the head view is padded by t alone, while the list gets
 * t plus 48dp above and b plus 54dp below.
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import valraro.cyg.client.R
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.view.LbController

internal class MarketPadding(val context: Context, val box: FrameLayout, val c: LbController) : (Int, Int) -> Unit {
   override fun invoke(t: Int, b: Int) {
      val padding = MyUtil().dp2px(context, 48F)
      val bottomPadding = MyUtil().dp2px(context, 54F)
      val headBox: View = box.findViewById(R.id.head)
      headBox.setPadding(0, t, 0, 0)
      c.recyclerView().setPadding(0, t+padding, 0, b+bottomPadding)
   }
}
