/*
 * On click, sends a user who is not logged in to the login page, and a logged-in user to the
 * address page with reChoose set to true.
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.view.View
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.ui.LoginActivity
import valraro.cyg.client.ui.my.Address

internal class LoginOrAddressClick(val context: Context)  : View.OnClickListener {
   override fun onClick(v: View?) {
      val login = UserInfo(context).login
      if (!login) {
         Pages(context, LoginActivity::class.java).open()
      } else {
         Pages(context, Address::class.java).with("reChoose", true).open()
      }
   }
}
