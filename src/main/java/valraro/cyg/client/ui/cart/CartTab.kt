/*
 * Inflates a cart tab's layout on its first show and lays a shade over a ShopCart list. The shade
 * has four child states: empty, retry, need-login and loading. The build lambda swaps itself for a
 * no-op on its first run and also assigns toUpdate. Each update shows loading, then either a login
 * prompt, a no-market prompt or a cart load. A matching activity result after payment re-runs
 * update, and window insets from the activity pad the header, shade and list.
 */
package valraro.cyg.client.ui.cart

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.ui.LoginActivity
import valraro.cyg.client.ui.RegisterActivity

/**
 * setGoodNum is handed to ShopCart unchanged, and toPage0 backs every button that leads back to
 * shopping.
 */
class CartTab(
    private val setGoodNum: (Int) -> Unit,
    private val toPage0: () -> Unit,
) {

    /**
     * Until the first show assigns the real work, update does nothing.
     */
    private var toUpdate: () -> Unit = {}

    /**
     * The box's context must be a MainActivity or the cast fails. The shade's child indices 0 to 3
     * follow the layout's order.
     */
    private var build: (box: FrameLayout) -> Unit = { box ->
        // The tab is inflated only on the first show
        build = {}
        val context = box.context
        val activity = context as MainActivity
        box.addView(View.inflate(context, layoutID(), null))

        val listBox = box.findViewById<FrameLayout>(R.id.listBox)
        val shadeParent = box.findViewById<LinearLayout>(R.id.shade)
        val shade = shadeParent.getChildAt(1) as FrameLayout
        val nothingView = shade.getChildAt(0)
        val retryView = shade.getChildAt(1)
        val needLoginView = shade.getChildAt(2)
        val loadingView = shade.getChildAt(3)
        val showContent = {
            listBox.visibility = View.VISIBLE
            shadeParent.visibility = View.GONE
        }
        val showNothing = {
            listBox.visibility = View.GONE
            shadeParent.visibility = View.VISIBLE
            nothingView.visibility = View.VISIBLE
            retryView.visibility = View.GONE
            needLoginView.visibility = View.GONE
            loadingView.visibility = View.GONE
        }
        val errorTip = box.findViewById<TextView>(R.id.errorTip)
        val retryBtn = box.findViewById<TextView>(R.id.retryBtn)
        val showRetry: (msg: String) -> Unit = {
            errorTip.text =
                if (it.isEmpty()) context.getString(R.string.error) else context.getString(
                    R.string.errorWith, it
                )
            retryBtn.text = context.getString(R.string.retry)
            retryBtn.setOnClickListener {
                // Retry goes through update, not straight to the cart, so the login and market
                // checks run again.
                update()
            }
            listBox.visibility = View.GONE
            shadeParent.visibility = View.VISIBLE
            nothingView.visibility = View.GONE
            retryView.visibility = View.VISIBLE
            needLoginView.visibility = View.GONE
            loadingView.visibility = View.GONE
        }
        val showNeedLogin = {
            listBox.visibility = View.GONE
            shadeParent.visibility = View.VISIBLE
            nothingView.visibility = View.GONE
            retryView.visibility = View.GONE
            needLoginView.visibility = View.VISIBLE
            loadingView.visibility = View.GONE
        }
        val showNoMarket = {
            errorTip.text = context.getString(R.string.noMarketSelect)
            retryBtn.text = context.getString(R.string.gotoShop)
            retryBtn.setOnClickListener {
                // The no-market state reuses retryView with other text and handler, and showRetry
                // sets both back, so the two states can alternate safely.
                toPage0()
            }
            listBox.visibility = View.GONE
            shadeParent.visibility = View.VISIBLE
            nothingView.visibility = View.GONE
            retryView.visibility = View.VISIBLE
            needLoginView.visibility = View.GONE
            loadingView.visibility = View.GONE
        }
        val showLoading = {
            listBox.visibility = View.GONE
            shadeParent.visibility = View.VISIBLE
            nothingView.visibility = View.GONE
            retryView.visibility = View.GONE
            needLoginView.visibility = View.GONE
            loadingView.visibility = View.VISIBLE
        }
        box.findViewById<View>(R.id.toLogin).setOnClickListener {
            Pages(context, LoginActivity::class.java).open()
        }
        box.findViewById<View>(R.id.toRegister).setOnClickListener {
            Pages(context, RegisterActivity::class.java).open()
        }
        box.findViewById<View>(R.id.toShopping).setOnClickListener {
            toPage0()
        }

        val dp54 = MyUtil().dp2px(context, 54f)
        activity.addFitEvent { top, bottom ->
            box.findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            // Bottom padding is the inset plus dp54. For example, an inset of 48 and a dp54 of 162
            // gives 210.
            shade.setPadding(0, 0, 0, dp54 + bottom)
            listBox.setPadding(0, 0, 0, bottom + dp54)
        }

        val confirm = box.rootView.findViewById<FrameLayout>(R.id.confirm)
        val cart = ShopCart(setGoodNum, confirm)
        cart.build(box.findViewById(R.id.listBox), showLoading, showRetry, showNothing, showContent) {
            toPage0()
        }

        activity.addResultEvent { requestCode, resultCode, data ->
            val payWallet = data?.getBooleanExtra("payWallet", false) ?: false
            // Null data or a missing extra counts as false.
            val pay = data?.getBooleanExtra("pay", false) ?: false
            // A reload needs both codes to match AppEvent and at least one payment flag set, so
            // other results are ignored.
            if (requestCode == AppEvent().event && resultCode == AppEvent().msg && (payWallet || pay)) {
                update()
            }
        }

        toUpdate = {
            showLoading()
            MyUtil().log("market -${UserInfo(context).market}-")
            val info = UserInfo(context)
            if (!info.login) {
                // Login is checked first, so a logged-out user gets the login prompt even when a
                // market is stored.
                showNeedLogin()
            } else if (info.market == "") {
                // An empty market value shows the prompt whose button leads to page 0.
                showNoMarket()
            } else {
                // ShopCart then drives the loading, retry, empty and content states through the
                // callbacks passed to build.
                cart.next()
            }
        }
        update()
    }

    internal fun layoutID() = R.layout.tab_shop

    fun show(box: FrameLayout) {
        // After the first call, build is a no-op, so repeated shows keep the same views and
        // listeners.
        build(box)
    }

    fun update() {
        // This also runs the empty default when show has not yet been called.
        toUpdate()
    }

}
