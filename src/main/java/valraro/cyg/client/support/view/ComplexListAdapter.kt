/*
 * Lays out a RecyclerView as one header row, then complex.size() item rows, then one footer row,
 * and picks a layout and binder for each row type. Header and footer holders get a callback that
 * passes the map's "root" view to headBind or footBind, and item holders get complex.viewBind. On
 * each bind, an item row writes its item index into the holder's map before complex.dataBind runs.
 */
package valraro.cyg.client.support.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

internal class ComplexListAdapter(private val complex: ListBuilder.Complex) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // View types: 0 = head, 1 = item, 2 = foot
    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> 0
            // When size() is 0, the range 1..0 is empty, so position 1 becomes the footer.
            position in 1..complex.size() -> 1
            position == complex.size() + 1 -> 2
            else -> -1
        }
    }

    override fun onCreateViewHolder(vg: ViewGroup, type: Int): RecyclerView.ViewHolder = when(type) {
        0 -> LayoutInflater.from(vg.context).inflate(complex.headLayout, vg, false)
                .let { LbViewHolder(it) { complex.headBind(this["root"] as View) } }
        1 -> LayoutInflater.from(vg.context).inflate(complex.layout, vg, false)
                .let { LbViewHolder(it, complex.viewBind) }
        2 -> LayoutInflater.from(vg.context).inflate(complex.footLayout, vg, false)
                .let { LbViewHolder(it) { complex.footBind(this["root"] as View) } }
        else -> LbViewHolder(View(vg.context)) {}
    }

    override fun getItemCount(): Int {
        return complex.size() + 2
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == 1) {
            (holder as LbViewHolder).map.also {
                // The index is shifted past the header, so adapter position 3 becomes item index
                // 2.
                it["index"] = position - 1
                complex.dataBind(it)
            }
        }
    }
}
