package valraro.cyg.client.ui

import androidx.viewpager.widget.ViewPager
import valraro.cyg.client.ui.msg.MsgTab

/**
 * Goes to the message tab and opens the message with the given id.
 */
class GotoMsgTabAction(private val msg: MsgTab, private val pager: ViewPager) : (String) -> Unit {
    override fun invoke(id: String) {
        pager.setCurrentItem(MainTab.MSG, false)
        msg.open(id)
    }
}
