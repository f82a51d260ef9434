/*
 * Performs the category tab's one-time setup on its root view: it inflates the layout, wires the
 * buttons and installs functions on the tab that switch between the loading, error, no-market and
 * content panels. It starts by swapping the tab's build action for EmptyBuildAction and ends by
 * installing MarketChangeChecker, so later builds take that path instead of repeating setup. The
 * market ID lives in one shared reference read by the search click, the category loader and the
 * change checker. Setup finishes by initializing the category view and requesting an update.
 */
package valraro.cyg.client.ui.cate

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.UserInfo

internal class CateTabFirstBuild(private val _tab: CateTab) : (FrameLayout) -> Unit {
    override fun invoke(root: FrameLayout) {
        // Replaced first, so a build call made while setup runs does nothing.
        _tab.build = EmptyBuildAction
        val ctx = root.context!!
        // The context must be a MainActivity, or this cast throws.
        val mainAT = root.context as MainActivity
        val util = MyUtil()
        val dp54 = util.dp2px(ctx, 54F)
        mainAT.addFitEvent(BoxPaddingSetter(root, dp54))
        val viewDesc = View.inflate(ctx, _tab.layoutID(), null)
        root.addView(viewDesc)
        // shared with the later callbacks, which may replace the market
        val marketID = Ref.ObjectRef<String>()
        marketID.element = UserInfo(ctx).market
        root.findViewById<View>(R.id.searchBtn)
            .setOnClickListener(NoMarketSearchClick(marketID, ctx))
        val loading = root.findViewById<View>(R.id.loading)
        val error = root.findViewById<View>(R.id.error)
        val nomarket = root.findViewById<View>(R.id.nomarket)
        val cateBox = root.findViewById<View>(R.id.cateBox)
        // Each of the four panel setters shows exactly one panel; INVISIBLE keeps the hidden
        // panels' layout space.
        _tab.showLoading = {
            loading.visibility = View.VISIBLE
            error.visibility = View.INVISIBLE
            nomarket.visibility = View.INVISIBLE
            cateBox.visibility = View.INVISIBLE
        }
        val errortip = root.findViewById<TextView>(R.id.errortip)
        root.findViewById<View>(R.id.retry)
            .setOnClickListener { _: View -> _tab.update() }
        _tab.showRetry = { msg ->
            val msg2 = if (msg == "") ctx.getString(R.string.unknow) else msg
            errortip.text = ctx.getString(R.string.somethingWrongWith, msg2)
            loading.visibility = View.INVISIBLE
            error.visibility = View.VISIBLE
            nomarket.visibility = View.INVISIBLE
            cateBox.visibility = View.INVISIBLE
        }
        root.findViewById<View>(R.id.toSelectMarket)
            .setOnClickListener { _tab.mainEvent.toPage0() }
        _tab.showNoMarket = {
            loading.visibility = View.INVISIBLE
            error.visibility = View.INVISIBLE
            nomarket.visibility = View.VISIBLE
            cateBox.visibility = View.INVISIBLE
        }
        _tab.showContent = {
            loading.visibility = View.INVISIBLE
            error.visibility = View.INVISIBLE
            nomarket.visibility = View.INVISIBLE
            cateBox.visibility = View.VISIBLE
        }
        // The loaders are installed before update() below, so the first update can use them.
        _tab.requestCate3Pre = CategoryGoodsLoader(ctx)

        _tab.toUpdate = MarketCategoryLoader(_tab, marketID, ctx)
        _tab.build = MarketChangeChecker(_tab, marketID, ctx)

        // The category view is initialized before the first update fills it.
        _tab.initCateView(root)
        _tab.update()
    }
}
