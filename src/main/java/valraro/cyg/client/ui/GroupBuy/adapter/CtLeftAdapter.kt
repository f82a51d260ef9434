/*
 * Binds the left-hand category list. The selected entry, marked by status, gets a white
 * background, green text and a visible indicator view; the others get grey and black with the
 * indicator hidden.
 */
package valraro.cyg.client.ui.GroupBuy.adapter

import android.graphics.Color

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import valraro.cyg.client.R
import valraro.cyg.client.ui.GroupBuy.Bean.AllCategoryBean

class CtLeftAdapter(list: MutableList<AllCategoryBean>?) : BaseQuickAdapter<AllCategoryBean, BaseViewHolder>(R.layout.item_ct_left_layout, list) {
    override fun convert(helper: BaseViewHolder, item: AllCategoryBean) {
        // Each branch sets background, text colour and indicator visibility together, so a
        // recycled holder never keeps the selection look of another category.
        if (item.status){
            helper.setBackgroundColor(R.id.item_left_name_tv,Color.parseColor("#ffffff"))
            helper.setTextColor(R.id.item_left_name_tv,Color.parseColor("#00CC96"))
            helper.setVisible(R.id.item_left_name_view,true)
        }else{
            helper.setBackgroundColor(R.id.item_left_name_tv,Color.parseColor("#F6F6F6"))
            helper.setTextColor(R.id.item_left_name_tv,Color.parseColor("#000000"))
            helper.setVisible(R.id.item_left_name_view,false)
        }
        helper.setText(R.id.item_left_name_tv,item.category_name)

    }
}
