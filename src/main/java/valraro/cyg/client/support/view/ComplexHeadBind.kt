/*
 * Header binder for the complex list that leaves its view unchanged.
 */
package valraro.cyg.client.support.view

import android.view.View

object ComplexHeadBind: RootViewBind {
    override fun invoke(view: View) {

    }

}
