/*
 * Shows one inflated item between a fixed top view and a fixed bottom view as a three-row
 * RecyclerView list. All setup happens when each holder is created, so binding does nothing.
 */
package valraro.cyg.client.support.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.internal.Ref

@Suppress("UNCHECKED_CAST")
internal class ScrollItemAdapter (
    val item: ListBuilder.ScrollItem,
    private val topView: View,
    val itemView: Ref.ObjectRef<View>,
    private val bottomView: View,
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

    /**
     * The view type equals the position, so rows 0, 1 and 2 each reach their own branch in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = position

    override fun getItemCount(): Int = 3

    override fun onCreateViewHolder(vg: ViewGroup, type: Int): RecyclerView.ViewHolder =
        when(type) {
            0 -> LbViewHolder(topView, ScrollItemEmptyMapBind)
            // The middle row is inflated with the parent's layout params but not attached, then
            // handed to ScrollItemOnCreateBind built with this adapter.
            1 -> LbViewHolder(LayoutInflater.from(vg.context).inflate(item.layout, vg, false), ScrollItemOnCreateBind(this))
            2 -> LbViewHolder(bottomView) {}
            else -> LbViewHolder(View(this.context)) {}
        }
}
