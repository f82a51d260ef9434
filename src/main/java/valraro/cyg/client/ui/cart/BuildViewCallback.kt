/*
 * Fills the cart order page from five server JSON replies: address, delivery times, pay ways,
 * coupons and market info, by index 0 to 4. It sets defaults and wires click listeners. Mutable
 * Ref cells are shared with the listeners and PayAction, so later picks for time, pay way, coupon
 * and address are seen at order time. Order.resetCoupon and Order.resetAddress are called or
 * replaced here.
 */
package valraro.cyg.client.ui.cart

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R
import valraro.cyg.client.support.base.SafeJson

internal class BuildViewCallback(
    val order: Order,
    val timeSelect: TimeSelect,
    val isNeedSend: Ref.BooleanRef,
    val timeToSend: Ref.ObjectRef<String>,
    val timeToGetByMine: Ref.ObjectRef<String>,
    val chooseTime: TextView,
    val payWay: TextView,
    val coupon: TextView,
    val context: Context,
    val couponIndex: Ref.IntRef,
    val marketText: TextView,
    val marketPhone: TextView,
    val marketAddress: TextView,
    val addressText: TextView,
    val nameText: TextView,
    val phoneText: TextView,
    val noteTip: EditText,
    val couponID: Ref.ObjectRef<String>) : (Array<String>) -> Unit {

    override operator fun invoke(it: Array<String>) {
        // 派送时间
        val deliveryTime = SafeJson().load(it[1]).a("data")
        // Default label joins the first name of the first list with the first name of the second
        // list's first sublist; it stays until a time is picked.
        val zeroDeliveryTime = deliveryTime.get(0).get(0).string("name") + deliveryTime.get(1).get(0).get(0).string("name")
        val timeToShow = Ref.ObjectRef<String>()
        timeToShow.element = zeroDeliveryTime

        val showTimeSelect = {
            next: () -> Unit ->
            timeSelect.show(it[1], {

                // The pick goes to the delivery or the self-pickup field, chosen by isNeedSend at
                // pick time, not at build time.
                if (isNeedSend.element) {
                    timeToSend.element = it
                } else {
                    timeToGetByMine.element = it
                }

                // Updating timeToShow lets PayAction read the latest pick, since it holds the same
                // ref.
                timeToShow.element = it
                chooseTime.setText(it)
                // Runs the continuation the caller passed, once a time is chosen.
                next()
            } )

            Unit
        }
        chooseTime.setOnClickListener(ShowTimeSelectClick(showTimeSelect))

        // 支付方式
        val payWaySelect = Ref.IntRef()
        // Stays -1 unless the wallet default below or the pay way picker sets it.
        payWaySelect.element = -1
        val showPayWaySelect = PayWaySelectShow(order, it[2], payWaySelect, payWay)
        payWay.setOnClickListener(PayWayClick(showPayWaySelect))

        // 余额足够时默认选择钱包支付 (only when the wallet is offered; a missing balance is not enough)
        val payData = SafeJson().load(it[2]).o("data")
        // Example: pay_way_list has "2000", balance "50.00" and moneyPayValue 30 give selection 1;
        // balance "" parses to null and skips the default.
        if (payData.list("pay_way_list").any { w -> w.s("pay_way") == "2000" }
                && payData.s("balance").toFloatOrNull()?.let { b -> order.moneyPayValue <= b } == true) {
            payWaySelect.element = 1
            payWay.setText(order.getString(R.string.payByWallet))
        }

        // Coupon

        if (SafeJson().load(it[3]).a("data").getSize() == 0) {
            // An empty coupon list leaves the coupon row inert.
            coupon.setText(order.getString(R.string.none))
            coupon.setOnClickListener(NoopClickListener)
        } else {

            coupon.setText(order.getString(R.string.couponNum, SafeJson().load(it[3]).a("data").getSize().toString()))

            // The first coupon is applied by default at index 0.
            val useCouponItem = SafeJson().load(it[3]).a("data").get(0)
            order.resetCoupon.invoke(0,useCouponItem.s("coupon_record_id"), useCouponItem.s("coupon_name"), try {
                useCouponItem.s("real_reduce_amount").toFloat()
            } catch (e: Exception) {
                // A missing or non-numeric reduce amount counts as zero.
                0f
            })
            coupon.setOnClickListener(CouponClick(couponIndex, it, context))

        }

        // 营销信息
        val market = SafeJson().load(it[4]).o("data")
        marketText.setText(market.s("user_name"))
        marketPhone.setText(market.s("user_mobilephone"))
        marketAddress.setText(market.s("user_detail_address"))

        // Address
        val getAddress = SafeJson().load(it[0]).o("data")
        val useAddressId = Ref.ObjectRef<String>()
        // The server's dev_id is the default address id; a pending non-default address replaces it
        // below.
        useAddressId.element = getAddress.s("dev_id")

        addressText.setOnClickListener(AddressClick(useAddressId, context))

        if (order.addressWithoutDefault) {
            // The flag is cleared so the pending address is used for this build only.
            order.addressWithoutDefault = false
            useAddressId.element = order.addressNotDefault.addressID
            nameText.setText(order.addressNotDefault.addressName)
            phoneText.setText(order.addressNotDefault.addressPhone)
            addressText.setText(order.addressNotDefault.addressText)
        } else {
            // Three address parts are joined with no separator.
            val address = getAddress.s("accurate_address") + getAddress.s("accurate_name") + getAddress.s("buliding_no_address")
            addressText.setText(address)
            nameText.setText(getAddress.s("name"))
            phoneText.setText(getAddress.s("mobilephone"))
        }

        // Later address picks update these views and the shared id.
        order.resetAddress = AddressPicked(nameText, phoneText, addressText, useAddressId)

        // 下单
        val next = Ref.ObjectRef<() -> Unit>()
        // Starts as a no-op because PayAction needs the ref before the action exists. It then
        // points to the action, so a time pick can lead into payment.
        next.element = {}
        val toPayAction = PayAction(order, showTimeSelect, next, payWaySelect, showPayWaySelect, useAddressId, timeToShow,
                context, noteTip, couponID, isNeedSend, timeToSend, timeToGetByMine)
        next.element = toPayAction
        // The place button runs whatever next points to, which is PayAction by now.
        order.findViewById<View>(R.id.place).setOnClickListener(ToPayOrderClick(next))

    }
}
