/*
 * Size callback that returns the number of items in list.
 */
package valraro.cyg.client.ui.index

import valraro.cyg.client.support.base.SafeJson

internal class ChildAttrCount(private val list: SafeJson) : () -> Int {

    override fun invoke(): Int {
        return list.size
    }
}
