/*
 * Opens the login page and registers a listener that runs the current update action once login
 * succeeds.
 */
package valraro.cyg.client.ui.index

import kotlin.jvm.internal.Ref

import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.ui.Listener.LoginListener
import valraro.cyg.client.ui.LoginActivity

internal class ShowMarketLoginAction(
        private val market : ShowMarket,
        private val update : Ref.ObjectRef<()->Unit> ) : ()->Unit  {
    override fun invoke() {
        // The listener is a single static field, so opening login again replaces any listener
        // registered earlier.
        LoginActivity.mloginListener  = object  : LoginListener {
            override fun onLogin() {
                // update is read through the Ref when login completes, so whatever action is
                // stored there at that moment is the one that runs.
                update.element()
            }
        };
        Pages(market.context , LoginActivity::class.java).open();
    }
}
