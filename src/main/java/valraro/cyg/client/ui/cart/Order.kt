/*
 * Hosts the order-confirmation page. update passes the container to the replaceable build
 * function. buildView wires the delivery/pickup radios, coupon label and time selector into a
 * BuildViewCallback that fills the content. onActivityResult routes results from child screens
 * (coupon, wallet password, address) back into the page. Price and mode changes go through
 * function-typed fields that default to callback objects, and buildView rebinds resetCoupon to its
 * live view. payOrder reads the price fields and posts the submission.
 */
package valraro.cyg.client.ui.cart

import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import java.util.Locale
import kotlin.jvm.internal.Ref

import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost

class Order : WebActivity() {
    /**
     * BuildLoader reads this when it requests the order preview.
     */
    var cartIDs = ""
    /**
     * Set by onActivityResult when a non-default new address is returned; BuildLoader then stops
     * redirecting to ChgAddress.
     */
    var addressWithoutDefault = false

    var express = 0f
    /**
     * payOrder subtracts this from total_price only for takeWay "2".
     */
    var expressForTake = 0f
    var moneyPayValue = 0f
    var moneyPayWithoutCoupon = 0f
    /**
     * These fields are vars so their defaults can be replaced at runtime; callers go through the
     * field, never the default object directly.
     */
    var setMoneyPay:(f:Float) -> Unit = SetMoneyPayCallback
    var setMoneyPayWithSendWay:(send:Boolean) -> Unit = SetMoneyPayWithSendWayCallback
    var setExpress:(send:Boolean) -> Unit = SetExpressCallback
    var setMoneyCount:(send:Boolean) -> Unit = SetMoneyCountCallback
    var payWithWallet:(password:String) -> Unit = PayWithWalletCallback
    class AddressNotDefault(val addressID:String, val addressName:String, val addressPhone:String, val addressText:String)
    var addressNotDefault = AddressNotDefault("","", "","")

    fun layoutID() = R.layout.order

    fun contentID() = R.layout.order_content

    override fun fit(root: View) {
    }

    /**
     * onActivityResult also calls this, with a fresh detached FrameLayout, to rebuild after a new
     * address is saved.
     */
    override fun update(container: FrameLayout) {
        build(container)
    }

    var build: (FrameLayout) -> Unit = OrderBuild(this)

    /**
     * Replaced in buildView by a closure bound to the coupon TextView. Until then, the
     * ResetCouponCallback default handles coupon results.
     */
    var resetCoupon: (index:Int, select:String, name:String, deduct: Float) -> Unit = ResetCouponCallback
    /**
     * Called from onActivityResult whenever a returned Intent carries a non-empty addressID.
     */
    var resetAddress: (select:String, name:String, phone:String, text:String) -> Unit = ResetAddressCallback

    fun buildView(itemView: View): (Array<String>) -> Unit {
        /** 1. 按照自取或配送进行view-content的区域隔离 */
        val activity = this@Order
        val radio1 = itemView.findViewById<View>(R.id.radio1)
        val radio2 = itemView.findViewById<View>(R.id.radio2)
        val addressBox1 = itemView.findViewById<View>(R.id.addressBox1)
        val addressBox2 = itemView.findViewById<View>(R.id.addressBox2)
        val address = itemView.findViewById<TextView>(R.id.address)
        val userName = itemView.findViewById<TextView>(R.id.name)
        val phone = itemView.findViewById<TextView>(R.id.phone)
        val market = itemView.findViewById<TextView>(R.id.market)
        val marketPhone = itemView.findViewById<TextView>(R.id.marketPhone)
        val marketAddress = itemView.findViewById<TextView>(R.id.marketAddress)
        val howToGet = itemView.findViewById<TextView>(R.id.howToGet)
        val chooseTime = itemView.findViewById<TextView>(R.id.chooseTime)
        val payWay = itemView.findViewById<TextView>(R.id.payWay)
        val note = itemView.findViewById<EditText>(R.id.note)
        // Ref holders let the radio listeners, the resetCoupon closure and BuildViewCallback share
        // and mutate the same state. needSend starts true, so delivery is the initial mode.
        val needSend = Ref.BooleanRef().also{it.element = true}
        val timeToSend = Ref.ObjectRef<String>().also{it.element = ""}
        val timeToGetByMine = Ref.ObjectRef<String>().also{it.element = ""}
        // Delivery mode: shows the address box and restores the delivery time chosen earlier, or
        // the prompt if none was chosen. INVISIBLE keeps the hidden box's space in the layout.
        radio1.setOnClickListener {
            addressBox1.visibility = View.VISIBLE
            addressBox2.visibility = View.INVISIBLE
            howToGet.text = getString(R.string.whenToSend)
            chooseTime.text = if (timeToSend.element == "") getString(R.string.chooseTime) else timeToSend.element
            needSend.element = true
            // All three price setters receive the same mode flag, so express, payable amount and
            // total stay consistent.
            setExpress(true)
            setMoneyPayWithSendWay(true)
            setMoneyCount(true)
        }
        // Pickup mode mirrors radio1 but uses the separate pickup time, so switching modes never
        // loses either chosen time.
        radio2.setOnClickListener {
            addressBox1.visibility = View.INVISIBLE
            addressBox2.visibility = View.VISIBLE
            howToGet.text = getString(R.string.timeToGetGoods)
            chooseTime.text = if (timeToGetByMine.element == "") getString(R.string.chooseTime) else timeToGetByMine.element
            needSend.element = false
            setExpress(false)
            setMoneyPayWithSendWay(false)
            setMoneyCount(false)
        }
        /** 2. 优惠券 */
        val coupon = itemView.findViewById<TextView>(R.id.coupon)
        // -1 means no coupon selected; the closure below stores whatever index it receives.
        val couponIndex = Ref.IntRef().also{it.element = -1}
        val couponID = Ref.ObjectRef<String>().also{it.element = ""}
        resetCoupon = {index:Int, select:String, name:String, deduct: Float ->
            if (index >= 0) {
                coupon.text = name
            } else {
                coupon.text = getString(R.string.unSelect)
            }
            couponID.element = select
            couponIndex.element = index
            setMoneyPay(deduct)
        }
        // Looked up on the activity, not on itemView, because the selector frame belongs to the
        // outer layout.
        val timeSelect = TimeSelect(findViewById<FrameLayout>(R.id.timeSelect), this)
        return BuildViewCallback(this, timeSelect, needSend, timeToSend, timeToGetByMine,
                chooseTime, payWay, coupon, activity, couponIndex, market, marketPhone, marketAddress,
                address, userName, phone, note, couponID)
    }

