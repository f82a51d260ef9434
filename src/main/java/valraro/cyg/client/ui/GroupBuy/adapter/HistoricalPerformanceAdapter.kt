/*
 * Binds past sales rows: circular images for the goods and the buyer, plus the goods name, the
 * price, the buyer name and the payment time.
 */
package valraro.cyg.client.ui.GroupBuy.adapter

import android.app.Activity

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import valraro.cyg.client.R
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.ui.GroupBuy.Bean.HistorialPerformanceBean

class HistoricalPerformanceAdapter(list: MutableList<HistorialPerformanceBean>?) : BaseQuickAdapter<HistorialPerformanceBean, BaseViewHolder>(R.layout.item_historical_performance_layout, list) {
    override fun convert(helper: BaseViewHolder, item: HistorialPerformanceBean) {

        // Both image loads cast mContext to Activity, so the list must be hosted in an Activity
        // context.
        GlideHelper().circle(mContext as Activity,item.goods_picture,helper.getView(R.id.item_hp_good_photo_iv))
        GlideHelper().circle(mContext as Activity,item.pic,helper.getView(R.id.item_hp_people_photo_tv))
        helper.setText(R.id.item_hp_good_name_tv,item.goods_name)
        // Unlike the other price views, the price is shown as given, with no ￥ prefix added.
        helper.setText(R.id.item_hp_good_price_tv,item.price)
        helper.setText(R.id.item_hp_people_name_tv,item.user_name)
        // The payment time is shown with the suffix "付款" (paid); for example, a savetime of
        // "10:30" shows "10:30付款".
        helper.setText(R.id.item_hp_time_tv,item.savetime+"付款")
    }
}
