/*
 * View callback that receives a view and performs no work.
 */
package valraro.cyg.client.support.view

import android.view.View

internal object SingleViewBindDefault : (View) -> Unit {
    override fun invoke(view: View) {
    }
}
