/*
 * Root-view binder for the scroll item that does nothing.
 */
package valraro.cyg.client.support.view

import android.view.View

object ScrollItemBind: RootViewBind{
    override fun invoke(view: View) {

    }
}
