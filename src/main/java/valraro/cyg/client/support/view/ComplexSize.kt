/*
 * Reports a fixed size of zero items for the complex list.
 */
package valraro.cyg.client.support.view

object ComplexSize: Size {
    override fun invoke(): Int {
        return 0
    }
}
