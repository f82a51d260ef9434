/*
 * Opens CouponSelect with the fourth entry of the items array as "data" and the current coupon
 * index as "index", both read when the click happens.
 */
package valraro.cyg.client.ui.cart

import android.content.Context
import android.view.View
import kotlin.jvm.internal.Ref
import valraro.cyg.client.support.activity.Pages

internal class CouponClick(
        private val couponIndex: Ref.IntRef,
        private val items: Array<String>,
        private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        Pages(context, CouponSelect::class.java).with("data", items[3]).with("index", couponIndex.element).open()
    }
}
