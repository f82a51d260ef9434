/*
 * Builds the order screen inside the given container. It reads the price, delivery fee,
 * free-delivery threshold, cart JSON and a per-cart selection list from the owner's intent, and
 * keeps only the selected cart rows. It writes the amount to pay, the delivery fee and the cart-ID
 * list onto the Order, then inflates the layout. Next it wires a single-list controller whose
 * content setup shares the items, amount and content-builder refs, sets a loader on owner.build,
 * and calls owner.update.
 */
package valraro.cyg.client.ui.cart

import android.annotation.SuppressLint
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.ListBuilder

internal class OrderBuild(private val owner: Order) : (FrameLayout) -> Unit {
    val order get() = owner

    @SuppressLint("InflateParams")
    override fun invoke(container: FrameLayout) {
        val price = owner.intent.getFloatExtra("money", 0f)
        val express = owner.intent.getFloatExtra("express", 0f).let {
            owner.express = it
            return@let it
        }
        val expressLimit = owner.intent.getFloatExtra("expressLimit", 0f)
        val data = ArrayList<SafeJson>()
        val amount = Ref.IntRef()
        SafeJson().let {
            val json = it.load(owner.intent.getStringExtra("data"))
            // select holds one Boolean per cart, matched by position to data.carts; the cast fails
            // if the extra is missing.
            val select = owner.intent.getSerializableExtra("select") as ArrayList<*>
            amount.element = 0
            for (i in 0 until select.size) {
                if (select[i] as Boolean) {
                    val obj = json.o("data").a("carts").get(i)
                    data.add(obj)
                    try {
                        // For example, goods_amount values "2" and "3" give 5, while a value that
                        // cannot be parsed adds nothing.
                        amount.element += obj.s("goods_amount").toInt()
                    } catch (e: Exception) {
                        // goods without a readable amount are not counted
                    }
                }
            }
        }

        MyUtil().run {
            log("$express $expressLimit")
        }

        owner.run {
            // Delivery is free once the price reaches the threshold: price 30, threshold 50 and
            // fee 5 give 35 to pay and 5 for delivery, while price 60 gives 60 and 0.
            moneyPayWithoutCoupon = if (price >= expressLimit) price else price + express
            expressForTake = if (price >= expressLimit) 0.0F else express

            // cartIDs becomes a bracketed, comma-separated list such as [12,15], with the IDs
            // inserted unquoted; an empty selection gives [].
            cartIDs = "["
            for (i in 0 until data.size) {
                if (i != 0) {
                    cartIDs += ","
                }
                cartIDs += data[i].s("shopping_cart_id")
            }
            cartIDs += "]"

            // The layout must be inflated before the findViewById calls below, which look up views
            // inside it.
            container.addView(View.inflate(this, layoutID(), null))
        }

        owner.addFitEvent(BuildPadding(owner))

        val items = Ref.ObjectRef<Array<String>>()
        // BuildContent and OrderContentSetup share this four-slot array through the same ref.
        items.element = arrayOf("", "", "", "")
        val buildContent = Ref.ObjectRef<(Array<String>) -> Unit>()
        buildContent.element = BuildContent(items)
        val buildItemList: (FrameLayout) -> Unit = BuildItemList(data, owner, this)

        val money = owner.findViewById<TextView>(R.id.money)
        val decTp = owner.findViewById<TextView>(R.id.decTp)

        MoneyResetBuild(this, price, expressLimit, money, decTp).invoke()

        val dp48 = MyUtil().dp2px(owner, 48.0F)

        val controller = ListBuilder().single()
                .drawOn(owner.findViewById<FrameLayout>(R.id.listBox)).onLayout(owner.contentID())
                .bind(OrderContentSetup(this, dp48, price, expressLimit, buildItemList, buildContent, items, amount))
                .build()
        val scrollToTop = ScrollToTop(controller)
        val head2 = owner.findViewById<View>(R.id.head2)
        controller.recyclerView().addOnScrollListener(BuildHeadScroll(head2, owner))
        owner.build = BuildLoader(owner, owner, buildContent, { scrollToTop() })
        owner.update(container)
    }
}
