/*
 * Decides whether to ask the server for a newer version; when the reply is newer, it stores its
 * details and swaps the current activity for the upgrade screen. Otherwise the given task runs on
 * a new thread. A counter in the appInfo preferences limits the server check to one call in six,
 * and init resets it so the next check runs.
 */
package valraro.cyg.client.support.web

import android.app.Activity
import android.content.Context
import android.content.Context.MODE_PRIVATE
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.base.AppInfo
import valraro.cyg.client.support.base.MyUtil

class WebCheck {

    fun check(context: Context, next: Runnable) {
        if (isNeedWebCheck(context)) {
            // next runs only if the check did not force an upgrade.
            checkUpdate(context) { Thread(next).start() }
        } else {
            Thread(next).start()
        }
    }

    private fun checkUpdate(context: Context, next: () -> Unit) {
        WebGet()
                .url(WebAdapter().upgradePath(context))
                .doError { next() }
                .doSucc {
                    MyUtil().log("upgrade $it")
                    // The version sits two data levels deep in the reply; if reading it throws,
                    // notUpgrade stays true and next still runs.
                    val json = WebAdapter().safeJson().load(it).o("data").o("data")
                    var notUpgrade = true
                    try {
                        if (WebAdapter().version(context) < json.i("version")) {

                            AppInfo().setWebVersion(context, json.i("version"))
                            AppInfo().setWebVersionInfo(context, it)
                            forceUpgrade(context)
                            notUpgrade = false
                        }
                    } catch (e: Exception) {
                    }

                    if (notUpgrade) {
                        next()

                    }


                }.get(context)
    }

    // The counter cycles 0..checkCount, so the check runs on every (checkCount + 1)-th call
    private fun isNeedWebCheck(context: Context): Boolean {
        val checkCount = 5

        val check = context.getSharedPreferences("appInfo", MODE_PRIVATE)
                .getInt("check", 0)
        context.getSharedPreferences("appInfo", MODE_PRIVATE)
                .edit()
                .putInt("check", if (check == checkCount) 0 else check + 1)
                .apply()
        // A fresh store reads 0, so the first call checks and stores 1.
        return check == 0
    }

    fun init(context: Context) {
        context.getSharedPreferences("appInfo", MODE_PRIVATE)
                .edit()
                .putInt("check", 0)
                .apply()
    }

    private fun remindUpgrade(context: Context) {
        val activity = context as Activity

    }

    /**
     * Requires context to be an Activity; it finishes with AppEvent's closeAll result before the
     * upgrade page opens.
     */
    private fun forceUpgrade(context: Context) {
        MyUtil().log("force")
        val activity = context as Activity
        activity.setResult(AppEvent().closeAll, null)
        activity.finish()
        WebAdapter().gotoUpgradePage(context)
    }
}
