/*
 * Map binder for the with-item multi list that performs no work.
 */
package valraro.cyg.client.support.view

object MultiListWithItemEmptyBind: ViewMapBind {
    override fun invoke(map: HashMap<String, Any>) {
    }
}
