/*
 * Binds each UpperShelfBean row to item_upper_shelf_layout, showing its picture loaded through
 * Glide, its goods name, and its group price after a yuan sign.
 */
package valraro.cyg.client.ui.GroupBuy.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import valraro.cyg.client.R
import valraro.cyg.client.ui.GroupBuy.Bean.UpperShelfBean

class UpperShelfAdapter(list: MutableList<UpperShelfBean>?) : BaseQuickAdapter<UpperShelfBean, BaseViewHolder>(
    R.layout.item_upper_shelf_layout, list) {
    override fun convert(helper: BaseViewHolder, item: UpperShelfBean) {
        Glide.with(mContext).load(item.group_picture).into(helper.getView<ImageView>(R.id.item_us_photo_iv))
        helper.setText(R.id.item_us_name_tv,item.goods_name)
        helper.setText(R.id.item_us_money_tv,"￥" +item.group_price)
        // Registering the extension button lets a child-click listener on this adapter tell taps
        // on that button apart from taps on the whole row.
        helper.addOnClickListener(R.id.item_us_extension_btn)
    }
}
