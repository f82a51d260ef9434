/*
 * Builds the settings page as a one-row list whose row holds the logout, clear-cache and
 * update-check actions. Logout resets the stored user fields and returns the update event.
 * Clear-cache wipes the cache and shows its new size. The update check asks the server for its
 * version and compares it with the installed package code. When the server version is newer, it
 * saves the version data, returns closeAll, finishes and opens the upgrade screen. A loading flag
 * local to the row binding allows only one update request at a time.
 */
package valraro.cyg.client.ui.my

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.activity.UpgradeActivity
import valraro.cyg.client.support.base.AppInfo
import valraro.cyg.client.support.base.DataCleanManager
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.view.SpringBackView
import valraro.cyg.client.support.web.EasyPost

class Setting : PageActivity() {
    override fun layout(): Int = R.layout.mine_setting

    private fun contentID() = R.layout.mine_setting_item

    override fun initial() {
        // Named so the activity can be passed from inside the apply block on UserInfo, where this
        // means the UserInfo instance.
        val that: Context = this
        addFitEvent { top, _ ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
        }
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        val layout = findViewById<FrameLayout>(R.id.container)
        val controller = ListBuilder().single()
                .drawOn(layout)
                .onLayout(this.contentID())
                .bind { view ->
                    view.findViewById<View>(R.id.logout).setOnClickListener {
                        // Clears the login flag and the session fields posts send before returning,
                        // and the update result tells the caller to refresh.
                        UserInfo(that).apply {
                            setLogin(false)
                            id = ""; date = ""; token = ""; session = ""; phone = ""
                        }
                        setResult(AppEvent().update)
                        onBackPressed()
                    }

                    view.findViewById<View>(R.id.clearCache).setOnClickListener {
                        DataCleanManager.clearAllCache(that)
                        val cache = DataCleanManager.getTotalCacheSize(that)
                        view.findViewById<TextView>(R.id.tv_CacheSize).text = "" + cache
                    }
                    // Captured by the update click handler and cleared in the post callback, so
                    // taps while a request is pending are ignored. It resets after both success
                    // and failure.
                    var loading = false
                    val loadingView = view.findViewById<View>(R.id.loading)
                    view.findViewById<View>(R.id.update).setOnClickListener {
                        if (!loading) {
                            loading = true
                            loadingView.visibility = View.VISIBLE
                            val time = System.currentTimeMillis()
                            val post = EasyPost(that, "/api_app/site/get_version_info")

                            post.post { success, text ->
                                loading = false
                                // keep the loading indicator visible for a moment on fast responses
                                if (System.currentTimeMillis() - time > 1000) {
                                    loadingView.visibility = View.INVISIBLE
                                } else {
                                    // For example, a reply after 300 ms hides the indicator about
                                    // 600 ms later, near 900 ms in all. A reply after 1500 ms
                                    // hides it at once.
                                    Handler().postDelayed({ loadingView.visibility = View.INVISIBLE }, 600)
                                }
                                if (success) {
                                    // The version object sits under data.data in the response.
                                    var json = SafeJson().load(text).o("data").o("data")
                                    try {
                                        // A missing or non-numeric version string makes parseInt
                                        // throw, and the catch below turns that into the
                                        // no-upgrade toast.
                                        val web = Integer.parseInt(json.s("version"))
                                        val local = MyUtil().packageCode(that)
                                        // Only a strictly larger server code counts as newer.
                                        // Server 12 against local 11 upgrades, while 11 against 11
                                        // shows the no-upgrade toast.
                                        if (web > local) {
                                            AppInfo().setWebVersion(that, json.i("version"))
                                            AppInfo().setWebVersionInfo(that, text)
                                            // closeAll is set before finish so the calling
                                            // activity receives it when this page closes. The
                                            // upgrade screen is started afterwards.
                                            setResult(AppEvent().closeAll, null)
                                            finish()
                                            startActivity(Intent(that, UpgradeActivity::class.java))
                                        } else {
                                            MyUtil().toast(that, getString(R.string.noUpgrade))
                                        }
                                    } catch (e: Exception) {
                                        MyUtil().toast(that, getString(R.string.noUpgrade))
                                    }
                                } else {
                                    MyUtil().toast(that, getString(R.string.requestError))
                                }
                            }

                        }
                    }
                    // Shows the current cache size when the row is bound, and the clear-cache
                    // handler does the same again after wiping.
                    val cache = DataCleanManager.getTotalCacheSize(that)
                    view.findViewById<TextView>(R.id.tv_CacheSize).text = "" + cache
                }
                .build()
        controller.recyclerView().setBackgroundColor(resources.getColor(R.color.gray3))
        SpringBackView().bind(controller.recyclerView())
    }
}
