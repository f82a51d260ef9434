/*
 * Handles the place-order reply for the chosen pay way. It broadcasts a user-info update, then
 * either closes the page at once or runs a WeChat or Alipay payment first. Wallet codes "2000" and
 * "2003" set a result, open MyOrder and finish the page. For "2001" and "2002", it fetches the pay
 * arguments, then posts each step to the handler. It ends the same way on success, or shows the
 * page again on failure.
 */
package valraro.cyg.client.ui.cart

import android.content.Context
import android.content.Intent
import android.os.Handler
import valraro.cyg.client.pay.GetPayArgs
import valraro.cyg.client.pay.ToAliPay
import valraro.cyg.client.pay.ToWxPay
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.ui.my.MyOrder

internal class PayOrderCallback(
    private val order: Order,
    private val context: Context,
    private val payWay: String,
    private val handler: Handler) : (String) -> Unit {
    override fun invoke(it: String) {
        // The broadcast goes out first, for every pay way and any reply.
        val intent = Intent("ACTION_UPDATA_USER_INFO")
        context.sendBroadcast(intent)
        val placeOrder = SafeJson().load(it)

        // "2000" and "2003" finish at once with "payWallet". "2001" and "2002" first fetch payment
        // arguments from data.url and finish with "pay" only when paid; otherwise the page shows again
        // (the order stays unpaid). Other codes do nothing further.
        when (payWay) {
            "2000" -> {

                order.setResult(AppEvent().msg, Intent().putExtra("payWallet",true))
                Pages(context, MyOrder::class.java).open()
                order.finish()
            }
            "2001" -> {
                // The pay arguments come from the url under data in the order reply.
                GetPayArgs().getPayArgs(placeOrder.o("data").string("url"), {
                    payArgs ->
                    handler.post {
                        // WeChat gets the raw pay arguments string.
                        ToWxPay(context).pay(payArgs, { paid ->
                            handler.post {
                                // Posted to the handler, so the result is handled on the handler's
                                // thread.
                                if (paid) {

                                    order.setResult(AppEvent().msg, Intent().putExtra("pay",true))
                                    Pages(context, MyOrder::class.java).open()
                                    order.finish()
                                } else order.showContainer()
                            }
                        })
                    }
                })
            }
            "2002" -> {
                GetPayArgs().getPayArgs(placeOrder.o("data").string("url"), {

                    payArgs ->
                    handler.post {
                        // Alipay gets only the data field parsed from the pay arguments, unlike
                        // WeChat.
                        ToAliPay(order).pay(SafeJson().load(payArgs).s("data"), { paid ->
                            handler.post {
                                if (paid) {
                                    order.setResult(AppEvent().msg, Intent().putExtra("pay",true))
                                    Pages(context, MyOrder::class.java).open()
                                    order.finish()
                                } else order.showContainer()
                            }
                        })
                    }
                })
            }

            "2003" -> {

                // Ends the same way as "2000", with the payWallet extra.
                order.setResult(AppEvent().msg, Intent().putExtra("payWallet",true))
                Pages(context, MyOrder::class.java).open()
                order.finish()
            }
        }
    }
}
