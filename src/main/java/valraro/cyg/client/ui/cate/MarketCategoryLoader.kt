/*
 * Loads categories for the current market. It reads the market from UserInfo into the shared
 * reference and shows loading. An empty market then shows the no-market state; otherwise the
 * market goes to the all-category endpoint, a successful response is parsed and passed to
 * CateTab.handle, and a failure's text goes to showRetry.
 */
package valraro.cyg.client.ui.cate

import android.content.Context

import kotlin.jvm.internal.Ref

import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost

internal class MarketCategoryLoader(
    private val tab: CateTab,
    private val market: Ref.ObjectRef<String>,
    private val c: Context,
) : () -> Unit {
    override fun invoke() {
        market.element = UserInfo(c).getMarket()
        tab.showLoading()
        if (market.element == "") {
            tab.showNoMarket()
        } else {
            EasyPost(c, "/api_app/goods_admin/get_all_category")
                .add("user_id", market.element)
                .post { success, result ->
                    if (success) {
                        tab.handle(SafeJson().load(result))
                    } else {
                        tab.showRetry(result)
                    }
                }
        }
    }
}
