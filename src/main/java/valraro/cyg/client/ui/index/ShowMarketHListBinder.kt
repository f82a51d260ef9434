/*
 * Fills one card of a horizontal goods list from goods_list at the row's index. It adds the goods
 * image, plus a badge for recommended goods. It sets name and price texts and picks the add
 * button's icon and listener. The map entries it casts must already have been stored by
 * ShowMarketHListViewBinder. The add and row listeners keep this binder so they can reach the
 * context and host further up the outer chain.
 */
package valraro.cyg.client.ui.index

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import valraro.cyg.client.R
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson

class ShowMarketHListBinder(
    val outer: ShowMarketHListBuilder
) : (HashMap<String, Any>) -> Unit {

    override fun invoke(root: HashMap<String, Any>) {
        // The list supplies the position under "index", which selects the entry in the goods_list
        // array of the builder's item.
        val idx = root["index"] as Int
        val item = outer.item.a("goods_list")[idx]

        with(root["card"] as CardView) {
            addView(ImageView(outer.outer.outer.context).apply {
                // The image is a square at 90% of the builder's height; a height of 400 px gives a
                // 360 px side.
                val w = (outer.height * .9).toInt()
                layoutParams = LinearLayout.LayoutParams(w, w)
                scaleType = ImageView.ScaleType.FIT_XY
                GlideHelper().load(outer.outer.outer.activity, item.s("goods_picture"), this)
            })

            // Only an is_recommend value of exactly "1" adds the badge; it goes into the card
            // after the image.
            if (item.s("is_recommend") == "1") addView(TextView(outer.outer.outer.context).apply {
                text = outer.outer.outer.context.getString(R.string.recommendGood)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    MyUtil().dp2px(outer.outer.outer.context, 16f)
                )
                setTextColor(Color.WHITE)
                setBackgroundResource(R.drawable.s_recommend)
                textSize = 10f
                // The same dp2px(8f) value pads the left and right, with no vertical padding.
                MyUtil().dp2px(outer.outer.outer.context, 8f).let { setPadding(it, 0, it, 0) }
                gravity = Gravity.CENTER
            })
        }

        (root["name"] as TextView).text = item.s("goods_name")
        (root["price"] as TextView).run {
            text = outer.outer.outer.context.getString(R.string.price, item.s("retail_price"))
            // good_type "2" hides the retail price; every other value shows it, so both branches
            // set visibility explicitly.
            if (item.s("good_type") == "2") visibility = View.GONE else visibility = View.VISIBLE
        }
        (root["price2"] as TextView).text = item.s("trade_text")

        (root["add"] as ImageView).run {
            // is_disabled "1" gives a gray icon whose tap only toasts the reason; otherwise the
            // normal icon opens the add popup.
            if (item.s("is_disabled") == "1") {
                setImageResource(R.drawable.gray_add)
                setOnClickListener(ShowMarketDisabledAddClick(this@ShowMarketHListBinder, item))
            } else {
                setImageResource(R.drawable.add)
                setOnClickListener(ShowMarketAddClick(this@ShowMarketHListBinder, item))
            }
        }

        (root["root"] as View).setOnClickListener(ShowMarketItemClick(this, item))
    }

}
