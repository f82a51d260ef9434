/*
 * Binds complex-list item data as a no-op and leaves the map unchanged.
 */
package valraro.cyg.client.support.view

object ComplexDataBind: DataMapBind {
    override fun invoke(map: HashMap<String, Any>) {

    }
}
