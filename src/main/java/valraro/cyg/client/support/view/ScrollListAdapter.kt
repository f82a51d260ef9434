/*
 * Lays out a scrolling list as a header view, one inflated row per list entry and a footer spacer.
 * Rows are set up once through list.viewBind when created, and filled through list.dataBind on
 * each bind with the entry index in the holder's map. The shared itemView reference holds the root
 * of the latest created row, whose height the footer uses.
 */
package valraro.cyg.client.support.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.internal.Ref

@Suppress("UNCHECKED_CAST")
internal class ScrollListAdapter(
    private val list: ListBuilder.ScrollList,
    private val topView: View,
    private val context: Context,
    private val itemView: Ref.ObjectRef<View>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Two extra positions hold the header at 0 and the footer at size + 1, so a size of 3 gives 5
     * rows.
     */
    override fun getItemCount(): Int = list.size() + 2

    override fun getItemViewType(position: Int): Int = when {
                    position == 0 -> 0
                    position ==list.size() + 1 -> 2
                    else -> 1
                }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
        if(index == 0 || index == list.size() + 1) {return}
        with(holder as LbViewHolder) {
            // Shifts past the header, so adapter position 1 becomes entry 0.
            map["index"] = index - 1
            list.dataBind(map)
        }
    }

    override fun onCreateViewHolder(vg: ViewGroup, type: Int): RecyclerView.ViewHolder =
        when(type) {
            0 -> LbViewHolder(topView) {}
            // Footer spacer: fills the gap between the rows' total height and paddingBox
            2 ->  LbViewHolder(View(this.context).apply {
                val density = context.resources.displayMetrics.density
                val tempValue = 1.0f * density
                // Rounds one dp to whole pixels; at density 2.625 this gives 3.
                val onePix = (tempValue + 0.5f).toInt()
                // Needs itemView.element set by a row created earlier; for example paddingBox
                // 1000, row height 200, 3 rows and onePix 3 give 1000 - 600 + 3 = 403 px, while a
                // negative result adds nothing.
                val height = list.paddingBox - itemView.element.layoutParams.height * list.size() + onePix
                minimumHeight = minimumHeight + if (height > 0) height else 0
            }) {}
            else -> LbViewHolder(LayoutInflater.from(vg.context).inflate(list.layout, vg, false)) {
                itemView.element = this["root"] as View
                list.viewBind(this)
            }
        }
}
