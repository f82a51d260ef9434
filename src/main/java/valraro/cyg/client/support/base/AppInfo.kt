package valraro.cyg.client.support.base

import android.content.Context
import valraro.cyg.client.R

/**
 * Backend address and version info, kept in SharedPreferences "appInfo".
 */
class AppInfo {
    /**
     * The backend base URL without a trailing slash: "path" in "appInfo" when set, else
     * R.string.server_path.
     */
    fun path(context: Context): String =
        (prefs(context).getString("path", null) ?: context.getString(R.string.server_path)).trimEnd('/')

    fun upgradePathNow(context: Context): String = path(context) + "/api_app/site/get_version_info"

    /**
     * Salt of the SMS request token: MD5(phone + smsToken(context)), R.string.sms_salt.
     */
    fun smsToken(context: Context): String = context.getString(R.string.sms_salt)

    fun setWebVersion(context: Context, version: Int) {
        prefs(context).edit().putInt("webVersion", version).apply()
    }

    fun setWebVersionInfo(context: Context, info: String) {
        prefs(context).edit().putString("webVersionInfo", info).apply()
    }

    fun getWebVersionInfo(context: Context): String = prefs(context).getString("webVersionInfo", "") ?: ""

    private fun prefs(context: Context) = context.getSharedPreferences("appInfo", Context.MODE_PRIVATE)

    companion object {
        /**
         * Payment options offered to the user; empty until set.
         */
        var payOption: Collection<String> = ArrayList()

        var wechat_arrive_limit_time: String = ""
    }
}
