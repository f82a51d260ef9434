/*
 * Shows one order's details, with status, delivery or pickup info, goods and price breakdown. The
 * build closure does the one-time setup on its first call: it inflates the page, makes a one-row
 * list whose row binds the order fields, then replaces itself with a closure that posts the pay id
 * and hands the response to the binder. update forwards to build, so the first update both builds
 * the views and sends the first request, and later calls only refetch. Scrolling the list fades
 * the second header in.
 */
package valraro.cyg.client.ui.my

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.web.EasyPost

class OrderDetail : WebActivity() {

    fun layoutID(): Int = R.layout.order_detail2

    override fun fit(root: View) {
        //no fit
    }

    /**
     * Setup runs once. build is emptied first, so an update during setup does nothing. At the end
     * the fetch closure is installed and update is called, which sends the first request.
     */
    var build: (FrameLayout) -> Unit = {
        val payId = intent.getStringExtra("id") ?: ""
        this.build = {}
        val content = it
        val context: Context = this
        content.addView(View.inflate(context, layoutID(), null))
        val head2 = findViewById<View>(R.id.head2)
        this.addFitEvent { t, b ->
            findViewById<View>(R.id.head1).setPadding(0, t, 0, 0)
            // The top system inset pads both headers, and the bottom inset pads the footer.
            head2.setPadding(0, t, 0, 0)
            findViewById<View>(R.id.foot).setPadding(0, 0, 0, b)
        }
        // response kept until the page views exist
        var data = ""
        var bindData: (String) -> Unit = { data = it }
        ListBuilder().single().drawOn(findViewById(R.id.listBox)).onLayout(R.layout.order_detail).bind {
            // The row view is a FrameLayout, and its second child is padded below.
            val detail = it as FrameLayout
            //fit
            val dp48 = MyUtil().dp2px(context, 48f)
            // The detail's second child sits below the top inset plus the 48dp header.
            this.addFitEvent { t, b ->
                detail.getChildAt(1).setPadding(0, t + dp48, 0, b)
            }
            //views
            val tvState = detail.findViewById<TextView>(R.id.state)
            val tvTip = detail.findViewById<TextView>(R.id.tip)
            val tvId = detail.findViewById<TextView>(R.id.orderID)
            val tvTime = detail.findViewById<TextView>(R.id.orderTime)
            val tvSendTime = detail.findViewById<TextView>(R.id.sendTime)
            val tvSendTag = detail.findViewById<TextView>(R.id.howToGet)
            val tvName = detail.findViewById<TextView>(R.id.name)
            val tvPhone = detail.findViewById<TextView>(R.id.phone)
            val tvAddress = detail.findViewById<TextView>(R.id.address)
            val itemList = detail.findViewById<FrameLayout>(R.id.itemList)
            val tvCoupon = detail.findViewById<TextView>(R.id.coupon)
            val tvExpress = detail.findViewById<TextView>(R.id.express)
            val tvNote = detail.findViewById<TextView>(R.id.orderNote)
            val tvDscTip = detail.findViewById<TextView>(R.id.dscTip)
            val tvAmount = detail.findViewById<TextView>(R.id.payReal)
            //binder
            bindData = binder@ { json ->
                val data = SafeJson().load(json).o("data")
                val order = data.o("order")
                //one
                val stateText = order.s("state_text")
                tvState.text = stateText
                // The tip text is set for every state except "402". For "402", the layout's own
                // text stays.
                if (order.s("state") != "402") tvTip.text = this.getString(R.string.orderNeedSendTip)
                tvId.text = this.getString(R.string.orderID, order.s("no"))
                tvTime.text = this.getString(R.string.orderTime, order.s("create_time"))
                tvSendTime.text = this.getString(R.string.sendTime, order.s("arrive_time_limit"))
                //two
                if (order.s("takout_type") == "1") {
                    // When takout_type is "1" the order is delivered, so name, phone and address
                    // are filled. Otherwise it is pickup: only the name view is used, and it shows
                    // the store location.
                    tvSendTag.text = this.getString(R.string.howToGet, this.getString(R.string.getItBySend))
                    tvName.text = this.getString(R.string.nameOfReceive, order.s("receiver_name"))
                    tvPhone.text = order.s("receiver_phone")
                    tvAddress.text = this.getString(R.string.addressOfReceive, order.s("receiver_address"))
                } else {
                    tvSendTag.text = this.getString(R.string.howToGet, this.getString(R.string.getItBySelf))
                    tvName.text = this.getString(R.string.storeLocation, order.s("user_detail_address"))
                }
                //goods
                val orderList = data.a("order_goods")
                // The old goods rows are cleared so a refetch does not add a second copy.
                itemList.removeAllViews()
                ListBuilder().simple().drawOn(itemList).onLayout(R.layout.item15).onSize {
                    orderList.size
                }.bindView {
                    // bindView stores each row's child views in the holder map under fixed keys.
                    // bindData reads them back, along with the row index.
                    val root = this["root"] as View
                    this["image"] = root.findViewById<View>(R.id.image)
                    this["name"] = root.findViewById<View>(R.id.name)
                    this["price"] = root.findViewById<View>(R.id.price)
                    this["attr"] = root.findViewById<View>(R.id.attr)
                    this["num"] = root.findViewById<View>(R.id.num)
                    this["store"] = root.findViewById<View>(R.id.store)
                }.bindData {
                    val item = orderList[this["index"] as Int]
                    val helper = GlideHelper()
                    helper.load(this@OrderDetail, item.s("goods_picture"), this["image"] as ImageView)
                    (this["name"] as TextView).text = item.s("goods_name")
                    (this["price"] as TextView).text = getString(R.string.price, item.s("goods_price"))
                    (this["attr"] as TextView).text = item.s("goods_attr")
                    (this["num"] as TextView).text = getString(R.string.multi, item.s("goods_count"))
                    (this["store"] as TextView).text = item.s("store_name")
                }.build()
                //price
                val note = order.s("beizhu")
                // Only the first coupon's name is shown, and only when it is not empty. Otherwise
                // the layout text stays, and the same goes for extra_price.
                val coupon = data.a("coupon_list")[0].s("name")
                if (coupon.isNotEmpty()) tvCoupon.text = coupon
                val tag = order.s("extra_price")
                if (tag.isNotEmpty()) tvExpress.text = tag
                var dsc = 0.0f
                try {
                    // Discount is amount minus actual_amount. For example, 30.00 and 25.50 give
                    // 4.50, shown with two decimals. If either value fails to parse, dsc stays 0
                    // and no tip is set.
                    dsc = order.s("amount").toFloat() - order.s("actual_amount").toFloat()
                } catch (_: Exception) {}
                if (dsc > 0) tvDscTip.text = this.getString(R.string.dscTip2, String.format("%.2f", dsc))
                tvNote.text = if (note == "") this.getString(R.string.none) else note
                tvAmount.text = order.s("actual_amount")
                // The content is shown only after all fields are bound.
                this.showContainer()
            }
            // If the response came before the row was bound, it is bound now.
            if (data.isNotEmpty()) bindData(data)
        }.build().recyclerView().addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // mY holds the total vertical scroll so far.
            var mY = 0
            val dp64 = MyUtil().dp2px(context, 64f)
            override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
                val ny = mY + dy
                mY += dy
                // Alpha grows linearly over the first 64dp of scroll. For example, if dp64 is
                // 192px, a scroll of 96px gives alpha 0.5. From 192px on, alpha stays at 1.
                if (ny < dp64) head2.alpha = ny.toFloat() / dp64
                else head2.alpha = 1f
            }
        })
        this.build = {
            this.showLoading()
            EasyPost(context, "/api_app/order/get_order_detail").add("pay_id", payId)
                .add("user_id", UserInfo(context).market).post { ok, s ->
                if (ok) bindData(s) else this.showRetry(s)
            }
        }
        this.update(content)
    }

    /**
     * The first call runs setup, and every later call refetches the order.
     */
    override fun update(container: FrameLayout) {
        this.build(container)
    }

}