    /**
     * The blocks run independently, so one Intent can trigger several of them; the shared
     * condition pairs requestCode with AppEvent().event and resultCode with AppEvent().msg.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        /** 1.用户选定///coupon */
        val index = data?.getIntExtra("index", -2)?:-2
        val select = data?.getStringExtra("select")?:""
        val name = data?.getStringExtra("name")?:""
        val deduct = data?.getFloatExtra("value", 0F)?:0F
        if (requestCode == AppEvent().event && resultCode == AppEvent().msg && index != -2) {
            resetCoupon(index, select, name, deduct)
        }
        /** 2. 支付密码 */
        val password = data?.getStringExtra("password")?:""
        if (requestCode == AppEvent().event && resultCode == AppEvent().msg && password != "") {
            payWithWallet(password)
        }
        /** 3.修改配送地址///Address */
        val addressID = data?.getStringExtra("addressID") ?: ""
        if (requestCode == AppEvent().event && resultCode == AppEvent().msg && addressID != "") {
            val addressName = data?.getStringExtra("name") ?: ""
            val addressPhone = data?.getStringExtra("phone") ?: ""
            val addressText = data?.getStringExtra("address") ?: ""
            resetAddress(addressID, addressName, addressPhone, addressText)
        }
        /** 4. 新地址///NewAddress */
        val isDefault = data?.getIntExtra("newAddress", -1) ?: -1
        // This runs without the request/result-code check and before update, so the flag is
        // already true when the rebuild starts.
        if (isDefault == 0 && addressID != "") {
            addressWithoutDefault = true
        }
        if (requestCode == AppEvent().event && resultCode == AppEvent().msg && isDefault != -1) {
            // 0 rebuilds the page in place and 1 closes this screen; any other value, apart from
            // -1, does nothing here.
            when(isDefault) {
                0 -> {
                    update(FrameLayout(this))
                }
                1 -> {
                    finish() //销毁自己
                }
            }
        }
        // Kept so the rebuilt page shows this address when BuildViewCallback sees
        // addressWithoutDefault. Until then all of its fields are empty strings.
        if (isDefault == 0 && addressID != "") {
            val addressName = data?.getStringExtra("name") ?: ""
            val addressPhone = data?.getStringExtra("phone") ?: ""
            val addressText = data?.getStringExtra("address") ?: ""
            addressNotDefault = AddressNotDefault(addressID, addressName, addressPhone, addressText)
        }
    }

    /**
     * total_price is the pre-coupon amount, minus the pickup express only when takeWay is "2". For
     * example, 25.5 - 3 sends "22.50". actual_price is the post-coupon amount, also formatted to
     * two decimals. Both take a decimal point whatever the device's locale.
     */
    fun payOrder(cartIDs: String, addressID:String, tip:String, time:String, coupon:String,
                 takeWay:String, payWay:String) {
        showLoading()
        val activity = this
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the UI thread.
        val handler = Handler()
        val done = PayOrderCallback(activity, activity, payWay, handler)
        val expressFor = if (takeWay == "2") expressForTake else 0f
        // The reply text goes to PayOrderCallback on success and to the retry view on failure; the
        // loading state from the start of payOrder stays until one of them changes it.
        EasyPost(activity, "/api_app/order/submit_goods_order")
            .add("user_id", UserInfo(activity).market)
            .add("cart_ids", cartIDs)
            .add("dev_id", addressID)
            .add("beizhu", tip)
            .add("arrive_time_limit", time)
            .add("coupon_record_id", coupon)
            .add("total_price", String.format(Locale.US, "%.2f", moneyPayWithoutCoupon - expressFor))
            .add("actual_price", String.format(Locale.US, "%.2f", moneyPayValue))
            .add("takout_type", takeWay)
            .add("from", "app")
            .add("pay_way", payWay)
            .post { ok, msg -> if (ok) done(msg) else showRetry(msg) }
    }
}
