/*
 * Renders the attribute categories of a good into a box, one row per category, and builds each
 * row's options through buildChildAttr. One selected option id is kept per category, starting with
 * each category's first sub entry. After every change, the selected ids are joined and matched
 * against data's app_attribute combinations. A match updates the image, unit price and goodAttr,
 * then refreshes the price text.
 */
package valraro.cyg.client.ui.index

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.BaseActivity
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.ListBuilder

internal class AttrListRenderer(
    private val data: SafeJson,
    private val activity: BaseActivity,
    private val image: ImageView,
    private val priceValue: Ref.FloatRef,
    private val goodAttr: Ref.ObjectRef<String?>,
    private val resetGoodPriceWithPrice: () -> Unit,
    private val buildChildAttr: (FrameLayout, SafeJson, Int, (Int, HashMap<String, String>) -> Unit) -> Unit
) : (SafeJson, FrameLayout) -> Unit {
    override fun invoke(attrData: SafeJson, box: FrameLayout) {
        // attrSelects is indexed like attrData, so position i always holds the current choice for
        // category i.
        val attrSelects = ArrayList<HashMap<String, String>>()
        for (i in 0 until attrData.size) {
            val item = HashMap<String, String>()
            // Each category must have at least one sub entry, because the first one is taken as
            // the default.
            item["id"] = attrData[i].a("sub")[0].s("attr_id")
            item["name"] = attrData[i].a("sub")[0].s("attr_name")
            attrSelects.add(item)
        }
        // The ids are joined in category order with commas, e.g. choices 3 and 7 give "3,7". This
        // string must equal attr_id_list exactly. If no combination matches, the image, price and
        // goodAttr keep their previous values.
        val calPrice = {
            var selectAttr = ""
            for (i in 0 until attrSelects.size) {
                if (i != 0) selectAttr += ","
                selectAttr += attrSelects[i]["id"]
            }
            for (i in 0 until data.a("app_attribute").size) {
                val attr = data.a("app_attribute")[i]
                if(attr.string("attr_id_list") != selectAttr) continue
                GlideHelper().load(activity, attr.string("attr_url"), image)
                // Reset first so that an unparsable goods_price leaves 0 rather than the previous
                // combination's price.
                priceValue.element = 0F
                try {
                    priceValue.element = attr.string("goods_price").toFloat()
                } catch (err: Exception) {
                }
                goodAttr.element = attr.s("goods_attr_id")
                resetGoodPriceWithPrice()
                break
            }
        }
        // Runs once before any click, so the default combination's image and price show
        // immediately.
        calPrice()
        // Passed to each row with its category index. It replaces that category's choice and
        // recomputes the matching combination.
        val attrClick = { attrIndex: Int, obj: HashMap<String, String> ->
            attrSelects[attrIndex] = obj
            calPrice()
        }
        ListBuilder()
            .simple()
            .drawOn(box)
            .onLayout(R.layout.attr_list)
            .onSize { attrData.size }
            .bindView { val hash = this
                // The per-row map caches the row's views under "name" and "attr" for bindData to
                // reuse.
                hash["name"] = (hash["root"] as View).findViewById(R.id.name)
                hash["attr"] = (hash["root"] as View).findViewById(R.id.attr)
            }
            .bindData { val hash = this
                val i = hash["index"] as Int
                val one = attrData[i]
                (hash["name"] as TextView).text = one.s("attr_category_name")
                // The row's FrameLayout, its sub options and its index go to buildChildAttr, which
                // calls attrClick when an option is picked.
                buildChildAttr(hash["attr"] as FrameLayout, one.a("sub"), i, attrClick)
            }
            .build()
    }
}
