/*
 * Draws one row per attribute category into a box and keeps image, price and attribute id matched
 * to the current selection. Each category starts with its first sub option. The selected ids are
 * joined with commas and compared with each "attr_id_list" in data's "app_attribute". A match
 * loads its image, sets priceValue and goodAttr, and calls resetGoodPriceWithPrice. Each row's
 * options go to buildChildAttr with resetAttrSelect, which swaps one category's choice and
 * recomputes.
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

internal class AttrListBuilder(
    private val data: SafeJson,
    private val activity: BaseActivity,
    private val image: ImageView,
    private val priceValue: Ref.FloatRef,
    private val goodAttr: Ref.ObjectRef<String>,
    private val resetGoodPriceWithPrice: () -> Unit,
    private val buildChildAttr: (FrameLayout, SafeJson, Int, (Int, HashMap<String, String>) -> Unit) -> Unit
) : (SafeJson, FrameLayout) -> Unit {

    override fun invoke(attrData: SafeJson, box: FrameLayout) {
        // Index i holds the choice for category i. The loop reads sub[0], so it expects every
        // category to have at least one option.
        val selectedAttr = ArrayList<HashMap<String, String>>()
        for (i in 0 until attrData.size) {
            val attrItem = HashMap<String, String>()
            attrItem["id"] = attrData[i].a("sub")[0].s("attr_id")
            attrItem["name"] = attrData[i].a("sub")[0].s("attr_name")
            selectedAttr += attrItem
        }

        // Find the variant whose attribute id list matches the current selection
        val calPrice: () -> Unit = {
            var attrList = ""
            for (i in selectedAttr.indices) {
                // Example: selected ids "3" then "7" give "3,7". The match is an exact string
                // compare, so category order matters.
                if (i != 0)
                    attrList += ","
                attrList += selectedAttr[i]["id"]
            }
            for (i in 0 until data.a("app_attribute").size) {
                val app = data.a("app_attribute")[i]
                if (app.string("attr_id_list") == attrList) {
                    GlideHelper().load(activity, app.string("attr_url"), image)
                    // A price that fails to parse becomes 0f, while the image and attribute id are
                    // still taken from the match.
                    priceValue.element = try {
                        java.lang.Float.parseFloat(app.string("goods_price"))
                    } catch (ignore: Exception) {
                        0f
                    }
                    goodAttr.element = app.s("goods_attr_id")
                    resetGoodPriceWithPrice()
                    // Only the first matching variant is used. If none match, price, image and
                    // goodAttr keep their previous values.
                    break
                }
            }
        }

        // Runs once so the default first-option selection sets the price before any click.
        calPrice()

        // i is the category index passed from bindData, so only that category's entry changes.
        val resetAttrSelect: (Int, HashMap<String, String>) -> Unit = { i, item ->
            selectedAttr[i] = item
            calPrice()
        }

        ListBuilder()
            .simple()
            .drawOn(box)
            .onLayout(R.layout.attr_list)
            .onSize { attrData.size }
            .bindView {
                // Views are stored under "name" and "attr", and bindData reads them back by the
                // same keys together with "index".
                val view = this["root"] as View
                put("name", view.findViewById<View>(R.id.name))
                put("attr", view.findViewById<View>(R.id.attr))
            }
            .bindData {
                val i = this["index"] as Int
                val dataItem = attrData[i]
                (this["name"] as TextView).text = dataItem.s("attr_category_name")
                val list = dataItem.a("sub")
                buildChildAttr(this["attr"] as FrameLayout, list, i, resetAttrSelect)
            }
            .build()
    }
}
