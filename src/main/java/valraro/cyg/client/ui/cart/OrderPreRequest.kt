/*
 * Fires five POST requests in parallel and gathers each one's success flag and response text into
 * a fixed slot. A lock-guarded counter detects the last completion, and the outcome is then posted
 * to the thread that called request. That thread needs a Looper, because the no-argument Handler()
 * binds to the current thread's Looper.
 */
package valraro.cyg.client.ui.cart

import android.content.Context
import android.os.Handler
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost

class OrderPreRequest {

    val requestNum = 5

    fun request(context: Context, cartIDs: String, next: (state: Int, errMsgs: Array<String>) -> Unit) {
        var hadRequest = 0
        // true为成功请求，false为请求失败
        val states = Array(requestNum, { false })
        val responses = Array(requestNum, { "" })
        val handler = Handler()

        // 所有请求都返回后，在 handler 所在线程回调结果
        val afterRequest = {
            synchronized(this) {
                hadRequest += 1
                // Only the completion that brings the count to requestNum posts a result, so next
                // runs once per call.
                if (hadRequest == requestNum) {
                    handler.post {
                        if (states[0] && states[1] && states[2] && states[3] && states[4]) {
                            // 全部成功
                            next(0, responses)
                        } else if (!states[0]) {
                            // State n means slot n-1 failed. Only the first failure in slot order
                            // is reported: if slots 1 and 3 fail, next gets (2, responses[1]).
                            next(1, arrayOf(responses[0]))
                        } else if (!states[1]) {
                            next(2, arrayOf(responses[1]))
                        } else if (!states[2]) {
                            next(3, arrayOf(responses[2]))
                        } else if (!states[3]) {
                            next(4, arrayOf(responses[3]))
                        } else if (!states[4]) {
                            next(5, arrayOf(responses[4]))
                        }
                    }
                }
            }
        }

        // 获取默认地址用于展示
        EasyPost(context, "/api_app/client/get_default_address").post { suc, msg ->
            states[0] = suc
            responses[0] = msg
            afterRequest()
        }

        // 获取配送时间
        val market = UserInfo(context).market
        // The market value is sent as user_id to four of the requests.
        EasyPost(context, "/api_app/user/get_deliver_time").add("user_id", market).post { suc, msg ->
            states[1] = suc
            responses[1] = msg
            afterRequest()
        }

        // 获取支付方式
        EasyPost(context, "/api_app/order/get_pay_way_list").add("user_id", market).add("from", "app").post { suc, msg ->
            states[2] = suc
            responses[2] = msg
            afterRequest()
        }

        // 获取优惠券
        EasyPost(context, "/api_app/order/check_usable_coupon").add("user_id", market).add("cart_ids", cartIDs).post { suc, msg ->
            states[3] = suc
            responses[3] = msg
            afterRequest()
        }

        // 获取购物清单
        EasyPost(context, "/api_app/order/get_order_takout_info").add("user_id", market).add("cart_ids", cartIDs).post { suc, msg ->
            states[4] = suc
            responses[4] = msg
            afterRequest()
        }
    }

}
