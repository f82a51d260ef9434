/*
 * Binds goods rows: a circular picture through GlideHelper, the name, the group price, and the
 * ordinary price with ￥ prefixes. The ordinary price is struck through.
 */
package valraro.cyg.client.ui.GroupBuy.adapter

import android.app.Activity
import android.graphics.Paint
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import valraro.cyg.client.R
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.ui.GroupBuy.Bean.GoodsData

class CommumityGroupAdapter(list: MutableList<GoodsData>?) : BaseQuickAdapter<GoodsData, BaseViewHolder>(R.layout.item_community_group_layout, list) {
    override fun convert(helper: BaseViewHolder, item: GoodsData) {
        // The cast needs the adapter's context to be an Activity; any other context throws
        // ClassCastException.
        GlideHelper().circle(mContext as Activity,item.group_picture,helper.getView(R.id.item_cg_good_photo_iv))
        helper.setText(R.id.item_cg_good_name_tv,item.goods_name)
        helper.setText(R.id.item_cg_newprice_tv,"￥"+item.group_price)
        helper.setText(R.id.item_cg_oldprice_tv,"￥"+item.user_goods_price)
        // OR-ing in the flag keeps the paint's existing flags. Setting it on every bind keeps
        // recycled views struck through.
        helper.getView<TextView>(R.id.item_cg_oldprice_tv).paint.apply { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }
    }
}
