package valraro.cyg.client.ui

import android.os.Handler
import androidx.viewpager.widget.ViewPager
import valraro.cyg.client.ui.msg.MsgTab

/**
 * Goes to the message page and reloads it, posted so that it runs after the caller returns.
 */
class GotoMsgPageAction(private val handler: Handler, private val msg: MsgTab, private val pager: ViewPager) : () -> Unit {
    override fun invoke() {
        handler.post {
            pager.setCurrentItem(MainTab.MSG, false)
            msg.update()
        }
    }
}
