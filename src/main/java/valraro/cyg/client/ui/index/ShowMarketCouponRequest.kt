/*
 * Asks the server for the coupons available to a user and, if there are any, shows them in a
 * custom dialog. The response's data.coupon_list feeds both the dialog's row count and each row's
 * contents. The dialog's button runs the injected takeCoupon action and then closes the dialog. A
 * failed request or an empty list produces no dialog and no message.
 */
package valraro.cyg.client.ui.index

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import valraro.cyg.client.R
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.web.EasyPost

internal class ShowMarketCouponRequest (
    	private val market : ShowMarket,
        private val userId : String ,
        private val box : FrameLayout ,
        private val takeCoupon : ()->Unit ) : ()->Unit {
    override fun invoke() {
        // The whole flow runs inside the post callback, so nothing is shown until the response
        // arrives.
        EasyPost(market.context , "/api_app/client/get_coupon")
                .add("user_id",userId).post { state: Boolean, content: String ->
                        if(state){
                            val coupons = SafeJson().load(content).o("data").o("coupon_list");
                            // With zero coupons the user sees nothing at all, the same as when the
                            // request fails.
                            if(coupons.getSize() > 0){
                                // The dialog is shown from the builder first because an
                                // AlertDialog installs its own layout when it is created, and the
                                // setContentView below must come after that to replace it.
                                val dialog = AlertDialog.Builder(box.getContext(),R.style.CustomDialogStyle).show();
                                // Inflated with no parent, so the layout parameters on the
                                // layout's root element are not applied.
                                val contentView = LayoutInflater.from(box.getContext()).inflate(R.layout.dialog_get_coupon,null,false);
                                dialog.setContentView(contentView);
                                dialog.show();
                                // The dialog is dismissed right after takeCoupon is invoked,
                                // without waiting for its outcome.
                                contentView.findViewById<TextView>(R.id.bt_get_coupon).setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        takeCoupon();
                                        dialog.dismiss();
                                    }
                                });
                                // The row count comes from onSize and matches the coupon list.
                                // Each row is set up in two steps: bindView caches child views in
                                // the row's map, and bindData fills them by index.
                                ListBuilder().simple()
                                        .drawOn(contentView.findViewById<FrameLayout>(R.id.fl_content))
                                        .onLayout(R.layout.item_get_coupon)
                                        .onSize({coupons.getSize()})
                                        .bindView({ val map = this
                                            // The map arrives holding the inflated row under
                                            // "root", and the keys stored below are the ones
                                            // bindData reads back.
                                            val view = map.get("root") as View;
                                            map.put("iv_image",view.findViewById<View>(R.id.iv_image));
                                            map.put("tv_name",view.findViewById<View>(R.id.tv_name));
                                            map.put("tv_coupon_end_time",view.findViewById<View>(R.id.tv_coupon_end_time));
                                            map.put("tv_coupon_type_name",view.findViewById<View>(R.id.tv_coupon_type_name));
                                            map.put("tv_reduce_amount",view.findViewById<View>(R.id.tv_reduce_amount));
                                        })
                                        .bindData({ val values = this
                                            // The row index selects the coupon at the same
                                            // position in coupon_list, so row 0 shows the first
                                            // coupon.
                                            val index = values.get("index") as Int;
                                            val coupon = coupons.get(index);
                                            (values.get("tv_name") as TextView).setText(coupon.s("name"));
                                            (values.get("tv_coupon_end_time") as TextView).setText("有效期："+coupon.s("coupon_start_date")+"--"+coupon.s("coupon_end_date"));
                                            (values.get("tv_coupon_type_name") as TextView).setText(coupon.s("coupon_type_name"));
                                            (values.get("tv_reduce_amount") as TextView).setText(coupon.s("reduce_amount"));
                                            // market.context must be an Activity here, or the cast
                                            // throws. The row image is loaded from the coupon's
                                            // target_url field.
                                            GlideHelper().load(market.context as Activity,coupon.s("target_url"),values.get("iv_image") as ImageView);
                                        })
                                        .build();
                            }
                        }
                }
    }
}
