/*
 * Finishes a payment after the server answers payOrder. It broadcasts a user-info refresh, parses
 * the reply and branches on the pay-way code. Codes 2000 and 2003 report success at once. Codes
 * 2001 and 2002 fetch pay arguments from data.url and start the WeChat or Alipay SDK. Any other
 * code never calls next.
 */
package valraro.cyg.client.ui.my

import android.content.Context
import android.content.Intent
import android.os.Handler
import valraro.cyg.client.pay.GetPayArgs
import valraro.cyg.client.pay.ToAliPay
import valraro.cyg.client.pay.ToWxPay
import valraro.cyg.client.support.base.SafeJson

internal class PayResultHandler(
    private val order : MyOrder,
    private val context : Context,
    private val payWay : String,
    private val next : (Boolean, String) -> Unit,
    private val handler : Handler
) : (String) -> Unit {
    override fun invoke(result: String) {
        // Sent before branching, so it fires even when the later payment step fails.
        context.sendBroadcast(Intent("ACTION_UPDATA_USER_INFO"))
        val userResultJson = SafeJson().load(result)
        when (payWay) {
            "2000" -> {
                next(true, "")
            }
            "2001" -> {
                GetPayArgs().getPayArgs(
                    userResultJson.o("data").string("url")
                ) { payArgs ->
                    handler.post {
                        ToWxPay(context).pay(payArgs) { finish ->
                            handler.post {
                                next(finish, "")
                            }
                        }
                    }
                }
            }
            "2002" -> {
                GetPayArgs().getPayArgs(
                    userResultJson.o("data").string("url")
                ) { payArgs ->
                    handler.post {
                        // Alipay receives only the "data" string from the fetched arguments JSON,
                        // not the whole reply.
                        ToAliPay(order).pay(SafeJson().load(
                            payArgs
                        ).s("data")) { finish ->
                            handler.post {
                                next(finish, "")
                            }
                        }
                    }
                }
            }
            "2003" -> {
                next(true, "")
            }
        }
    }
}
