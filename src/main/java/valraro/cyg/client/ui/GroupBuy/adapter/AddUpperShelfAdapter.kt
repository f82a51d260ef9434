/*
 * Binds shelf items into rows: Glide loads the picture, and the name and the ￥-prefixed price are
 * shown. A button's label and colours show the listing status, and taps on that button go back
 * through the adapter's child-click callback.
 */
package valraro.cyg.client.ui.GroupBuy.adapter

import android.graphics.Color
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import valraro.cyg.client.R
import valraro.cyg.client.ui.GroupBuy.Bean.AddUpperShelfBean

class AddUpperShelfAdapter(list: MutableList<AddUpperShelfBean>?) : BaseQuickAdapter<AddUpperShelfBean, BaseViewHolder>(R.layout.item_add_upper_shelf_layout, list) {
    override fun convert(helper: BaseViewHolder, item: AddUpperShelfBean) {
        Glide.with(mContext).load(item.group_picture).into(helper.getView<ImageView>(R.id.item_aus_photo_iv))
        helper.setText(R.id.item_aus_name_tv,item.goods_name)
        helper.setText(R.id.item_aus_money_tv,"￥"+item.group_price)
        // A status of "1" shows the cancel-listing label on green with white text. Any other
        // value, null included, shows the list-now label on light grey. Both branches set all
        // three properties because recycled holders keep the previous row's styling.
        if ("1"==item.status){
            helper.setText(R.id.item_aus_extension_btn,"取消上架")
            helper.setBackgroundColor(R.id.item_aus_extension_btn,Color.parseColor("#00CC96"))
            helper.setTextColor(R.id.item_aus_extension_btn,Color.parseColor("#FFFFFF"))
        }else{
            helper.setText(R.id.item_aus_extension_btn,"立即上架")
            helper.setBackgroundColor(R.id.item_aus_extension_btn,Color.parseColor("#eeeeee"))
            helper.setTextColor(R.id.item_aus_extension_btn,Color.parseColor("#000000"))
        }
        // Registers the button with BaseQuickAdapter's child-click dispatch, so an
        // OnItemChildClickListener set on this adapter gets the tap and the row position.
        helper.addOnClickListener(R.id.item_aus_extension_btn)
    }
}
