/*
 * Inserts a circular icon image at the front of a button box, sized as a square from the box's
 * current width. Glide loads the item's pic_url into it.
 */
package valraro.cyg.client.ui.index

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson

class ShowMarketCircleIconTask(
    private val outer: ShowMarketBtnBoxBinder,
    private val btnBox: ViewGroup,
    private val item: SafeJson
) : Runnable {

    override fun run() {
        // Reads btnBox.width when it runs, so the box must already be measured; the side is that
        // width minus dp2px(8f).
        val w = btnBox.width - MyUtil().dp2px(outer.outer.context, 8f)
        ImageView(outer.outer.context).also { img ->
            img.layoutParams = LinearLayout.LayoutParams(w, w)
            // Index 0 places the icon before any children already in the box.
            btnBox.addView(img, 0)
            GlideHelper().circle(outer.outer.activity, item.string("pic_url"), img)
        }
    }

}
