/*
 * Binds one category bar: a full-width banner in the card and a one-slot list in the box. That
 * slot's binder builds the category's nested goods list and a see-more link. The banner height is
 * passed on as the base size for the goods images.
 */
package valraro.cyg.client.ui.index

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import valraro.cyg.client.R
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.ListBuilder

class ShowMarketItemBarBinder(
    val outer: ShowMarketSectionBinder,
    private val itemBarData: SafeJson
) : (HashMap<String, Any>) -> Unit {

    override fun invoke(root: HashMap<String, Any>) {
        val lay = root["root"] as LinearLayout
        val index = root["index"] as Int
        val item = itemBarData[index]

        val pad = MyUtil().dp2px(outer.context, 12f)
        // The banner spans the screen width less 12 dp on each side, with a height of 40% of that;
        // a 1080 px width with a 36 px pad gives w = 1008 and h = 403.
        val w = MyUtil().width(outer.context) - pad * 2
        val h = (w * .4).toInt()

        ImageView(outer.context).also {
            it.layoutParams = LinearLayout.LayoutParams(w, h)
            it.scaleType = ImageView.ScaleType.FIT_XY
            (root["card"] as CardView).addView(it)

            GlideHelper().load(outer.activity, item.s("category_banner_url"), it)
            it.setOnClickListener(CategoryClick(this, item))
        }

        // The builder is passed to ShowMarketSeeMoreBinder as its list-building function, so the
        // goods list is drawn into the slot's own box only when that slot is bound.
        with(ShowMarketHListBuilder(this, item, h)) {
            ListBuilder().simple().drawOn(root["box"] as FrameLayout)
                .onLayout(R.layout.good_hori)
                .onSize(ItemCountOne)
                .bindView(BoxSeeMore)
                .bindData(ShowMarketSeeMoreBinder(this@ShowMarketItemBarBinder, this, item))
                .buildHori(0, 0)
        }
    }

}
