/*
 * Exercises the My tab's coupon list, favourites, points ledger, wallet, recharge and
 * payment-password pages in Robolectric against the backend store from MyBase. Each test opens a
 * page from the logged-in tab with open, taps views, and waits for texts gathered by texts() or
 * for toasts. It then checks the rows the backend store holds. The seeded wallet holds 50.00 and
 * the seeded user has a pay password. Tests that need the unset case blank pay_password in the
 * users row before opening the wallet.
 */
package valraro.cyg.client.my

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.base.MD5
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.index.Goods
import valraro.cyg.client.ui.index.Store
import valraro.cyg.client.ui.my.BalanceOfPay
import valraro.cyg.client.ui.my.ChangePassword
import valraro.cyg.client.ui.my.ForgetPassword
import valraro.cyg.client.ui.my.InitPassword
import valraro.cyg.client.ui.my.MyCollect
import valraro.cyg.client.ui.my.MyCoupon
import valraro.cyg.client.ui.my.MyWallet
import valraro.cyg.client.ui.my.Recharge
import valraro.cyg.client.ui.my.Score
import valraro.cyg.client.ui.my.SetPassword
import valraro.cyg.client.wxapi.WXPayEntryActivity
import valraro.cyg.client.wxapi.WxPayNext

/** Coupons, favourites, points, the wallet, recharging and the payment password, from the My tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class WalletTest : MyBase() {
    /**
     * True when every given text appears among the texts under the page's decor view; their order
     * and any other texts don't matter.
     */
    private fun shows(page: android.app.Activity, vararg text: String) = texts(page.window.decorView).containsAll(text.toList())

    /**
     * Returns only once the recharge view is shown, so callers tap a wallet whose content is laid
     * out.
     */
    private fun wallet(): MyWallet {
        val tab = openMyTabLoggedIn()
        val wallet = open(main, tab.findViewById(R.id.myWallet), MyWallet::class.java)
        waitFor { wallet.findViewById<View>(R.id.recharge).isShown }
        return wallet
    }

    @Test
    fun theCouponTabsListUnusedAndUsedOnesAndTellWhenThereAreNone() {
        // Drops the third seeded coupon record, so the tab behind radio3 has nothing to list and
        // shows its empty text.
        backend.store().table("coupon_records").remove(2)
        val tab = openMyTabLoggedIn()
        val page = open(main, tab.findViewById(R.id.myCoupon), MyCoupon::class.java)
        waitFor { shows(page, "鲜果铺满30减3", "2024-05-01 12:00:00 至 2030-12-31", "3.00", "西山店满20减2") }
        page.findViewById<View>(R.id.radio3).performClick()
        waitFor { shows(page, "暂无优惠券") }
    }

    @Test
    fun favouritesNeedAMarketListGoodsAndStoresOpenAndDeleteThem() {
        val tab = openMyTabLoggedIn()
        // With no market chosen, tapping favourites only toasts and opens nothing. The market is
        // then set to 1 for the rest of the test.
        UserInfo(RuntimeEnvironment.getApplication()).market = ""
        tab.findViewById<View>(R.id.collect).performClick()
        assertEquals(main.getString(R.string.pls_select_market), toast())
        UserInfo(RuntimeEnvironment.getApplication()).market = "1"
        val page = open(main, tab.findViewById(R.id.collect), MyCollect::class.java)
        waitFor { shows(page, "皇冠梨", "鲜果铺", "￥9.90", "绿叶菜园", "上午下单当日送达", "营业时间：07:00-20:00") }
        // The goods row starts Goods with goods_id 2 and store 1, and the store row starts Store
        // with store 2.
        val goods = startedIntent(page, find(page.window.decorView, "皇冠梨"))
        assertEquals(listOf(Goods::class.java.name, "2", "1"), listOf(goods.component!!.className, goods.getStringExtra("goods_id"), goods.getStringExtra("store")))
        val store = startedIntent(page, find(page.window.decorView, "绿叶菜园"))
        assertEquals(Store::class.java.name to "2", store.component!!.className to store.getStringExtra("store"))
        // A result carrying cartNum from the opened page is copied into the favourites page's own
        // result, so its caller receives the cart count.
        shadowOf(page).receiveResult(store, AppEvent().msg, Intent().putExtra("cartNum", 3))
        assertEquals(3, shadowOf(page).resultIntent.getIntExtra("cartNum", -1))
        // Deleting asks for confirmation. Next sends it, the same box then shows the success text,
        // and end closes the box.
        find(page.window.decorView, "皇冠梨").findViewById<View>(R.id.delete).performClick()
        page.findViewById<View>(R.id.confirm).findViewById<View>(R.id.next).performClick()
        waitFor { texts(page.findViewById(R.id.confirm)).contains(page.getString(R.string.unCollectSuc)) }
        page.findViewById<View>(R.id.confirm).findViewById<View>(R.id.end).performClick()
        waitFor { !shows(page, "皇冠梨") && shows(page, "绿叶菜园") }
        // Only the store favourite is left in attentions, and its row has type 1.
        assertEquals(listOf("1"), backend.store().table("attentions").map { it.asJsonObject["type"].asString })
    }

    /** The row showing the text, the nearest parent taking taps. */
    private fun find(root: View, text: String): View {
        // Flattens the subtree depth first, with children ahead of their parent.
        fun all(v: View): List<View> = if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } + v else listOf(v)
        // Throws if no TextView shows exactly this text.
        var v = all(root).first { it is TextView && it.text.toString() == text }
        // Climbs to the first ancestor with a click listener. If none has one, the climb reaches
        // the view root, whose parent is not a View, and the cast throws.
        while (!v.hasOnClickListeners()) v = v.parent as View
        return v
    }

    @Test
    fun pointsListTheLedgerThatSigningInWrites() {
        val tab = openMyTabLoggedIn()
        var signed = false
        // Signs in through the API directly, so the ledger has a fresh +5 row before the points
        // page loads.
        EasyPost(main, "/api_app/client/sign_in").post { ok, _ -> signed = ok }
        waitFor { signed }
        val page = open(main, tab.findViewById(R.id.scoreBox), Score::class.java)
        waitFor { shows(page, "签到", "+5", "订单完成", "+34", "新用户注册", "+66") }
        // Texts containing a hyphen are dropped before taking four. The list must therefore start
        // with the current-points header reading 100, followed by the new +5 sign-in row.
        assertEquals(listOf("当前积分", "100", "签到", "+5"), texts(page.findViewById(R.id.listBox)).filterNot { it.contains("-") }.take(4))
    }

    @Test
    fun theWalletAsksForAPasswordFirstThenOpensRechargePasswordAndLedger() {
        // A blank pay_password makes the wallet treat the password as unset.
        user().addProperty("pay_password", "")
        val wallet = wallet()
        assertTrue(shows(wallet, "￥50.00"))
        // With no password, recharge leads to InitPassword instead of Recharge.
        assertEquals(InitPassword::class.java.name, started(wallet, wallet.findViewById(R.id.recharge)))
        val init = open(wallet, wallet.findViewById(R.id.password), InitPassword::class.java)
        // Setting the password in the backend while InitPassword is open, then going back, checks
        // that the wallet reloads on return. Recharge then carries the 50.00 balance and password
        // leads to SetPassword.
        user().addProperty("pay_password", MD5.transfer("123456"))
        back(init, wallet)
        waitFor { wallet.findViewById<View>(R.id.recharge).isShown }
        assertEquals("50.00", startedIntent(wallet, wallet.findViewById(R.id.recharge)).getStringExtra("money"))
        assertEquals(SetPassword::class.java.name, started(wallet, wallet.findViewById(R.id.password)))
        val ledger = open(wallet, wallet.findViewById(R.id.balance), BalanceOfPay::class.java)
        // The ledger holds a -30.00 order payment and a +80.00 recharge, which net to the 50.00
        // balance.
        waitFor { shows(ledger, "订单支付", "-30.00", "充值", "+80.00") }
    }

    @Test
    fun aRechargeEndsUnpaidUnlessWeChatsAnswerSaysPaid() {
        val asked = mutableListOf<String>()
        // Records each pay-argument request as pay_way:pay_id, so the test can see which way and
        // id every recharge asked for.
        backend.route("/pay/args") { form, _ -> asked.add(form["pay_way"] + ":" + form["pay_id"]); null }
        val wallet = wallet()
        val page = open(wallet, wallet.findViewById(R.id.recharge), Recharge::class.java)
        page.findViewById<View>(R.id.next).performClick()
        assertEquals(page.getString(R.string.pls_input_recharge), toast())
        page.findViewById<EditText>(R.id.number).setText("20")
        // Kept so the wait can tell that the recharge installed a new WeChat pay event.
        val before = WxPayNext.event
        page.findViewById<View>(R.id.next).performClick()
        // Before any WeChat answer, the page already reports rechargeFail. The 20 is requested as
        // pay way 2001 with pay id recharge-1.
        waitFor { asked == listOf("2001:recharge-1") && WxPayNext.event !== before && toast() == page.getString(R.string.rechargeFail) }
        // A WeChat answer with errCode 0 turns the page to success showing 50 + 20 = 70.00. The
        // users row still holds 50.00, so the shown sum is not read back from the store.
        Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get().onResp(PayResp().apply { errCode = 0 })
        waitFor { page.findViewById<View>(R.id.rechargeSuc).isShown }
        assertEquals("￥70.00", page.findViewById<TextView>(R.id.money).text.toString())
        assertEquals("50.00", user().get("money").asString)
        back(page, wallet)
        // The new balance travels back through the result intent's wallet extra to the wallet, and
        // from there to the My tab.
        assertEquals("￥70.00" to "70.00", wallet.findViewById<TextView>(R.id.money).text.toString() to shadowOf(wallet).resultIntent.getStringExtra("wallet"))
        back(wallet, main)
        assertTrue(shows(main, "￥70.00"))

        page.onBackPressed()
        // Clears earlier toasts, so the wait below needs a fresh rechargeFail toast.
        ShadowToast.reset()
        // A second recharge of 5 on the second pay way asks for 2002 with the next id, recharge-2,
        // and reports failure the same way.
        page.findViewById<View>(R.id.radio2).performClick()
        page.findViewById<EditText>(R.id.number).setText("5")
        page.findViewById<View>(R.id.next).performClick()
        waitFor { toast() == page.getString(R.string.rechargeFail) }
        assertEquals("2002:recharge-2", asked.last())
    }

    @Test
    fun thePasswordIsSetWithAnSmsCodeAndChangedWithTheOldOne() {
        user().addProperty("pay_password", "")
        val wallet = wallet()
        val init = open(wallet, wallet.findViewById(R.id.password), InitPassword::class.java)
        // The page shows the account's phone number, to which the code is sent.
        assertTrue(shows(init, "13800000000"))
        init.findViewById<View>(R.id.next).performClick()
        assertEquals(init.getString(R.string.pls_input_code), toast())
        init.findViewById<View>(R.id.getVeri).performClick()
        // Requesting a code stores an sms_codes row for the phone and starts the resend countdown.
        waitFor { backend.store().find("sms_codes", "mobilephone", "13800000000") != null && shows(init, "59秒后重发") }
        listOf(R.id.password, R.id.repass).forEach { init.findViewById<EditText>(it).setText("123456") }
        init.findViewById<EditText>(R.id.veri).setText("x")
        init.findViewById<View>(R.id.next).performClick()
        // A wrong code is refused by the backend, which sends its own message.
        waitFor { toast() == "验证码错误" }
        // The right code is read from the stored row. Success closes InitPassword and stores the
        // MD5 of 123456.
        init.findViewById<EditText>(R.id.veri).setText(backend.store().find("sms_codes", "mobilephone", "13800000000")["code"].asString)
        init.findViewById<View>(R.id.next).performClick()
        waitFor { init.isFinishing }
        assertEquals(MD5.transfer("123456"), user()["pay_password"].asString)

        back(init, wallet)
        waitFor { wallet.findViewById<View>(R.id.recharge).isShown }
        val set = open(wallet, wallet.findViewById(R.id.password), SetPassword::class.java)
        set.findViewById<View>(R.id.forgetPasswd).performClick()
        assertEquals(ForgetPassword::class.java.name, shadowOf(set).nextStartedActivity.component!!.className)
        set.findViewById<View>(R.id.changePasswd).performClick()
        // ChangePassword is built from the intent that SetPassword started.
        val change = Robolectric.buildActivity(ChangePassword::class.java, shadowOf(set).nextStartedActivity).setup().get()
        // Types the old, new and repeated passwords in that order, then submits.
        fun fill(vararg p: String) {
            listOf(R.id.oldP, R.id.newP, R.id.reP).forEachIndexed { i, id -> change.findViewById<EditText>(id).setText(p[i]) }
            change.findViewById<View>(R.id.next).performClick()
        }
        // The checks run in this order: an empty field and a mismatched repeat are both caught on
        // the page without waiting. Next, a wrong old password is refused by the backend. Last
        // comes a correct change.
        fill("", "654321", "654321")
        assertEquals(change.getString(R.string.pls_input_content), toast())
        fill("123456", "654321", "654320")
        assertEquals(change.getString(R.string.input_pwd_again_pass_format_error_tip), toast())
        fill("111111", "654321", "654321")
        waitFor { toast() == change.getString(R.string.errorWith, "原支付密码错误") }
        fill("123456", "654321", "654321")
        waitFor { toast() == change.getString(R.string.chgSucc) }
        assertFalse(MD5.transfer("123456") == user()["pay_password"].asString)
        assertEquals(MD5.transfer("654321"), user()["pay_password"].asString)
    }
}
