/*
 * Compares the market held in the shared reference with UserInfo's current one and calls the tab's
 * update only when they differ.
 */
package valraro.cyg.client.ui.cate

import android.content.Context
import android.widget.FrameLayout

import kotlin.jvm.internal.Ref

import valraro.cyg.client.support.base.UserInfo

internal class MarketChangeChecker(
    private val tab: CateTab,
    private val market: Ref.ObjectRef<String>,
    private val c: Context,
) : (FrameLayout) -> Unit {
    override fun invoke(frame: FrameLayout) {
        if (market.element != UserInfo(c).getMarket()) tab.update()
    }
}
