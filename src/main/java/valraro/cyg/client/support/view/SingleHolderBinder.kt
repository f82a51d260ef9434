/*
 * Binder callback that accepts a holder map and leaves it unchanged.
 */
package valraro.cyg.client.support.view

internal object SingleHolderBinder : (HashMap<String, Any>) -> Unit {
    override fun invoke(map: HashMap<String, Any>) {
    }
}
