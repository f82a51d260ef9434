/*
 * Picks the order_list array out of a response's data object.
 */
package valraro.cyg.client.ui.my

import valraro.cyg.client.support.base.SafeJson

internal object OrderListSelector :
    (SafeJson) -> SafeJson {

    override fun invoke(it: SafeJson): SafeJson {
        return it.o("data").a("order_list")
    }
}
