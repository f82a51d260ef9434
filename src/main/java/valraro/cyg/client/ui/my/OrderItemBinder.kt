/*
 * Fills one order row from the object at map["index"] in data, using views that map holds by key.
 * Each server flag counts as set only when it equals "1". Those flags decide which of the contact,
 * cancel, pay-or-rebuy and comment controls show, and each visible control gets a click handler.
 * Cancel and rebuy go through a ConfirmMore panel, pay hands off to the order screen, and comment
 * and the row itself open other pages. The goods area is rebuilt on each bind by the buildItemList
 * callback that the caller supplies.
 */
package valraro.cyg.client.ui.my

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.widget.FrameLayout
import android.widget.TextView

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.ConfirmMore
import valraro.cyg.client.ui.cart.CartPage

internal class OrderItemBinder(
    val order: MyOrder,
    val context: Context,
    private val buildItemList: (FrameLayout, SafeJson) -> Unit
) : (ArrayList<SafeJson>, HashMap<String, Any>) -> Unit {

    /**
     * Each cast assumes map holds that key with that type. A missing key casts null to a non-null
     * type and throws.
     */
    override fun invoke(data: ArrayList<SafeJson>, map: HashMap<String, Any>) {
        val root = map["root"] as View
        val time = map["time"] as TextView
        val state = map["state"] as TextView
        val list = map["list"] as FrameLayout
        val num = map["num"] as TextView
        val price = map["price"] as TextView
        val btnBar = map["btnBar"] as View
        val cancel = map["cancel"] as TextView
        val todo = map["todo"] as TextView
        val comment = map["commentBtn"] as TextView
        val tv_contact = map["tv_contact"] as TextView
        val index = map["index"] as Int

        // index must lie within data, or this throws IndexOutOfBoundsException.
        val obj = data[index]

        //是否可以拨打电话
        if (obj.s("can_call") == "1") {
            val phone = obj.s("delivery_point_phone")
            tv_contact.visibility = View.VISIBLE
            tv_contact.setOnClickListener(OrderDialListener(this,phone))
        } else {
            // Both branches set visibility, so the result never depends on what the view showed
            // before this bind.
            tv_contact.visibility = View.GONE
        }

        time.text = obj.s("create_time")
        state.text = obj.s("state_text")


        // The goods list does not take touches, so taps fall through to the item row
        val goods = (object : FrameLayout(context) {
            override fun dispatchTouchEvent(e: MotionEvent): Boolean {
                return false
            }
        }).apply {
            // Old content is cleared first, so list holds just this one wrapper after each bind.
            list.removeAllViews()
            list.addView(this)
        }

        buildItemList(goods, obj)

        // The count is the size of the order_goods array. For example, three goods put "3" into
        // orderNumAnd.
        num.text =
            order.getString(
                R.string.orderNumAnd,
                obj.a("order_goods").size.toString()
            )
        price.text = order.getString(
            R.string.price,
            obj.s("actual_amount")
        )

        val can_cancel = obj.s("can_cancel") == "1"
        val can_rebuy = obj.s("can_rebuy") == "1"
        val can_comment = obj.s("can_comment") == "1"
        val can_pay = obj.s("can_pay") == "1"

        // The bar shows if any one of the four flags is set. With all four off it is hidden.
        if (can_cancel || can_rebuy || can_comment || can_pay) {
            btnBar.visibility = View.VISIBLE
        } else {
            btnBar.visibility = View.GONE
        }

        if (can_cancel) {
            cancel.visibility = View.VISIBLE
        } else {
            cancel.visibility = View.GONE
        }

        if (can_rebuy || can_pay) {
            todo.visibility = View.VISIBLE
        } else {
            todo.visibility = View.GONE
        }

        if (can_comment) {
            comment.visibility = View.VISIBLE
        } else {
            comment.visibility = View.GONE
        }

        val payId = obj.s("pay_id")
        // A new ConfirmMore is made on each bind around the screen's confirm view. The cancel and
        // rebuy handlers share it.
        val more = ConfirmMore(order.findViewById(R.id.confirm))

        cancel.setOnClickListener(OrderCancelListener(this,more,payId))

        if (can_rebuy) {
            todo.text = order.getString(R.string.reBuy)

            todo.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    val hint = order.getString(R.string.reBuyThis)

                    // The rebuy request is sent from the show callback, not directly on click.
                    more.show(hint) {
                        EasyPost(context, "/api_app/order/rebuy_order")
                            .add("user_id", UserInfo(context).market)
                            .add("pay_id", payId)
                            .post { suc, msg ->
                                val tip = when {
                                    suc -> order.getString(R.string.buyAgainSuc)

                                    msg.isNotEmpty() -> order.getString(R.string.errorWith, msg)

                                    else -> order.getString(R.string.error)
                                }

                                // The cart page opens only after a successful rebuy.
                                more.end(tip) {
                                    if (suc) Pages(context, CartPage::class.java).open()
                                }
                            }
                    }
                }
            })
        }

        if (can_pay) {
            todo.text = order.getString(R.string.toPay)

            todo.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    try {
                        // toFloat throws NumberFormatException on an empty or non-numeric amount.
                        // The catch turns that, or any exception from payOrder, into an error
                        // toast.
                        order.payOrder(payId, obj.s("actual_amount").toFloat())
                    } catch (e: Exception) {
                        MyUtil().toast(
                            context,
                            order.getString(R.string.error)
                        )
                    }
                }
            })
        }

        if (can_comment) {
            comment.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    Pages(context, Comment::class.java)
                        .with("data", obj.s())
                        .open()
                }
            })
        }
        // The row click is set on every bind, whatever the flags are, and opens the detail page
        // keyed by grand_id.
        root.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                Pages(context, OrderDetail::class.java)
                    .with("id", obj.s("grand_id"))
                    .open()
            }
        })
    }
}
