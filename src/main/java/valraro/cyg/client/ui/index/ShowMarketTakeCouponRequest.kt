/*
 * Asks the server to give the user's coupons to them and toasts the result. On success it shows a
 * fixed confirmation. On failure it shows the server's message.
 */
package valraro.cyg.client.ui.index

import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.web.EasyPost

internal class ShowMarketTakeCouponRequest(
        private val market : ShowMarket,
        private val userId : String
) : ()->Unit{
    override fun invoke() {
        EasyPost(market.context , "/api_app/client/take_coupon")
                .add("user_id",userId).post { state: Boolean, content: String ->
                    if (state) {
                        MyUtil().toast(market.context, "领取成功")
                    } else {
                        // An empty error body is replaced by a fixed fallback message, so the
                        // toast is never blank.
                        MyUtil().toast(market.context, if (content.isEmpty()) "出错了" else content);
                    }
                }
    }
}
