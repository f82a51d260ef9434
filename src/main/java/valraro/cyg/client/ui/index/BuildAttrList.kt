/*
 * Builds the attribute selector for a good and keeps the image, unit price and chosen attribute id
 * in step with the picks. One row is drawn per attribute category, and each row hands its options
 * to the child builder. A new pick replaces that category's entry in the selection list and reruns
 * the lookup. The lookup writes its results into shared refs and then triggers the price refresh.
 */
package valraro.cyg.client.ui.index

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.BaseActivity
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.ListBuilder

class BuildAttrList(private val data:SafeJson,private val activity:BaseActivity,private val image:ImageView,private val priceValue:Ref.FloatRef,private val goodAttr:Ref.ObjectRef<String?>,private val resetGoodPriceWithPrice:()->Unit,private val buildChildAttr:(FrameLayout,SafeJson,Int,(Int,HashMap<String,String>)->Unit)->Unit):
    (SafeJson,FrameLayout)->Unit
{
    override fun invoke(attrData:SafeJson,box:FrameLayout){
        //各属性当前选中项
        val list=ArrayList<HashMap<String,String>>()
        //初始化
        for(i in 0 until attrData.size) {
            // Each category starts with its first option selected, which matches the checkbox that
            // the child builder checks at index 0.
            HashMap<String,String>().apply {
                this["id"]=attrData[i].a("sub")[0].s("attr_id")
                this["name"]=attrData[i].a("sub")[0].s("attr_name")
                list.add(this)
            }
        }
        //构建实际price
        val calPrice={
            var attrAll=""
            for(i in list.indices)attrAll+=if(i==0) list[i]["id"] else ","+list[i]["id"]
            for(i in 0 until data.a("app_attribute").size){
                // Selected ids are joined by commas in category order: ids 3 and 7 give "3,7".
                // That string must equal a combination's attr_id_list exactly. When no combination
                // matches, the image, price and attribute id keep their earlier values.
                val temp=data.a("app_attribute")[i]
                if(temp.string("attr_id_list")==attrAll){
                    GlideHelper().load(activity,temp.string("attr_url"),image)
                    // A price that cannot be parsed becomes 0, so the total then shows zero.
                    priceValue.element=try{temp.string("goods_price").toFloat()}catch (e:Exception){0f}
                    goodAttr.element=temp.s("goods_attr_id")
                    // The refresh runs only after priceValue is updated, because it reads that
                    // ref. The break then stops at the first matching combination.
                    resetGoodPriceWithPrice()
                    break
                }
            }
        }
        //初始化属性
        calPrice()
        //构建回调
        val resetAttrSelect={index:Int, map:HashMap<String,String>->
            list[index]=map
            calPrice()
        }
        //构建row
        ListBuilder().simple().drawOn(box).onLayout(R.layout.attr_list).onSize(AttrCount(attrData)).bindView(AttrViewBinder).bindData{
            // The row position is used both to read the category and as the slot in the selection
            // list that the child callback overwrites.
            val index=this["index"] as Int
            val attr=attrData[index]
            (this["name"] as TextView).text=attr.s("attr_category_name")
            buildChildAttr(
                this["attr"] as FrameLayout,
                attr.a("sub"),
                index,
                resetAttrSelect
            )

        }.build()
    }
}
