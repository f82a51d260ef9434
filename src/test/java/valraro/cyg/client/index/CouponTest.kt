/*
 * These tests check the coupon dialog that the home shows on start: takeOffered waits for it,
 * checks that it lists the market-wide coupon and leaves out the other one, then taps take. Logged
 * in, this closes the dialog and records the coupon; with only a market set, a login-expired toast
 * comes back and no record is stored.
 */
package valraro.cyg.client.index

import android.app.Dialog
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import valraro.cyg.client.R
import valraro.cyg.client.support.base.UserInfo

@RunWith(RobolectricTestRunner::class)
class CouponTest : HomeBase() {
    /** Waits for the coupon dialog of the home and takes its coupons. */
    private fun takeOffered(): Dialog {
        start()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        shown(dialog.window!!.decorView, "全场满50减5")
        assertFalse(texts(dialog.window!!.decorView).contains("鲜果铺满30减3"))
        dialog.findViewById<View>(R.id.bt_get_coupon).performClick()
        return dialog
    }

    @Test
    fun theMarketsCouponsAreOfferedAndTaken() {
        login()
        val dialog = takeOffered()
        waitFor { ShadowToast.getTextOfLatestToast() == "领取成功" }
        assertFalse(dialog.isShowing)
        // Only coupon 1 is recorded, the one the dialog offered.
        assertEquals(listOf("1"), rows("coupon_records").map { it["coupon_id"].asString })
    }

    @Test
    fun takingThemLoggedOutIsRefused() {
        // Only a market is chosen and no one is logged in.
        UserInfo(RuntimeEnvironment.getApplication()).market = "1"
        takeOffered()
        waitFor { ShadowToast.getTextOfLatestToast() == "登陆过期,请重新登录" }
        // The refused take adds no row.
        assertTrue(backend.store().table("coupon_records").isEmpty)
    }
}
