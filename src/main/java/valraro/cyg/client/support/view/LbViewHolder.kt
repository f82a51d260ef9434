/*
 * Wraps an item view with a string-keyed map, seeded with that view as root, which bindView fills
 * once at construction.
 */
package valraro.cyg.client.support.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.util.HashMap

class LbViewHolder(itemView: View, bindView: HashMap<String, Any>.()->Unit) : RecyclerView.ViewHolder(itemView){
    val map = hashMapOf<String, Any>("root" to itemView)
    init {
        bindView(map)
    }
}
