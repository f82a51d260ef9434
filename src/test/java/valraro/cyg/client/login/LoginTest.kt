/*
 * Exercises signing in, registering, logging out and the expired-login retry across MainActivity,
 * LoginActivity, RegisterActivity and Setting, with the backend's sms_codes table supplying the
 * codes a user would receive. tab builds one MainActivity lazily and returns the shown page of a
 * tab. open clicks a view, checks the started intent and its request code, and builds that page,
 * so the tests chain pages by hand and send results back with receiveResult. The last test posts
 * straight to the sms, login and register endpoints.
 */
package valraro.cyg.client.login

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import backend.Backend
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.WithBackend
import valraro.cyg.client.postForm
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.base.AppInfo
import valraro.cyg.client.support.base.MD5
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.ui.LoginActivity
import valraro.cyg.client.ui.MainTab
import valraro.cyg.client.ui.RegisterActivity
import valraro.cyg.client.ui.my.ProblemItem
import valraro.cyg.client.ui.my.Setting
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LoginTest : WithBackend() {
    /**
     * A getter, so every use fetches the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val expired = "登陆过期,请重新登录"
    /**
     * Set by the first call to tab, so a test must call tab before it uses main.
     */
    private lateinit var main: MainActivity

    /** The main screen's tab at position, shown. */
    private fun tab(position: Int): FrameLayout {
        // Built on the first call only, so later calls switch tabs on the same activity.
        if (!::main.isInitialized) main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = main.findViewById<FrameLayout>(R.id.pagerBox).getChildAt(0) as ViewPager
        pager.currentItem = position
        // ViewPager keeps each page's position in a private field of its LayoutParams, read here
        // by reflection.
        val field = ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }
        var box: FrameLayout? = null
        // Pages are created lazily and filled later, so the loop waits until the page at that
        // position exists and has content.
        waitFor {
            // firstOrNull yields null until that page exists, which keeps waitFor polling.
            box = (0 until pager.childCount).map { pager.getChildAt(it) as FrameLayout }
                .firstOrNull { field.getInt(it.layoutParams) == position && it.childCount > 0 }
            box != null
        }
        return box!!
    }

    /** Clicks view (on page from) and builds the page that click opens for a result. */
    private fun <T : Activity> open(from: Activity, view: View, cls: Class<T>): ActivityController<T> {
        view.performClick()
        // peek leaves the started entry in the queue, unlike nextStartedActivityForResult.
        val started = shadowOf(from).peekNextStartedActivityForResult()
        assertEquals(cls.name, started.intent.component!!.className)
        // Every page here is started with AppEvent().event as its request code, so a different
        // code fails the test.
        assertEquals(AppEvent().event, started.requestCode)
        // setup runs the full create-to-resume lifecycle of the page being opened.
        return Robolectric.buildActivity(cls, started.intent).setup()
    }

    /**
     * The code row stored for a phone, which stays null until a code has been asked for that
     * phone.
     */
    private fun code(phone: String) = backend.store().find("sms_codes", "mobilephone", phone)

    /** Types the phone, asks for a code and types the code the backend made. */
    private fun enterPhoneAndCode(page: Activity, phone: String) {
        page.findViewById<EditText>(R.id.phone).setText(phone)
        page.findViewById<View>(R.id.getVeri).performClick()
        // endsWith hadSendCode formatted with an empty argument matches the countdown text
        // whatever number precedes it.
        waitFor { page.findViewById<TextView>(R.id.getVeri).text.endsWith(page.getString(R.string.hadSendCode, "")) }
        // The first visible tick is 59.
        assertEquals(page.getString(R.string.hadSendCode, "59"), page.findViewById<TextView>(R.id.getVeri).text.toString())
        // Types the code that the backend stored for this phone.
        page.findViewById<EditText>(R.id.veri).setText(code(phone)!!["code"].asString)
    }

    /** Signs in on a login page and waits until it closes. */
    private fun signIn(login: Activity, phone: String = "13800000000") {
        enterPhoneAndCode(login, phone)
        login.findViewById<View>(R.id.next).performClick()
        // The login page finishes itself once the sign-in succeeds.
        waitFor { login.isFinishing }
    }

    /** The user the app's stored login fields name on the backend, or null. */
    private fun sessionUser() = UserInfo(app).run {
        // Passes the stored login fields under the field names the backend reads; null means the
        // backend knows no such session.
        backend.store().sessionUser(mapOf("login_client_id" to id, "login_time" to date, "login_token" to token, "session_id" to session))
    }

    /** A route standing in for the home endpoint (home issue): needs the session, records who was served. */
    private fun homeRoute(): MutableList<String> {
        // Written by the route handler and read by waitFor, which may run on different threads.
        val served = CopyOnWriteArrayList<String>()
        backend.route("/api_app/user/get_home_by_user_id") { _, user ->
            served.add(Backend.needLogin(user)["client_id"].asString)
            // The least answer the home accepts: a cart count of 0.
            Backend.obj("client_info", Backend.obj("goods_amount", "0"))
        }
        return served
    }

    /** The home on its expired-login retry (a stale session), and the login page its retry opens. */
    private fun expiredHomeOpensLogin(): ActivityController<LoginActivity> {
        login()
        // Dropping the session on the backend leaves the app's stored fields stale.
        backend.store().dropSession(UserInfo(app).session)
        val home = tab(0)
        // The home shows the expired-login text before its retry button is used.
        waitFor { texts(home).contains(app.getString(R.string.errorWith, expired)) }
        // The retry button is expected to open LoginActivity.
        return open(main, home.findViewById(R.id.retry), LoginActivity::class.java)
    }

    private fun post(path: String, vararg form: Pair<String, String>): JsonObject =
        JsonParser.parseString(postForm(backend, path, form.toList())).asJsonObject

    @Test
    fun logsInBySmsCodeFromTheMyTabPrompt() {
        val my = tab(MainTab.MY)
        assertTrue(texts(my).contains(app.getString(R.string.needLogin)))
        val login = open(main, my.findViewById(R.id.retryBtn), LoginActivity::class.java).get()
        val getVeri = login.findViewById<TextView>(R.id.getVeri)
        // Ten digits: asking for a code changes nothing and stores no row.
        login.findViewById<EditText>(R.id.phone).setText("1380000000")
        getVeri.performClick()
        assertEquals(app.getString(R.string.get_msg_code), getVeri.text.toString())
        assertEquals(0, backend.store().table("sms_codes").size())

        enterPhoneAndCode(login, "13800000000")
        val right = login.findViewById<EditText>(R.id.veri).text.toString()
        // A wrong code made by adding one modulo 10000 and padding to four digits: "0123" becomes
        // "0124" and "9999" becomes "0000".
        login.findViewById<EditText>(R.id.veri).setText(((right.toInt() + 1) % 10000).toString().padStart(4, '0'))
        login.findViewById<View>(R.id.next).performClick()
        // The wrong code is refused with a toast and the page stays open.
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.errorWith, "验证码错误") }
        assertFalse(login.isFinishing)
        login.findViewById<EditText>(R.id.veri).setText(right)
        login.findViewById<View>(R.id.next).performClick()
        waitFor { login.isFinishing }

        // A successful login finishes with the update result.
        assertEquals(AppEvent().update, shadowOf(login).resultCode)
        assertTrue(UserInfo(app).login)
        assertEquals("13800000000", UserInfo(app).phone)
        // The stored fields resolve on the backend to client 1.
        assertEquals("1", sessionUser()!!["client_id"].asString)
        // Delivering that update to main removes the login prompt from the my tab, which was built
        // before the login.
        shadowOf(main).receiveResult(Intent(main, LoginActivity::class.java), AppEvent().update, null)
        assertFalse(texts(my).contains(app.getString(R.string.needLogin)))
    }

    @Test
    fun registersFromTheCartTabAndTheMyTabShownBeforeLeavesItsPrompt() {
        val my = tab(MainTab.MY)
        val cart = tab(MainTab.CART)
        // Logged out, the cart tab shows its login button.
        assertTrue(cart.findViewById<View>(R.id.toLogin).isShown)
        val register = open(main, cart.findViewById(R.id.toRegister), RegisterActivity::class.java).get()
        enterPhoneAndCode(register, "13912345678")
        register.findViewById<EditText>(R.id.referee).setText("13800000000")
        register.findViewById<View>(R.id.next).performClick()
        // With the agreement unchecked, next asks with a dialog first.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("是否同意用户协议", shadowOf(dialog).message.toString())
        // Agreeing only checks the box; no user exists yet.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { register.findViewById<CheckBox>(R.id.cb_check).isChecked }
        assertNull(backend.store().find("users", "mobilephone", "13912345678"))

        // The second click with the box checked registers.
        register.findViewById<View>(R.id.next).performClick()
        waitFor { register.isFinishing }
        val result = shadowOf(register).resultIntent
        // Registering finishes with clearPage and keeps the result intent to pass on.
        assertEquals(AppEvent().clearPage, shadowOf(register).resultCode)
        val row = backend.store().find("users", "mobilephone", "13912345678")
        // The referee's phone is stored as rem_mobilephone.
        assertEquals("13800000000", row["rem_mobilephone"].asString)
        assertEquals(row["client_id"], sessionUser()!!["client_id"])
        assertEquals("13912345678", UserInfo(app).phone)
        // Delivering the result to main clears both tabs' login prompts.
        shadowOf(main).receiveResult(Intent(main, RegisterActivity::class.java), AppEvent().clearPage, result)
        assertFalse(texts(my).contains(app.getString(R.string.needLogin)))
        assertFalse(cart.findViewById<View>(R.id.toLogin).isShown)
    }

    @Test
    fun theAgreementOpensTheProtocolPage() {
        val cart = tab(MainTab.CART)
        val register = open(main, cart.findViewById(R.id.toRegister), RegisterActivity::class.java).get()
        val page = open(register, register.findViewById(R.id.tv_agreement), ProblemItem::class.java).get()
        // resolveActivity is non-null only when ProblemItem is declared in the app's manifest.
        assertNotNull(app.packageManager.resolveActivity(page.intent, 0))
        assertEquals("用户协议", page.findViewById<TextView>(R.id.title).text.toString())
        val url = shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The WebView loads the backend's protocol URL.
        assertEquals(backend.base() + "/api_app/site/get_protocol", url)
        // The same URL, fetched over HTTP, answers with an HTML page carrying the agreement's
        // heading.
        val c = URL(url).openConnection()
        assertTrue(c.contentType.startsWith("text/html"))
        assertTrue(c.getInputStream().reader().readText().contains("<h1>用户协议</h1>"))
    }

    @Test
    fun anExpiredLoginPutsTheHomeOnRetryAndLoggingInReloadsIt() {
        val served = homeRoute()
        val login = expiredHomeOpensLogin().get()
        // Before signing in, the stale session kept the route from recording anyone.
        assertEquals(emptyList<String>(), served)
        signIn(login)
        // Signing in reloads the home once, for client 1.
        waitFor { served == listOf("1") }
    }

    @Test
    fun registeringFromTheLoginTheHomeOpenedReloadsTheHomeAndALaterLoginDoesNot() {
        val served = homeRoute()
        val opened = expiredHomeOpensLogin()
        val login = opened.get()
        val started = open(login, login.findViewById(R.id.toRegister), RegisterActivity::class.java)
        val register = started.get()
        // Checked beforehand, so next registers with no agreement dialog.
        register.findViewById<CheckBox>(R.id.cb_check).isChecked = true
        enterPhoneAndCode(register, "13912345678")
        register.findViewById<View>(R.id.next).performClick()
        waitFor { register.isFinishing }
        // The register page's result, passed to the login page.
        shadowOf(login).receiveResult(started.intent, shadowOf(register).resultCode, shadowOf(register).resultIntent)
        // The login page then finishes with update, which reloads the home for the new user.
        assertTrue(login.isFinishing)
        assertEquals(AppEvent().update, shadowOf(login).resultCode)
        val newUser = backend.store().find("users", "mobilephone", "13912345678")["client_id"].asString
        waitFor { served == listOf(newUser) }

        // Destroying the login page that the home opened clears the static listener.
        opened.pause().stop().destroy()
        assertNull(LoginActivity.mloginListener)
        // A login page that the home did not open.
        val later = Robolectric.buildActivity(LoginActivity::class.java).setup()
        signIn(later.get())
        for (page in listOf(started, later)) page.pause().stop().destroy()
        // Runs any tasks still pending on the main looper after the pages are destroyed.
        shadowOf(main.mainLooper).idle()
        val counts = { listOf(register, later.get()).map { it.findViewById<TextView>(R.id.getVeri).text.toString() } }
        val shown = counts()
        // The test waits a second and a half, then checks that no reload came from the later login
        // and that neither countdown text moved.
        val end = System.currentTimeMillis() + 1500
        waitFor { System.currentTimeMillis() > end }
        assertEquals(listOf(newUser), served)
        assertEquals(shown, counts()) // the countdowns ended with their pages
    }

    @Test
    fun loginPassesOnACloseAllAndStopsARegisterBack() {
        val page = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        page.findViewById<View>(R.id.toRegister).performClick()
        val register = shadowOf(page).peekNextStartedActivityForResult().intent
        // A clearPage from register finishes the login page, but with RESULT_CANCELED, so nothing
        // is passed on.
        shadowOf(page).receiveResult(register, AppEvent().clearPage, null)
        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).resultCode)

        val upgraded = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        upgraded.findViewById<View>(R.id.toRegister).performClick()
        // A closeAll result is passed on unchanged.
        shadowOf(upgraded).receiveResult(shadowOf(upgraded).peekNextStartedActivityForResult().intent, AppEvent().closeAll, null)
        assertTrue(upgraded.isFinishing)
        assertEquals(AppEvent().closeAll, shadowOf(upgraded).resultCode)
    }

    @Test
    fun logOutClearsTheSessionFieldsAndBringsBackTheLoginPrompts() {
        login()
        val cart = tab(MainTab.CART)
        val my = tab(MainTab.MY)
        // The stored login fields resolve on the backend before logging out.
        assertNotNull(sessionUser())
        val setting = my.findViewById<View>(R.id.setting)
        waitFor { setting.isShown }
        val page = open(main, setting, Setting::class.java).get()
        // The logout button may appear only after the settings page has loaded.
        waitFor { page.findViewById<View>(R.id.logout) != null }
        page.findViewById<View>(R.id.logout).performClick()
        // Logging out finishes the settings page with update.
        assertTrue(page.isFinishing)
        assertEquals(AppEvent().update, shadowOf(page).resultCode)
        // Delivering that update brings back the prompts on both tabs.
        shadowOf(main).receiveResult(Intent(main, Setting::class.java), AppEvent().update, null)
        assertTrue(texts(my).contains(app.getString(R.string.needLogin)))
        assertTrue(cart.findViewById<View>(R.id.toLogin).isShown)
        // All five stored login fields are emptied, and the backend no longer finds the session.
        UserInfo(app).run { assertEquals(listOf("", "", "", "", ""), listOf(id, date, token, session, phone)) }
        assertNull(sessionUser())
    }

    @Test
    fun theBackendChecksTheTokenThePhoneTheLatestCodeAndTheUsers() {
        val salt = AppInfo().smsToken(app)
        // The app's sms salt matches the backend's.
        assertEquals(backend.store().app()["sms_salt"].asString, salt)
        // The token is the MD5 of the phone followed by the salt unless another token is given.
        fun ask(phone: String, token: String = MD5.transfer(phone + salt)) = post("/api_app/site/get_mobilephone_code", "mobilephone" to phone, "token" to token)
        // A token made without the salt is refused.
        assertEquals("验证失败", ask("13800000000", MD5.transfer("13800000000"))["errorMessage"].asString)
        // A ten-digit phone is refused.
        assertEquals("请输入正确的手机号", ask("1380000000")["errorMessage"].asString)

        val first = ask("13800000000")["data"].asJsonObject["sms_token"].asString
        val firstCode = code("13800000000")!!["code"].asString
        val second = ask("13800000000")["data"].asJsonObject["sms_token"].asString
        // Two asks for one phone leave a single row, so code(phone) always reads the latest code.
        assertEquals(1, backend.store().table("sms_codes").size())
        fun logIn(code: String, token: String) = post("/api_app/site/mobilephone_login", "mobilephone" to "13800000000", "sms_code" to code, "sms_token" to token)
        // The first code with the first token is refused once a newer code exists.
        assertEquals("验证码错误", logIn(firstCode, first)["errorMessage"].asString)
        // The latest code with the latest token signs client 1 in.
        val answer = logIn(code("13800000000")!!["code"].asString, second)
        assertEquals(0, answer["errorCode"].asInt)
        assertEquals("1", answer["data"].asJsonObject["login_client_id"].asString)

        // A code for a phone with no user, used to show that signing in needs a registered phone.
        ask("13700000000")
        val stranger = arrayOf("mobilephone" to "13700000000", "sms_code" to code("13700000000")!!["code"].asString,
            "sms_token" to code("13700000000")!!["sms_token"].asString)
        assertEquals("该手机号未注册", post("/api_app/site/mobilephone_login", *stranger)["errorMessage"].asString)
        // Registering a phone that already has a user is refused.
        assertEquals("该手机号已注册", post("/api_app/site/mobile_register", "mobilephone" to "13800000000",
            "sms_code" to code("13800000000")!!["code"].asString, "sms_token" to second)["errorMessage"].asString)
    }
}
