/*
 * Item view binder for the complex list that performs no work.
 */
package valraro.cyg.client.support.view

object ComplexViewBind: DataMapBind {
    override fun invoke(map: HashMap<String, Any>) {

    }
}
