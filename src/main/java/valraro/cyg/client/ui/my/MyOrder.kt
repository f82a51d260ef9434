/*
 * Shows the user's orders in six tabs and runs the payment of an order. initial() builds a
 * six-page pager through OrderPagerBinder. Each page calls build(), which sets up a load-more list
 * whose rows each hold a nested goods list. build() also stores that list's "update" callback in
 * toUpdate, so update() reloads every tab built so far. payOrder(payID, money) checks the order
 * with the server and then pays directly or hands off to PayPreRequest. The four-argument payOrder
 * posts the payment and passes the reply to PayResultHandler. onActivityResult reacts to results
 * from other screens by reloading the tabs, paying with a returned password or hiding the pay
 * loading view.
 */
package valraro.cyg.client.ui.my

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.AppInfo
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.EasyLoadMore
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.view.ViewPagerBuilder
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.ConfirmMore

class MyOrder : PageActivity() {
    // Reload callbacks of the six order tabs, replaced in build()
    private val toUpdate = arrayOf<()->Unit>({},{},{},{},{},{})
    /**
     * Called from onActivityResult with a non-empty "password" extra. It does nothing until
     * another part of the app assigns it.
     */
    var payWithWallet: (String)->Unit = {}

    /**
     * Tabs whose page has not been built still hold the empty lambda, so they are skipped.
     */
    fun update() = toUpdate.forEach { it() }

    override fun layout() = R.layout.my_order
    override fun initial(){
        // Defaults to -1 when the caller passed no "index" extra.
        val position = intent.getIntExtra("index",-1)
        // Posted so it runs after initial() returns. Sliding is enabled only when the page opens
        // on the first tab.
        Handler().post {
            slideEnable(position==0)
        }
        // Set up front, so the caller receives msg with clear=true and cartNum=0 however this page
        // closes.
        setResult(AppEvent().msg, Intent()
            .putExtra("clear",true)
            .putExtra("cartNum",0)
        )

        findViewById<View>(R.id.back).setOnClickListener {
            onBackPressed()
        }

        // The main view is padded at both the top and the bottom inset. The first child of each of
        // the two overlay panels is padded only at the bottom.
        addFitEvent { top, bottom ->
            findViewById<View>(R.id.main).setPadding(0, top, 0, bottom)
            findViewById<FrameLayout>(R.id.payWaySelect).getChildAt(0).setPadding(0, 0, 0, bottom)
            findViewById<FrameLayout>(R.id.timeSelect).getChildAt(0).setPadding(0, 0, 0, bottom)
        }

        val rg = findViewById<RadioGroup>(R.id.rg)
        // The six radio ids match the six pages and the six toUpdate slots. position is passed on
        // as the starting tab.
        ViewPagerBuilder().drawOn(findViewById<FrameLayout>(R.id.listBox)).onSize(6).build(
            OrderPagerBinder(this, rg, arrayOf(R.id.radio1,R.id.radio2,R.id.radio3,R.id.radio4,R.id.radio5,R.id.radio6), position)
        )
    }

    /**
     * index must be 0 to 5. Any other value makes the toUpdate write throw.
     */
    fun build(box: FrameLayout, index:Int, btn: View){
        val context: Context = this
        val activity: Activity = this
        // Fills an order's goods area. The row count is read from "order_goods" each time the size
        // is asked for.
        val buildItemList: (FrameLayout, SafeJson) -> Unit = { f, js ->
            ListBuilder().simple().drawOn(f).onLayout(R.layout.item15).onSize{ js.a("order_goods").size }.bindView {
                // The child views are looked up once per row and cached in the holder by key,
                // which bindData then reads.
                val v = this["root"] as View
                v.findViewById<View>(R.id.image).also { this["image"] = it }
                v.findViewById<View>(R.id.name).also { this["name"] = it }
                v.findViewById<View>(R.id.price).also { this["price"] = it }
                v.findViewById<View>(R.id.attr).also { this["attr"] = it }
                v.findViewById<View>(R.id.num).also { this["num"] = it }
                v.findViewById<View>(R.id.store).also { this["store"] = it }
            }.bindData {
                // this["index"] is the row's position within "order_goods".
                val item = js.a("order_goods").get(this["index"] as Int)
                GlideHelper().load(activity,item.s("goods_picture"),this["image"] as ImageView)
                (this["name"] as TextView).text = item.s("goods_name")
                (this["price"] as TextView).text = getString(R.string.price,item.s("goods_price"))
                (this["attr"] as TextView).text = item.s("goods_attr")
                // Parsing through Float accepts counts such as "2.00" and truncates them to "2".
                // Text that is not a number throws.
                val num = item.s("goods_count").toFloat().toInt().toString()
                (this["num"] as TextView).text = getString(R.string.multi, num)
                (this["store"] as TextView).text = item.s("store_name")
            }.build()
        }

        // Order rows use item16. OrderItemBinder fills each row and uses buildItemList for its
        // goods. OrderPageLoader is given this tab's index.
        val loadMore = EasyLoadMore().build(box, R.layout.item16, {
            val v = this["root"] as View
            v.findViewById<View>(R.id.time).also { this["time"] = it }
            v.findViewById<View>(R.id.state).also { this["state"] = it }
            v.findViewById<View>(R.id.list).also { this["list"] = it }
            v.findViewById<View>(R.id.num).also { this["num"] = it }
            v.findViewById<View>(R.id.price).also { this["price"] = it }
            v.findViewById<View>(R.id.buttonBar).also { this["btnBar"] = it }
            v.findViewById<View>(R.id.cancel).also { this["cancel"] = it }
            v.findViewById<View>(R.id.todo).also { this["todo"] = it }
            v.findViewById<View>(R.id.comment).also { this["commentBtn"] = it }
            v.findViewById<View>(R.id.tv_contact).also { this["tv_contact"] = it }
        }, OrderItemBinder(this, context, buildItemList), OrderListSelector, OrderPageLoader(context, index), DoubleClickBinder(btn))

        // Falls back to a no-op if the list exposes no "update" callback.
        toUpdate[index] = loadMore["update"] ?: {}
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A new AppEvent is created for each comparison. Only an update result reloads the tabs.
        if(requestCode == AppEvent().event && resultCode == AppEvent().update)
            update()
        val pw = data?.getStringExtra("password") ?: ""
        // A wallet payment needs both the msg result and a non-empty password.
        if(requestCode == AppEvent().event && resultCode == AppEvent().msg && pw != "")
            payWithWallet(pw)

        val cancelPay = data?.getBooleanExtra("payCancel", false) ?: false
        // A cancelled payment only hides the overlay and does not reload the tabs.
        if(requestCode == AppEvent().event && resultCode == AppEvent().msg && cancelPay)
            findViewById<View>(R.id.payLoading).visibility = View.GONE
    }

