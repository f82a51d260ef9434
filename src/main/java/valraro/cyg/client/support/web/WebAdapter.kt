/*
 * Gathers the helpers the web classes use: server paths, the app's version code, JSON parsing and
 * opening the upgrade screen.
 */
package valraro.cyg.client.support.web

import android.content.Context
import android.content.Intent
import valraro.cyg.client.support.activity.UpgradeActivity
import valraro.cyg.client.support.base.AppInfo
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo

class WebAdapter {

    fun upgradePath(context: Context): String {
        return AppInfo().upgradePathNow(context)
    }

    /**
     * Prefixes path with the server base from AppInfo and attaches the stored login id, time,
     * token and session to each request it starts.
     */
    fun myPostInit(context: Context, path: String): WebInterface.DoError {
        val userInfo = UserInfo(context)
        return WebPost()
                .url(AppInfo().path(context) + path)
                .add("login_client_id", userInfo.id)
                .add("login_time", userInfo.date)
                .add("login_token", userInfo.token)
                .add("session_id", userInfo.session)
    }

    /**
     * WebCheck compares this with the server's version.
     */
    fun version(context: Context) = MyUtil().packageCode(context)

    fun safeJson() = SafeJson()

    fun gotoUpgradePage(context: Context) {
        context.startActivity(Intent(context, UpgradeActivity::class.java))
    }
}
