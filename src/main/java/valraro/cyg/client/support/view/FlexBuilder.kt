/*
 * Places inflated item views in rows inside a FrameLayout by giving each one top and left margins,
 * starting a new row when the next item would pass the box's right edge. Items are added one at a
 * time: each is attached, then its post callback reads its measured size, sets its margins and
 * adds the next item. The box stays invisible until every item is placed.
 */
package valraro.cyg.client.support.view

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import java.util.ArrayList

class FlexBuilder {

    fun build(box: FrameLayout, layout: Int, id: Int, data: ArrayList<String>){
        box.visibility = View.INVISIBLE
        val context = box.context
        var left = 0
        var top = 0

        // Declared first with an empty body so that the lambda assigned below can call itself from
        // its post callback.
        var addView: (Int) -> Unit = {position: Int -> }

        addView = { position: Int ->
            if (position < data.size){
                val view = View.inflate(context, layout, null)
                val textView = view.findViewById<TextView>(id)
                textView.text = data[position]
                view.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT)
                box.addView(view)
                // Width and height are only known after layout, hence the post. For example, with
                // a box 300 wide and items 120 wide, the margins are 0 and then 120; then 240 +
                // 120 > 300 moves the third item to left 0, one item height lower.
                view.post {
                    Log.v("TagX", "${view.layoutParams.width} ${view.width}")
                    val lp = view.layoutParams as FrameLayout.LayoutParams
                    if (left + view.width > box.width){
                        left = 0
                        top += view.height
                    }
                    lp.setMargins(left, top, 0, 0)
                    left += view.width
                    view.layoutParams = lp
                    addView(position + 1)
                }
            }else{
                box.visibility = View.VISIBLE
            }
        }

        addView(0)
    }


    fun build(box: FrameLayout, layout: Int, size: Int, bind: (View, Int) -> Unit){
        box.visibility = View.INVISIBLE
        val context = box.context
        var left = 0
        var top = 0

        var addView: (Int) -> Unit = {position: Int -> }

        var i = 0
        addView = { position: Int ->
            if (position < size){
                val view = View.inflate(context, layout, null)
                view.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT)
                box.addView(view)

                // i rises in step with position, so bind sees the indices 0 to size-1 in order.
                bind(view, i++)

                view.post {
                    val lp = view.layoutParams as FrameLayout.LayoutParams
                    if (left + view.width > box.width){
                        left = 0
                        top += view.height
                    }
                    lp.setMargins(left, top, 0, 0)
                    left += view.width
                    view.layoutParams = lp
                    addView(position + 1)
                }
            }else{
                box.visibility = View.VISIBLE
            }
        }

        addView(0)
    }

}
