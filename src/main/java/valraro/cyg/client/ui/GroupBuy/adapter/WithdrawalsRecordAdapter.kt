/*
 * Fills each withdrawal record row with the amount, the time the withdrawal was requested, and
 * either a pending-review note or the time the money arrived.
 */
package valraro.cyg.client.ui.GroupBuy.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import valraro.cyg.client.R
import valraro.cyg.client.ui.GroupBuy.Bean.WithdrawalsRecordBean

class WithdrawalsRecordAdapter(list: MutableList<WithdrawalsRecordBean>?) : BaseQuickAdapter<WithdrawalsRecordBean, BaseViewHolder>(R.layout.item_withdrawals_record_layout, list){
    override fun convert(helper: BaseViewHolder, item: WithdrawalsRecordBean) {
        helper.setText(R.id.item_wr_money_tv,"￥" + item.kcommission)
        helper.setText(R.id.item_wr_start_time_tv,item.createtime  + "  提现")
        // A null savetime means the withdrawal has not settled, so the row shows the under-review
        // text in place of an arrival time.
        if (item.savetime == null){
            helper.setText(R.id.item_wr_end_time_tv,"正在审核中")
        }else {
            helper.setText(R.id.item_wr_end_time_tv, item.savetime.toString()  + "  到账")
        }
    }
}
