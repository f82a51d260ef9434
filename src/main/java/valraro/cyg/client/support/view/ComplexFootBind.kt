/*
 * Footer binder for the complex list that does nothing with the view.
 */
package valraro.cyg.client.support.view

import android.view.View

object ComplexFootBind: RootViewBind {
    override fun invoke(view: View) {
    }
}
