/*
 * Renders the order's items into a given FrameLayout through a ListBuilder. Each row inflates
 * R.layout.item15, bindView caches the row's child views under string keys, and bindData fills
 * them from the SafeJson at that row's index. The class is itself a function of the layout, so it
 * can be passed wherever a (FrameLayout) -> Unit is expected.
 */
package valraro.cyg.client.ui.cart

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.ListBuilder

internal class BuildItemList(private val itemList: ArrayList<out Any>,
                             private val activity: Activity,
                             private val builder: OrderBuild) : (FrameLayout) -> Unit {
    override fun invoke(layout: FrameLayout) {
        ListBuilder()
                .simple()
                .drawOn(layout)
                .onLayout(R.layout.item15)
                .onSize { itemList.size }
                .bindView {
                    // The holder supplies the inflated row as "root". The child lookups run once
                    // here, so bindData only casts the cached views instead of searching the row
                    // again.
                    val itemView = this["root"] as View
                    this["image"] = itemView.findViewById(R.id.image)
                    this["name"] = itemView.findViewById(R.id.name)
                    this["price"] = itemView.findViewById(R.id.price)
                    this["attr"] = itemView.findViewById(R.id.attr)
                    this["num"] = itemView.findViewById(R.id.num)
                    this["store"] = itemView.findViewById(R.id.store)
                }
                .bindData {
                    val index = this["index"] as Int
                    // Every element of itemList is taken to be a SafeJson, and any other type
                    // fails this cast at bind time.
                    val content = itemList[index] as SafeJson
                    GlideHelper().load(activity, content.s("goods_picture"), this["image"] as ImageView)
                    (this["name"] as TextView).setText(content.s("goods_name"))
                    (this["price"] as TextView).setText(builder.order.getString(R.string.price, content.s("goods_init_price")))
                    (this["attr"] as TextView).setText(content.s("goods_attr_name"))
                    (this["num"] as TextView).setText(builder.order.getString(R.string.multi, content.s("goods_amount")))
                    (this["store"] as TextView).setText(content.s("store_name"))
                }
                .build()
    }
}
