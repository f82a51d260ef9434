/*
 * Binds nearby group-leader rows with the name, the distance, the full address, a circular header
 * picture and a choose button that reports taps.
 */
package valraro.cyg.client.ui.GroupBuy.adapter

import android.app.Activity

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import valraro.cyg.client.R
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.ui.GroupBuy.Bean.NearbyRegimentBean

class NearbyRegimentAdapter(list: MutableList<NearbyRegimentBean>?) : BaseQuickAdapter<NearbyRegimentBean, BaseViewHolder>(R.layout.item_nearby_regiment_layout, list) {
    override fun convert(helper: BaseViewHolder, item: NearbyRegimentBean) {
        helper.setText(R.id.item_nearby_name_tv,item.name)
        helper.setText(R.id.item_nearby_distance_tv,"离我"+item.distance)
        // Province, city and market names are joined with no separators, so a null part appears as
        // the text "null".
        helper.setText(R.id.item_nearby_address_tv,item.province_name+item.city_name+item.market_name)
        GlideHelper().circle(mContext as Activity,item.header_pic,helper.getView(R.id.item_nearby_photo_iv))
        // The choose button's taps reach the adapter's OnItemChildClickListener along with the row
        // position.
        helper.addOnClickListener(R.id.mNrChooseBtn)
    }
}
