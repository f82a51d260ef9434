/*
 * Binds CommanderGood rows with a picture loaded through Glide, the goods name and a ￥-prefixed
 * group price.
 */
package valraro.cyg.client.ui.GroupBuy.adapter

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import valraro.cyg.client.R
import valraro.cyg.client.ui.GroupBuy.Bean.CommanderGood

class CtButtomAdapter(list: MutableList<CommanderGood>?) : BaseQuickAdapter<CommanderGood, BaseViewHolder>(R.layout.item_ct_buttom_layout, list) {
    override fun convert(helper: BaseViewHolder, item: CommanderGood) {
        // Glide.with(mContext) ties the load to the context's lifecycle. The load then goes into
        // the row's ImageView.
        Glide.with(mContext).load(item.group_picture).into(helper.getView<ImageView>(R.id.item_buttom_price_iv))
        helper.setText(R.id.item_buttom_name_tv,item.goods_name)
        helper.setText(R.id.item_buttom_price_tv,"￥"+item.group_price)
    }
}
