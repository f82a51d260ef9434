/*
 * Robolectric tests of the group-buy commander pages (centre, sales history, withdrawal,
 * withdrawal records, shelf lists and the commander application), run against the in-process
 * backend from WithBackend. Pages are opened through the same entries the app uses: a click
 * records a started intent with a request code, and the helpers rebuild the next page from that
 * intent. Most asserts poll the window's texts until expected strings show, then read the backend
 * store's JSON rows to see what each action wrote. Some tests post straight to backend paths with
 * the signed-in user's login fields to check refusals the pages cannot reach.
 */
package valraro.cyg.client.group

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.WithBackend
import valraro.cyg.client.postForm
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.ui.GroupBuy.Activity.AddUpperShelfActivity
import valraro.cyg.client.ui.GroupBuy.Activity.ApplicationGroupActivity
import valraro.cyg.client.ui.GroupBuy.Activity.GroupDetailActivity
import valraro.cyg.client.ui.GroupBuy.Activity.HistoricalPerformanceActivity
import valraro.cyg.client.ui.GroupBuy.Activity.UpperShelfActivity
import valraro.cyg.client.ui.GroupBuy.Activity.WithdrawalsActivity
import valraro.cyg.client.ui.GroupBuy.Activity.WithdrawalsRecordActivity
import valraro.cyg.client.ui.GroupBuy.Activity.WithdrawalsTypeActivity
import valraro.cyg.client.ui.GroupBuy.Activity.WithdrawalsingActivity
import valraro.cyg.client.ui.GroupBuy.View.ScaleMapView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CommanderTest : WithBackend() {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The backend's message for a dropped session, which pages show inside the errorWith retry
     * text.
     */
    private val expired = "登陆过期,请重新登录"

    /** Opens the page from the main screen as the My tab's entries do (MyTab.kt:212-250). */
    private fun <T : Activity> fromMy(cls: Class<T>): ActivityController<T> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Pages opens the class from the main activity, and started then checks and builds
        // whatever that opened.
        Pages(main, cls).open()
        return started(main, cls)
    }

    /** Builds the page the last start from `from` opened, checking its request code. */
    private fun <T : Activity> started(from: Activity, cls: Class<T>, request: Int = AppEvent().event): ActivityController<T> {
        // Peeks at the recorded start without consuming it and reuses its intent, so the built
        // page receives the same extras.
        val s = shadowOf(from).peekNextStartedActivityForResult()
        assertEquals(cls.name, s.intent.component!!.className)
        // The default request code is AppEvent().event; the withdrawal type and confirmation pages
        // are checked with 101 and 102.
        assertEquals(request, s.requestCode)
        return Robolectric.buildActivity(cls, s.intent).setup()
    }

    private fun <T : Activity> click(page: Activity, id: Int, cls: Class<T>, request: Int = AppEvent().event): ActivityController<T> {
        page.findViewById<View>(id).performClick()
        return started(page, cls, request)
    }

    private fun shown(page: Activity) = texts(page.window.decorView)
    private fun waitShows(page: Activity, vararg t: String) = waitFor { shown(page).containsAll(t.toList()) }
    /**
     * Waits for the message wrapped in R.string.errorWith, the text shown before a test taps
     * retryBtn.
     */
    private fun retried(page: Activity, message: String) = waitShows(page, app.getString(R.string.errorWith, message))
    private fun type(page: Activity, id: Int, text: String) = page.findViewById<EditText>(id).setText(text)
    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /** The row view at the adapter position, scrolled to. */
    private fun row(rv: RecyclerView, position: Int): View {
        // Scrolling first makes the list bind a holder for that position, since holders exist only
        // for laid-out rows.
        rv.scrollToPosition(position)
        waitFor { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Signs the seed user who is no commander (client 2) in. */
    private fun loginNoCommander() {
        // login() signs in the default user, then a backend session for client 2 overwrites every
        // UserInfo login field, so later requests come from client 2.
        login()
        val s = backend.store().createSession("2")
        UserInfo(app).apply { id = s["login_client_id"]; date = s["login_time"]; token = s["login_token"]; session = s["session_id"]; phone = "13800000002" }
    }

    private fun leader() = backend.store().find("leaders", "client_id", "1")
    private fun goodsRow(id: String) = backend.store().find("group_goods", "id", id)

    /** A post with the app's login fields, straight to the backend. */
    private fun post(path: String, vararg form: Pair<String, String>): JsonObject {
        val u = UserInfo(app)
        // The login fields come from whatever UserInfo holds at the time of the call, so the
        // sender is whoever signed in last.
        val all = form.toList() + listOf("login_client_id" to u.id, "login_time" to u.date, "login_token" to u.token, "session_id" to u.session)
        return JsonParser.parseString(postForm(backend, path, all)).asJsonObject
    }

    @Test
    fun centreShowsTheCommanderAndLinksToItsPages() {
        login()
        val centre = fromMy(GroupDetailActivity::class.java).get()
        // Waits for the seeded commander's name with id, shop name and money figures.
        waitShows(centre, "李团长(团长id：1)", "东湖社区店", "20.00", "5.00", "300.00", "25.00", "45.00")
        for ((link, page) in listOf(R.id.mGdHistoricalPerformanceTv to HistoricalPerformanceActivity::class.java,
                R.id.mGdWithdrawalsTv to WithdrawalsActivity::class.java, R.id.mGdWithdrawalsRecordLl to WithdrawalsRecordActivity::class.java,
                R.id.mGdUpperShelfLl to AddUpperShelfActivity::class.java)) {
            centre.findViewById<View>(link).performClick()
            // Only the started class is checked for each link; none of these pages is built here.
            assertEquals(page.name, shadowOf(centre).peekNextStartedActivityForResult().intent.component!!.className)
        }
    }

    @Test
    fun salesHistoryShowsTodayThenThePickedRange() {
        login()
        val centre = fromMy(GroupDetailActivity::class.java).get()
        val history = click(centre, R.id.mGdHistoricalPerformanceTv, HistoricalPerformanceActivity::class.java).get()
        // The page first shows today's figures.
        waitShows(history, "今日", "45.00", "0.00")
        // ScaleMapView keeps its ring values in a private mList, read by reflection; with today's
        // figures it holds three 1.0 entries.
        val ring = ScaleMapView::class.java.getDeclaredField("mList").apply { isAccessible = true }
        assertEquals(listOf(1.0, 1.0, 1.0), ring.get(history.findViewById(R.id.hp_smv)))

        history.findViewById<View>(R.id.hp_choose_time_iv).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The start and end fields each open a DatePickerDialog; month index 2 is zero-based, so
        // the picks are the 5th and 10th of the third month.
        for ((field, day) in listOf(R.id.dialog_start_time_view to 5, R.id.dialog_end_time_view to 10)) {
            dialog.findViewById<View>(field).performClick()
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            picker.updateDate(2024, 2, day)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling the main looper lets the confirmed pick reach the range dialog's field before
            // the next field is opened.
            shadowOf(Looper.getMainLooper()).idle()
        }
        dialog.findViewById<View>(R.id.dialog_end_time_btn).performClick()
        // Orders 1 and 2 of the group were paid from 3-5 to 3-10 (padded dates, as text).
        waitShows(history, "2024-03-05 -- 2024-03-10", "27.40", "2.74", "上海青", "测试用户", "5.80", "2024-03-10 18:05:00付款")
        // After the range is applied, the ring holds 45.0, 27.4 and 2.74.
        assertEquals(listOf(45.0, 27.4, 2.74), ring.get(history.findViewById(R.id.hp_smv)))
        assertEquals(3, history.findViewById<RecyclerView>(R.id.mHistoricalPerformanceRv).adapter!!.itemCount)
    }

    @Test
    fun withdrawsToABankCardAndTheCentreReloads() {
        login()
        // The controller is kept so the centre can be paused and resumed after the withdrawal.
        val centreController = fromMy(GroupDetailActivity::class.java)
        val centre = centreController.get()
        val page = click(centre, R.id.mGdWithdrawalsTv, WithdrawalsActivity::class.java).get()
        waitShows(page, "可提现佣金：￥20.00", "提现到微信")
        val types = click(page, R.id.mWithdrawalsView, WithdrawalsTypeActivity::class.java, 101).get()
        types.findViewById<View>(R.id.mWyUnionLl).performClick()
        // Robolectric does not route results between activities, so the type page's result intent
        // is handed back to the withdrawal page as request 101.
        shadowOf(page).receiveResult(Intent(page, WithdrawalsTypeActivity::class.java), 101, shadowOf(types).resultIntent)
        assertTrue(page.findViewById<View>(R.id.mWithdrawalsUnionRl).isShown)
        waitShows(page, "提现到银行卡", "佣金将提现到银行卡")

        // Validation runs in order: a missing amount is refused before missing account details
        // are.
        page.findViewById<View>(R.id.mWithdrawalsSureTv).performClick()
        toast("请输入提现金额")
        type(page, R.id.mWithdrawalsMoneyEdt, "8")
        page.findViewById<View>(R.id.mWithdrawalsSureTv).performClick()
        toast("请检查信息是否填写完整")

        page.findViewById<View>(R.id.mWithdrawalsAccTv).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.dialog_bank_rv) != null }
        // The bank list is a RecyclerView inside the latest dialog; row 1 puts its bank name on
        // the page.
        row(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bank_rv), 1).performClick()
        waitShows(page, "中国建设银行")
        type(page, R.id.mWithdrawalsNameEdt, "李团长")
        type(page, R.id.mWithdrawalsPhoneEdt, "13900000000")
        type(page, R.id.mWithdrawalsAccBranchEdt, "天河支行")
        type(page, R.id.mWithdrawalsAccCodeEdt, "6222000011112222")
        page.findViewById<View>(R.id.mWithdrawalsSureTv).performClick()
        // Submitting is asynchronous; success shows as a started WithdrawalsingActivity.
        waitFor { shadowOf(page).peekNextStartedActivityForResult()?.intent?.component?.className == WithdrawalsingActivity::class.java.name }
        val record = backend.store().find("withdrawals", "acc_code", "6222000011112222")
        // The bank card withdrawal is stored as acc_type "1", with the typed "8" formatted as
        // "8.00".
        assertEquals(listOf("1", "中国建设银行", "天河支行", "8.00"), listOf("acc_type", "acc_name", "acc_branch", "kcommission").map { record[it].asString })
        // A new request has a JSON null savetime.
        assertTrue(record["savetime"].isJsonNull)
        // Available commission drops from 20.00 to 12.00 by the 8.00 withdrawn, and the frozen
        // field reads 13.00.
        assertEquals("12.00" to "13.00", leader()["kcommission"].asString to leader()["rozen_commisson"].asString)

        val done = started(page, WithdrawalsingActivity::class.java, 102).get()
        done.findViewById<View>(R.id.mWithdrawalsingFl).performClick()
        // Tapping the confirmation page sets its result code, which is passed back to the
        // withdrawal page; both pages then finish.
        shadowOf(page).receiveResult(Intent(page, WithdrawalsingActivity::class.java), shadowOf(done).resultCode, null)
        assertTrue(done.isFinishing && page.isFinishing)
        // Pausing and resuming the centre reloads it, so it shows the new available and frozen
        // figures.
        centreController.pause().resume()
        waitShows(centre, "12.00", "13.00")
    }

    @Test
    fun weChatWithdrawalNeedsAnAmountAndARefusedOneCanBeRetried() {
        login()
        val page = click(fromMy(GroupDetailActivity::class.java).get(), R.id.mGdWithdrawalsTv, WithdrawalsActivity::class.java).get()
        waitShows(page, "可提现佣金：￥20.00")
        page.findViewById<View>(R.id.mWithdrawalsSureTv).performClick()
        toast("请输入提现金额")
        // A missing amount adds no row: the table keeps its two seeded withdrawals.
        assertEquals(2, backend.store().table("withdrawals").size())

        type(page, R.id.mWithdrawalsMoneyEdt, "50")
        page.findViewById<View>(R.id.mWithdrawalsSureTv).performClick()
        // 50 exceeds the 20.00 available, so the backend refuses it and the page shows its retry
        // view.
        retried(page, "提现金额超过可提现佣金")
        leader().addProperty("kcommission", "60.00")
        page.findViewById<View>(R.id.retryBtn).performClick()
        // Retry reloads the available 60.00 while the typed 50 stays in the field.
        waitShows(page, "可提现佣金：￥60.00", "50")
        page.findViewById<View>(R.id.mWithdrawalsSureTv).performClick()
        waitFor { backend.store().table("withdrawals").size() == 3 }
        val record = backend.store().find("withdrawals", "id", "3")
        // The row is stored as acc_type "3" with a name and phone, though this test typed neither.
        assertEquals(listOf("3", "李团长", "13900000000", "50.00"), listOf("acc_type", "name", "phone", "kcommission").map { record[it].asString })
    }

    @Test
    fun backendRefusesBadWithdrawalsAndOtherGroupsGoods() {
        login()
        val ok = listOf("name" to "李团长", "phone" to "13900000000", "acc_name" to "中国工商银行", "acc_branch" to "支行", "acc_code" to "6222")
        // Each form is posted with its expected errorMessage: a zero amount, a negative amount,
        // 20.01 just over the 20.00 available, a bank form with acc_code dropped by dropLast, and
        // acc_type "2" with only name and phone.
        for ((form, message) in listOf(
            listOf("acc_type" to "3", "kcommission" to "0") to "请输入提现金额",
            listOf("acc_type" to "3", "kcommission" to "-1") to "请输入提现金额",
            listOf("acc_type" to "3", "kcommission" to "20.01") to "提现金额超过可提现佣金",
            listOf("acc_type" to "1", "kcommission" to "1") + ok.dropLast(1) to "请填写完整的收款信息",
            listOf("acc_type" to "2", "kcommission" to "1", "name" to "李团长", "phone" to "13900000000") to "请填写完整的收款信息"))
            assertEquals(message, post("/api_app/client/Submit_audit", *form.toTypedArray())["errorMessage"].asString)
        // The full bank form for the whole 20 is accepted, leaving 0.00 available.
        assertEquals(0, post("/api_app/client/Submit_audit", *(listOf("acc_type" to "1", "kcommission" to "20") + ok).toTypedArray())["errorCode"].asInt)
        assertEquals("0.00", leader()["kcommission"].asString)

        // Goods 4 is refused both as a shelf toggle and as group 2's goods, and its status stays
        // "1".
        assertEquals("商品不存在", post("/api_app/client/save_up_goods_status", "id" to "4", "status" to "1")["errorMessage"].asString)
        assertEquals("商品不存在", post("/api_app/client/my_group_goods", "id" to "4", "group_id" to "2")["errorMessage"].asString)
        assertEquals("1", goodsRow("4")["status"].asString)
        loginNoCommander()
        // Once client 2 is signed in, the sales-record path refuses a user who is not a commander.
        assertEquals("您还不是团长", post("/api_app/client/get_my_annal_info", "p" to "0")["errorMessage"].asString)
    }

    @Test
    fun withdrawalRecordsShowTheirStateAndLoadTheNextPageAtTheEnd() {
        login()
        val records = backend.store().table("withdrawals")
        for (d in 1..12)
            // Adds twelve pending withdrawals with ids 3 to 14, their days padded by %02d from 01
            // to 12.
            records.add(JsonParser.parseString("""{"id":"${d + 2}","commander_id":"1","kcommission":"1.00","createtime":"2024-03-%02d 08:00:00","savetime":null}""".format(d)))
        val page = click(fromMy(GroupDetailActivity::class.java).get(), R.id.mGdWithdrawalsRecordLl, WithdrawalsRecordActivity::class.java).get()
        val rv = page.findViewById<RecyclerView>(R.id.mWithdrawalsRecordRv)
        waitShows(page, "￥5.00", "2024-05-01 09:00:00  提现", "正在审核中", "￥20.00", "2024-04-02 15:00:00  到账")
        // Each poll scrolls to the last row, which makes the list fetch its next page, until all
        // 14 rows (2 seeded plus 12) are loaded.
        waitFor { rv.scrollToPosition(rv.adapter!!.itemCount - 1); rv.adapter!!.itemCount == 14 }
        // The last row holds the day-01 record, so the list runs newest first.
        assertEquals("2024-03-01 08:00:00  提现", row(rv, 13).findViewById<TextView>(R.id.item_wr_start_time_tv).text)

        // asList() is backed by the JsonArray, so clearing it empties the table and a fresh page
        // shows the empty text.
        records.asList().clear()
        val empty = Robolectric.buildActivity(WithdrawalsRecordActivity::class.java).setup().get()
        waitShows(empty, "暂无提现记录")
    }

    @Test
    fun shelfTogglesAndTheOnSaleListTakesGoodsOff() {
        login()
        val shelfController = click(fromMy(GroupDetailActivity::class.java).get(), R.id.mGdUpperShelfLl, AddUpperShelfActivity::class.java)
        val shelf = shelfController.get()
        val rv = shelf.findViewById<RecyclerView>(R.id.mAddUpperShelfRv)
        waitShows(shelf, "红富士苹果", "上海青", "砂糖橘", "立即上架")
        // Row 2 is goods 3; putting it on the shelf sets its status to "1" and no row still offers
        // the put-on label.
        row(rv, 2).findViewById<View>(R.id.item_aus_extension_btn).performClick()
        toast("上架成功")
        waitFor { !shown(shelf).contains("立即上架") }
        assertEquals("1", goodsRow("3")["status"].asString)

        val onSale = click(shelf, R.id.mAuUpperShelfIv, UpperShelfActivity::class.java).get()
        waitShows(onSale, "红富士苹果", "上海青", "砂糖橘")
        val list = onSale.findViewById<RecyclerView>(R.id.maUpperShelfRv)
        // All three taps land before any reply, so positions have not shifted: row 0 is tapped
        // twice, yet only goods 1 and 2 go off and goods 3 stays on sale.
        for (p in listOf(0, 1, 0)) row(list, p).findViewById<View>(R.id.item_us_extension_btn).performClick() // before any reply
        waitFor { shown(onSale).contains("砂糖橘") && list.adapter!!.itemCount == 1 }
        assertEquals(listOf("2", "2", "1"), listOf("1", "2", "3").map { goodsRow(it)["status"].asString })
        shelfController.pause().resume()
        // Resuming the shelf page reloads it, so row 0 again offers to go on the shelf.
        waitFor { (row(rv, 0).findViewById<TextView>(R.id.item_aus_extension_btn).text == "立即上架") }
    }

    @Test
    fun shelfPagesKeepTheirRowsAResumeStartsAtPageOneAndARefusalFlipsNothing() {
        login()
        // Adds twelve off-shelf goods, ids 5 to 16, to group 1 so that the list needs more than
        // one page.
        for (i in 5..16) backend.store().table("group_goods")
            .add(JsonParser.parseString("""{"id":"$i","group_id":"1","goods_id":"2","group_price":"8.00","stock":"9","status":"2"}"""))
        val controller = Robolectric.buildActivity(AddUpperShelfActivity::class.java).setup()
        val shelf = controller.get()
        val rv = shelf.findViewById<RecyclerView>(R.id.mAddUpperShelfRv)
        // Scrolling to the end loads pages until 15 rows show: 3 seeded rows plus the 12 added.
        waitFor { rv.scrollToPosition(rv.adapter!!.itemCount - 1); rv.adapter!!.itemCount == 15 }
        row(rv, 14).findViewById<View>(R.id.item_aus_extension_btn).performClick()
        toast("上架成功")
        // Row 14 is goods 16, so loaded pages keep their rows in order.
        assertEquals("1", goodsRow("16")["status"].asString)
        controller.pause().resume()
        // A resume reloads from page one, so row 0 is the first seeded goods again.
        waitFor { row(rv, 0).findViewById<TextView>(R.id.item_aus_name_tv).text == "红富士苹果" }

        // Resetting the toasts makes the null check below see only toasts shown after this point.
        ShadowToast.reset()
        // Moving goods 2 to group 2 makes the backend refuse the toggle on row 1.
        goodsRow("2").addProperty("group_id", "2")
        row(rv, 1).findViewById<View>(R.id.item_aus_extension_btn).performClick()
        retried(shelf, "商品不存在")
        assertNull(ShadowToast.getTextOfLatestToast())
        // The refusal leaves the local row's status at "1" and shows no toast.
        assertEquals("1", shelf.mList[1].status)
        shelf.findViewById<View>(R.id.retryBtn).performClick()
        // Retry reloads the list; goods 2 has left the group, so row 1 now holds another goods.
        waitFor { row(rv, 1).findViewById<TextView>(R.id.item_aus_name_tv).text == "砂糖橘" }
    }

    @Test
    fun appliesForCommander() {
        loginNoCommander()
        val controller = fromMy(ApplicationGroupActivity::class.java)
        val page = controller.get()
        // A 10-digit phone is refused before any code is sent, and submitting with empty fields is
        // refused as well.
        type(page, R.id.mAgPhoneEdt, "1380000000")
        page.findViewById<View>(R.id.mAgPhoneCodeTv).performClick()
        toast("请输入完整手机号")
        page.findViewById<View>(R.id.mApApplicationBtn).performClick()
        toast("请填写完整信息")

        type(page, R.id.mAgPhoneEdt, "13800000002")
        page.findViewById<View>(R.id.mAgPhoneCodeTv).performClick()
        // The backend has stored a code for the phone, and the submit label is on the page.
        waitFor { backend.store().find("commander_codes", "mobilephone", "13800000002") != null && shown(page).contains("提交申请") }
        // While the countdown runs, the code button's label ends with " 秒".
        assertTrue(page.findViewById<TextView>(R.id.mAgPhoneCodeTv).text.endsWith(" 秒"))
        type(page, R.id.mAgNameEdt, "王小二")
        // The code is read from the backend's commander_codes row, because the test has no SMS to
        // read it from.
        type(page, R.id.mAgPhoneCodeEdt, backend.store().find("commander_codes", "mobilephone", "13800000002")["code"].asString)
        type(page, R.id.mAgAddressEdt, "东湖路20号")
        type(page, R.id.mAgIdEdt, "1")
        page.findViewById<View>(R.id.mApApplicationBtn).performClick()
        toast("申请成功，等待审核")
        assertTrue(page.isFinishing)
        assertFalse(controller.destroy().get().mHandler.hasMessages(1)) // the countdown ends with the page
        val apply = backend.store().find("commander_applies", "client_id", "2")
        // The application is stored with the typed fields, upper_id and user_id "1", and state
        // "0".
        assertEquals(listOf("王小二", "13800000002", "东湖路20号", "1", "1", "0"),
            listOf("name", "mobilephone", "detail_address", "upper_id", "user_id", "state").map { apply[it].asString })
        // Applying creates no leaders row for client 2.
        assertNull(backend.store().find("leaders", "client_id", "2"))
    }

    @Test
    fun applicationRefusalsKeepTheFormAndTheCountdownEnds() {
        loginNoCommander()
        // For client 2 the centre shows the not-a-commander refusal.
        retried(fromMy(GroupDetailActivity::class.java).get(), "您还不是团长")
        val page = Robolectric.buildActivity(ApplicationGroupActivity::class.java).setup().get()
        type(page, R.id.mAgPhoneEdt, "1380000000x")
        page.findViewById<View>(R.id.mAgPhoneCodeTv).performClick()
        // A phone with a letter reaches the backend, which refuses it with a retry view.
        retried(page, "请输入正确的手机号")
        page.findViewById<View>(R.id.retryBtn).performClick()
        // Retry restores the form with the typed phone still in its field.
        waitShows(page, "1380000000x", "提交申请")
        // Advancing the main looper 61 seconds runs the countdown out, so the button shows its
        // first label again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("获取验证码", page.findViewById<TextView>(R.id.mAgPhoneCodeTv).text.toString())

        for (e in listOf(R.id.mAgNameEdt, R.id.mAgPhoneCodeEdt, R.id.mAgAddressEdt)) type(page, e, "1")
        type(page, R.id.mAgPhoneEdt, "13800000002")
        page.findViewById<View>(R.id.mAgPhoneCodeTv).performClick()
        waitFor { backend.store().find("commander_codes", "mobilephone", "13800000002") != null }
        type(page, R.id.mAgPhoneCodeEdt, "x")
        page.findViewById<View>(R.id.mApApplicationBtn).performClick()
        // A wrong code is refused and the page stays open with the form.
        retried(page, "验证码错误")
        assertFalse(page.isFinishing)
        val code = backend.store().find("commander_codes", "mobilephone", "13800000002")["code"].asString
        backend.store().table("commander_applies").add(JsonObject().apply { addProperty("id", "1"); addProperty("client_id", "2") })
        // With an application already stored for client 2, the backend refuses a second one, and
        // it still refuses after login() switches to the default user with the same phone and
        // code.
        assertEquals("您已申请过团长", post("/api_app/user/Apply_commander", "mobilephone" to "13800000002", "sms_code" to code)["errorMessage"].asString)
        login()
        assertEquals("您已申请过团长", post("/api_app/user/Apply_commander", "mobilephone" to "13800000002", "sms_code" to code)["errorMessage"].asString)
    }

    @Test
    fun retryReloadsTheCentreTheRecordsTheOnSaleListAndTheHistorysPickedRange() {
        login()
        val history = Robolectric.buildActivity(HistoricalPerformanceActivity::class.java).setup().get()
        waitShows(history, "45.00")
        // Dropping the session makes every page built after this point get the expired answer.
        backend.store().dropSession(UserInfo(app).session)
        val pages = listOf(GroupDetailActivity::class.java, WithdrawalsRecordActivity::class.java, UpperShelfActivity::class.java)
            .map { Robolectric.buildActivity(it).setup().get() as Activity } + history
        // The history page is asked directly for a picked range, so its failure is for that range.
        history.loadData("2024-03-05", "2024-03-10")
        pages.forEach { retried(it, expired) }
        login()
        pages.forEach { it.findViewById<View>(R.id.retryBtn).performClick() }
        waitShows(pages[0], "李团长(团长id：1)")
        waitShows(pages[1], "正在审核中")
        waitShows(pages[2], "红富士苹果")
        // The history page's retry repeats the picked range, not today, so it shows that range's
        // figures.
        waitShows(history, "27.40", "2.74")
    }
}
