/*
 * Shows each BankNameBean's bank_name as a single text row in item_choose_bank_layout.
 */
package valraro.cyg.client.ui.GroupBuy.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import valraro.cyg.client.R
import valraro.cyg.client.ui.GroupBuy.Bean.BankNameBean

class ChooseBankAdapter(list: MutableList<BankNameBean>) : BaseQuickAdapter<BankNameBean, BaseViewHolder>(R.layout.item_choose_bank_layout, list) {
    override fun convert(helper: BaseViewHolder, item: BankNameBean) {
        helper.setText(R.id.item_bank_name_tv,item.bank_name)
    }
}
