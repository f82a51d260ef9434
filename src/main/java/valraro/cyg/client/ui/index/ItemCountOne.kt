package valraro.cyg.client.ui.index

/**
 * Supplies a fixed item count of one whenever it is called.
 */
internal object ItemCountOne : () -> Int {
   override fun invoke(): Int = 1
}
