/*
 * Supplies the current entry count of the given SafeJson list on each call.
 */
package valraro.cyg.client.ui.index

import valraro.cyg.client.support.base.SafeJson

class ChildAttrSizeProvider internal constructor(private val list: SafeJson) : () -> Int {
    override fun invoke(): Int {
        return list.size
    }
}
