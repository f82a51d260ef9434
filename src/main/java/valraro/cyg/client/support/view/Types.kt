/*
 * Short names for function, list and map types used in the view package. Each alias only renames a
 * type, so an alias and the type it expands to can be used in each other's place.
 */
package valraro.cyg.client.support.view

import android.view.View

typealias Action0 = () -> Unit
typealias Action1<T> = (T) -> Unit
typealias Action2<A, B> = (A, B) -> Unit
typealias DataList<T> = ArrayList<T>
typealias ViewMapper = HashMap<String, Any>
typealias Loader<T> = (Int, (Boolean, String) -> Unit) -> Unit
typealias ViewMapBind = (HashMap<String, Any>) -> Unit
typealias DataMapBind = (HashMap<String, Any>) -> Unit
typealias NullableMapBind = (HashMap<String, Any?>) -> Unit
typealias RootViewBind = (View) -> Unit
typealias Size = () -> Int
