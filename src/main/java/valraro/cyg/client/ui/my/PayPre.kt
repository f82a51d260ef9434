/*
 * Sends the delivery-time and pay-way-list requests in parallel and calls next once, after both
 * have answered. A shared counter guarded by a lock tracks how many have finished, and the last
 * one posts the combined result through a Handler.
 */
package valraro.cyg.client.ui.my

import android.content.Context
import android.os.Handler
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost

class PayPre() {

    internal val requestNum = 2

    //可能会使用handler的多线程一起使用
    fun request(context: Context, next: (Int, Array<String>) -> Unit) {
        // Slot 0 holds the delivery-time reply and slot 1 the pay-way reply.
        var times = 0
        val ok = Array(requestNum) { false }
        val msg = Array(requestNum) { "" }

        // The no-argument Handler binds to the calling thread's Looper, so next runs on that
        // thread.
        val handler = Handler()
        val lock = Any()

        val done = {
            synchronized(lock, {
                times++
                if (times == requestNum)
                    handler.post {
                        // Code 0 passes both messages, 1 means the first request failed, and 2
                        // means only the second failed; if both fail, code 1 is reported.
                        if (ok[0] && ok[1]) {
                            next(0, msg)
                        } else if (!ok[0])
                            next(1, arrayOf(msg[0]))
                        else if (!ok[1])
                            next(2, arrayOf(msg[1]))
                    }
            })
        }

        val market = UserInfo(context).market
        EasyPost(context, "/api_app/user/get_deliver_time")
                .add("user_id", market)
                .post { a, b ->
                    ok[0] = a;msg[0] = b;done()
                }
        EasyPost(context, "/api_app/order/get_pay_way_list")
                .add("user_id", market)
                .add("from", "app")
                .post { a, b ->
                    ok[1] = a;msg[1] = b;done()
                }
    }
}
