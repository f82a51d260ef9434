/*
 * Data-bind callback that ignores the given map and does nothing.
 */
package valraro.cyg.client.support.view

internal object SimpleDataBindDefault : (HashMap<String, Any>) -> Unit {
    override fun invoke(map: HashMap<String, Any>) {}
}
