/*
 * Nullable-map data binder for the multi list that does nothing.
 */
package valraro.cyg.client.support.view

object MultiListDataDataBind: NullableMapBind {
    override fun invoke(map: HashMap<String, Any?>) {
    }
}
