/*
 * Binds navigation entries as function icons: a circular pic_url image with the entry's name
 * underneath.
 */
package valraro.cyg.client.ui.GroupBuy.adapter

import android.app.Activity

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import valraro.cyg.client.R
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.ui.GroupBuy.Bean.Navi

class CommumityGroupHeaderAdapter(list: MutableList<Navi>?) : BaseQuickAdapter<Navi, BaseViewHolder>(R.layout.item_function_layout,list) {
    override fun convert(helper: BaseViewHolder, item: Navi) {
        // mContext must be an Activity for this cast to succeed.
        GlideHelper().circle(mContext as Activity,item.pic_url,helper.getView(R.id.item_function_iv))
        helper.setText(R.id.item_function_tv,item.name)
    }
}
