/*
 * A (String) -> Unit singleton whose invoke ignores its argument.
 */
package valraro.cyg.client.ui.my

private object PayWithWalletNoOp : (String) -> Unit {
    override operator fun invoke(value: String) {}
}
