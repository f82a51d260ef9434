/*
 * Runs the shopping cart screen, switching one shade panel between loading, empty, retry and
 * need-login states around the list that ShopCart fills. initial() builds the state lambdas and
 * hands them to ShopCart.build. It then sets update, which asks the cart for its next load or
 * shows the login prompt when UserInfo reports no login. Results returned to the caller carry a
 * clear flag and, once a count is known, cartNum. A matching result from a page opened from here
 * makes this page close with a count of zero.
 */
package valraro.cyg.client.ui.cart

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.ui.LoginActivity
import valraro.cyg.client.ui.RegisterActivity

class CartPage : PageActivity() {

    override fun layout(): Int {
        return R.layout.cartpage
    }

    override fun initial() {
        val context = this

        findViewById<View>(R.id.back).setOnClickListener {
            onBackPressed()
        }

        addFitEvent { t, b ->
            findViewById<View>(R.id.main).setPadding(0, t, 0, b)
        }

        // Replaced with the real refresh once the cart is built; the retry button calls it
        var update = {}

        val listBox = findViewById<FrameLayout>(R.id.listBox)

        val shade = findViewById<LinearLayout>(R.id.shade)
        // The shade's second child holds four overlaid state views in a fixed order: empty, retry,
        // need-login, loading. Reordering them in the layout breaks these index lookups.
        val shadeContent = shade.getChildAt(1) as FrameLayout
        val nothingView = shadeContent.getChildAt(0)
        val retryView = shadeContent.getChildAt(1)
        val needLoginView = shadeContent.getChildAt(2)
        val loadingView = shadeContent.getChildAt(3)

        val confirm = findViewById<FrameLayout>(R.id.confirm)

        val showContent = {
            listBox.visibility = View.VISIBLE
            shade.visibility = View.GONE
        }
        // Each state lambda sets all four views, so only one state shows whatever the previous
        // state was; showContent hides the whole shade instead.
        val showNothing = {
            listBox.visibility = View.GONE
            shade.visibility = View.VISIBLE
            nothingView.visibility = View.VISIBLE
            retryView.visibility = View.GONE
            needLoginView.visibility = View.GONE
            loadingView.visibility = View.GONE
        }
        val showLoading = {
            listBox.visibility = View.GONE
            shade.visibility = View.VISIBLE
            nothingView.visibility = View.GONE
            retryView.visibility = View.GONE
            needLoginView.visibility = View.GONE
            loadingView.visibility = View.VISIBLE
        }
        val showNeedLogin = {
            listBox.visibility = View.GONE
            shade.visibility = View.VISIBLE
            nothingView.visibility = View.GONE
            retryView.visibility = View.GONE
            needLoginView.visibility = View.VISIBLE
            loadingView.visibility = View.GONE
        }

        val errorTip = findViewById<TextView>(R.id.errorTip)

        findViewById<View>(R.id.retryBtn).setOnClickListener {
            // The click reads update when it fires, so it only reloads after update is reassigned
            // further down.
            update()
        }
        // An empty message falls back to the generic error text; any other message is inserted
        // into the errorWith format.
        val showRetry = { msg: String ->
            errorTip.text = if (msg.isEmpty()) {
                context.getString(R.string.error)
            } else {
                context.getString(R.string.errorWith, msg)
            }
            listBox.visibility = View.GONE
            shade.visibility = View.VISIBLE
            nothingView.visibility = View.GONE
            retryView.visibility = View.VISIBLE
            needLoginView.visibility = View.GONE
            loadingView.visibility = View.GONE
        }

        findViewById<View>(R.id.toLogin).setOnClickListener {
            Pages(context, LoginActivity::class.java).open()
        }
        findViewById<View>(R.id.toRegister).setOnClickListener {
            Pages(context, RegisterActivity::class.java).open()
        }
        findViewById<View>(R.id.toShopping).setOnClickListener {
            onBackPressed()
        }
        val homeBtn = findViewById<View>(R.id.home)
        // Before a load succeeds (logged out, an error) home passes on no count.
        homeBtn.setOnClickListener {
            setResult(AppEvent().msg, Intent().putExtra("clear", true))
            onBackPressed()
        }

        // ShopCart reports a count here. The count becomes the result at once, and home is
        // re-bound so pressing it later also returns it with clear set. For example, a count of 3
        // makes home send clear=true and cartNum=3.
        val onCartNum = { cartNum: Int ->
            setResult(AppEvent().msg, Intent().putExtra("cartNum", cartNum))

            homeBtn.setOnClickListener {
                setResult(AppEvent().msg, Intent().putExtra("clear", true).putExtra("cartNum", cartNum))

                onBackPressed()
            }
            Unit
        }

        val cart = ShopCart(onCartNum, confirm)

        // A failure while building is only logged; update is still assigned and run afterwards.
        try {
            // When ShopCart calls the trailing lambda, this page returns the clearPage result and
            // closes.
            cart.build(listBox, showLoading, showRetry, showNothing, showContent) {
                setResult(AppEvent().clearPage)
                onBackPressed()
            }
        }catch (e:Exception){
            MyUtil().log("购物车异常 "+e.message)
        }

        update = {
            showLoading()
            if (UserInfo(context).login) {
                cart.next()
            }else{
                showNeedLogin()
            }
        }
        // The first load starts as soon as the page is created.
        update()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the event request code paired with the msg result triggers this. Clear is then
        // forwarded with cartNum 0, replacing any count set earlier.
        if (requestCode == AppEvent().event && resultCode == AppEvent().msg) {
            setResult(resultCode, Intent().putExtra("clear", true).putExtra("cartNum", 0))
            onBackPressed()
        }
    }

}
