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

/**
 * Draws each entry of itemList as one item15 row into the given layout. Every entry must be a
 * SafeJson, or the cast in bindData fails.
 */
internal class BuildItemList(private val itemList: ArrayList<Any>,
                             private val activity: Activity,
                             private val builder: OrderBuild) : (FrameLayout) -> Unit {
    override fun invoke(layout: FrameLayout) {
        ListBuilder()
                .simple()
                .drawOn(layout)
                .onLayout(R.layout.item15)
                .onSize { itemList.size }
                .bindView {
                    // Looks up the row's child views once and stores them under fixed keys, so
                    // bindData can reuse them instead of searching the row on every bind.
                    val itemView = it["root"] as View
                    it["image"] = itemView.findViewById(R.id.image)
                    it["name"] = itemView.findViewById(R.id.name)
                    it["price"] = itemView.findViewById(R.id.price)
                    it["attr"] = itemView.findViewById(R.id.attr)
                    it["num"] = itemView.findViewById(R.id.num)
                    it["store"] = itemView.findViewById(R.id.store)
                }
                .bindData {
                    // The index is a position within itemList, which stays in range because onSize
                    // reports itemList.size.
                    val index = it["index"] as Int
                    val content = itemList[index] as SafeJson
                    GlideHelper().load(activity, content.s("goods_picture"), it["image"] as ImageView)
                    (it["name"] as TextView).setText(content.s("goods_name"))
                    (it["price"] as TextView).setText(builder.order.getString(R.string.price, content.s("goods_init_price")))
                    (it["attr"] as TextView).setText(content.s("goods_attr_name"))
                    (it["num"] as TextView).setText(builder.order.getString(R.string.multi, content.s("goods_amount")))
                    (it["store"] as TextView).setText(content.s("store_name"))
                }
                .build()
    }
}
