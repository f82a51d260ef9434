/*
 * Reports a fixed size of exactly one item.
 */
package valraro.cyg.client.support.view

object MultiListWithItemSize: Size {
    override fun invoke(): Int {
        return 1
    }
}
