/*
 * A ViewHolder that puts its item view in a map under "root", then passes that map to a callback
 * for binding.
 */
package valraro.cyg.client.support.view

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class SlbViewHolder(itemView: View, bindView: ((HashMap<String, Any>) -> Unit)) :
    RecyclerView.ViewHolder(itemView) {

    val map = HashMap<String, Any>()

    init {
        map["root"] = itemView
        bindView.invoke(map)
    }

}
