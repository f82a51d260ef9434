/*
 * Binder that accepts a view map and deliberately does nothing.
 */
package valraro.cyg.client.ui.index

object ShowMarketEmptyBinder : (HashMap<String, Any>) -> Unit {

    override fun invoke(it: HashMap<String, Any>) {}

}
