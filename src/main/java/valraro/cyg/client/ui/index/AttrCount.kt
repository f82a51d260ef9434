/*
 * Supplies the entry count of the wrapped attribute JSON as a callback.
 */
package valraro.cyg.client.ui.index

import valraro.cyg.client.support.base.SafeJson

internal class AttrCount(private val attrData: SafeJson) : Function0<Int> {

    override fun invoke(): Int {
        return attrData.size
    }
}