    /**
     * The loading overlay stays visible until one of the branches below hides it or the payment
     * flow ends.
     */
    fun payOrder(payID: String, money: Float) {
        val context: Context = this
        val loadingView = findViewById<View>(R.id.payLoading)
        loadingView.visibility = View.VISIBLE
        // Asks for a delivery time and a pay way, then pays; the time passed in is not used.
        val payChoiceList = { id: String, _: String -> PayPreRequest(this, context, loadingView, money, id)() }
        val doNext: ()->Unit = {
            if (money > 0) {
                // When payOption holds just this one entry, the choice screen is skipped. The
                // arrive limit is passed as text.
                if (AppInfo.payOption.size == 1 && AppInfo.payOption.contains("微信支付")) {
                    //只有微信支付，自动选微信
                    payOrder(
                        payID,
                        AppInfo.wechat_arrive_limit_time + "",
                        "微信支付"
                    ) { ok, msg ->
                        if (ok) getString(R.string.orderHasPayed).toast(context)
                        else msg.toast(context)
                        // The tabs reload whether the payment succeeded or not.
                        update()
                    }
                } else {
                    payChoiceList(payID, AppInfo.wechat_arrive_limit_time)
                }
            }else{
                getString(R.string.orderHasPayed).toast(context)
                loadingView.visibility = View.GONE
                update()
            }
        }
        // The confirm prompt is used only when the first check fails.
        val confirmMore = ConfirmMore(findViewById<FrameLayout>(R.id.confirm))

        // If the first check fails, the user is asked to confirm and the order is checked once
        // more. A second failure shows the server message and hides the overlay.
        EasyPost(context, "/api_app/order/check_repay_order")
            .add("pay_id", payID)
            .post { result, _ ->
                if (result) {
                    doNext()
                } else
                    confirmMore.show(getString(R.string.checkPayOrderFailTip)) {
                        EasyPost(context, "/api_app/order/check_repay_order")
                            .add("pay_id", payID)
                            .post { ok, msg ->
                                if (ok) {
                                    doNext()
                                } else {
                                    msg.toast(context)
                                    loadingView.visibility = View.GONE
                                }
                            }
                    }
            }
    }

    /**
     * Posts the payment. On a failed post, next gets false and the raw reply text as the message.
     * If the reply sets neither "pay_fail" nor "order_can_be_paid", next is never called.
     */
    fun payOrder(pay_id:String, arrive_time_limit: String, payWay:String, next:(Boolean, String)->Unit){
        val context: Context = this
        val doNext:(String)->Unit = { json ->
            val data = json.answerData()
            if(data.b("pay_fail")){
                next(false, getString(R.string.orderHasFail))
            }else if(data.b("order_can_be_paid")){
                if(data.b("balance_not_enough")){
                    next(false, getString(R.string.priceNotEnough))
                }else{
                    // Only this branch hands the reply to PayResultHandler, and update() runs
                    // right after it is invoked.
                    PayResultHandler(this, context, payWay, next, Handler())(json)
                    update()
                }
            }
        }
        EasyPost(context, "/api_app/order/payment")
            .add("user_id", UserInfo(context).market)
            .add("pay_id", pay_id)
            .add("from","app")
            .add("pay_way", payWay)
            .add("arrive_time_limit", arrive_time_limit)
            .post { result, json ->
                if(result){
                    doNext(json)
                }else
                    next(false, json)
            }
    }
}
