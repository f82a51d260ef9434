/*
 * Reloads the message tab and is stored in the shared updateMsg slot.
 */
package valraro.cyg.client.ui

import valraro.cyg.client.ui.msg.MsgTab

class UpdateMsgAction(private val msg: MsgTab) : () -> Unit {
    override fun invoke() {
        msg.update()
    }
}
