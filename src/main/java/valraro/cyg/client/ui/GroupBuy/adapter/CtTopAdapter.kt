/*
 * Binds second-level categories as chips. The status flag picks between the green and grey
 * background drawables, with matching white or black text.
 */
package valraro.cyg.client.ui.GroupBuy.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import valraro.cyg.client.R
import valraro.cyg.client.ui.GroupBuy.Bean.Level2

class CtTopAdapter(list: MutableList<Level2>?) : BaseQuickAdapter<Level2, BaseViewHolder>(R.layout.item_ct_top_layout, list) {
    override fun convert(helper: BaseViewHolder, item: Level2) {
        if (item.status){
            helper.setBackgroundRes(R.id.item_top_name_tv,R.drawable.bg_gr)
            // The colour comes from resources at bind time. Both branches set it, so recycled
            // chips always match their current status.
            helper.setTextColor(R.id.item_top_name_tv,mContext.resources.getColor(R.color.white))
        }else{
            helper.setBackgroundRes(R.id.item_top_name_tv,R.drawable.bg_gray)
            helper.setTextColor(R.id.item_top_name_tv,mContext.resources.getColor(R.color.black))
        }

        helper.setText(R.id.item_top_name_tv,item.category_name)

    }
}
