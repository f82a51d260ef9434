/*
 * Builds a swipe-menu list inside a FrameLayout through a chained builder. simple() returns a
 * Simple typed as SimpleDraw, and each step returns the same object under the next interface.
 * Simple keeps the container, layout resource, size supplier and two binders in fields. build or
 * buildComplex closes over those fields in an anonymous adapter, swaps a new SwipeMenuRecyclerView
 * into the container and returns an SlbController for refreshing. The adapter stores no items: the
 * count comes from the size lambda, and rows are filled through each holder's map.
 */
package valraro.cyg.client.support.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import valraro.cyg.client.support.view.SwipeListBuilderInterface.SimpleBindData
import valraro.cyg.client.support.view.SwipeListBuilderInterface.SimpleBindView
import valraro.cyg.client.support.view.SwipeListBuilderInterface.SimpleBuild
import valraro.cyg.client.support.view.SwipeListBuilderInterface.SimpleDraw
import valraro.cyg.client.support.view.SwipeListBuilderInterface.SimpleLayout
import valraro.cyg.client.support.view.SwipeListBuilderInterface.SimpleOnSize
import java.util.HashMap

class SwipeListBuilder {

    /**
     * 简单列表的构造器
     */
    fun simple(): SimpleDraw {
        // Each call yields a fresh Simple, so lists built from one SwipeListBuilder share no
        // state.
        return Simple()
    }

    /**
     * 简单列表
     */
    internal class Simple : SimpleDraw, SimpleLayout, SimpleOnSize, SimpleBindView, SimpleBindData, SimpleBuild {

        /**
         * Set by drawOn; build and buildComplex dereference it with !!, so they throw if it was
         * never set.
         */
        private var mContainer: FrameLayout? = null
        private var layout: Int = 0
        /**
         * Read every time the adapter asks for its count, so the list length follows whatever data
         * it reads; the default gives an empty list.
         */
        private var size: () -> Int = { 0 }
        /**
         * Handed to every holder created from layout; the footer holder in buildComplex gets a
         * no-op instead.
         */
        private var viewBind: (HashMap<String, Any>) -> Unit = { _ -> Unit }
        private var dataBind: (HashMap<String, Any>) -> Unit = { _ -> Unit }

        override fun drawOn(container: FrameLayout): SimpleLayout {
            mContainer = container
            return this
        }

        override fun onLayout(layout: Int): SimpleOnSize {
            this.layout = layout
            return this
        }

        override fun onSize(size: () -> Int): SimpleBindView {
            this.size = size
            return this
        }

        override fun bindView(bind: (HashMap<String, Any>) -> Unit): SimpleBindData {
            this.viewBind = bind
            return this
        }

        override fun bindData(bind: (HashMap<String, Any>) -> Unit): SimpleBuild {
            this.dataBind = bind
            return this
        }

        override fun build(
            menuCreator: SwipeMenuCreator,
            menuItemClickListener: SwipeMenuItemClickListener
        ): SlbController {
            val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(vg: ViewGroup, type: Int): RecyclerView.ViewHolder {
                    return SlbViewHolder(
                        LayoutInflater.from(vg.context).inflate(layout, vg, false),
                        viewBind
                    )
                }

                override fun getItemCount(): Int {
                    return size.invoke()
                }

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val map = (holder as SlbViewHolder).map
                    // Holders are recycled, so index is overwritten on each bind; dataBind should
                    // read it from the map rather than keep it per holder.
                    map["index"] = position
                    dataBind.invoke(map)
                }
            }

            val container = mContainer!!
            container.removeAllViews()
            val ctx = container.context
            // The container stays hidden while its old children are removed and the new list is
            // attached, then it is shown again.
            container.visibility = View.INVISIBLE
            container.removeAllViews()
            val recycler = SwipeMenuRecyclerView(ctx)
            recycler.overScrollMode = View.OVER_SCROLL_NEVER
            recycler.layoutManager = LinearLayoutManager(ctx)
            recycler.setSwipeMenuCreator(menuCreator)
            recycler.setSwipeMenuItemClickListener(menuItemClickListener)
            // Lets rows draw into the recycler's padding area.
            recycler.clipToPadding = false
            recycler.adapter = adapter
            container.addView(recycler)
            container.visibility = View.VISIBLE

            return object : SlbController {
                override fun refresh() {
                    // Rebinds the visible rows and rereads size; call it after the backing data
                    // changes.
                    adapter.notifyDataSetChanged()
                }

                override fun recyclerView(): SwipeMenuRecyclerView {
                    return recycler
                }
            }
        }

        override fun buildComplex(
            menuCreator: SwipeMenuCreator,
            menuItemClickListener: SwipeMenuItemClickListener,
            foot: Int,
            bind: (View) -> Unit
        ): SlbController {
            val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

                override fun onCreateViewHolder(vg: ViewGroup, type: Int): RecyclerView.ViewHolder {
                    if (type != 1) {
                        return SlbViewHolder(
                            LayoutInflater.from(vg.context).inflate(layout, vg, false),
                            viewBind
                        )
                    } else {
                        // The footer holder gets a no-op view binder because its content is set in
                        // onBindViewHolder through bind.
                        return SlbViewHolder(
                            LayoutInflater.from(vg.context).inflate(foot, vg, false)
                        ) { _ -> Unit }
                    }

                }

                override fun getItemCount(): Int {
                    return size.invoke()
                }

                override fun getItemViewType(position: Int): Int {
                    // The last position is the footer. If size returns 5, positions 0 to 3 are
                    // type 0 rows using layout, and position 4 is type 1 using foot. So size must
                    // count the footer, and a size of 0 shows no footer.
                    return if (position != size.invoke() - 1) 0 else 1
                }

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val map = (holder as SlbViewHolder).map
                    map["index"] = position
                    if (position != size.invoke() - 1) {
                        dataBind.invoke(map)
                    } else {
                        // The footer receives the view stored under root in the holder's map; a
                        // missing or non-View entry makes this cast throw.
                        bind(map["root"] as View)
                    }
                }
            }

            val container = mContainer!!
            container.removeAllViews()
            val ctx = container.context
            container.visibility = View.INVISIBLE
            container.removeAllViews()
            // 生成RV
            val recycler = SwipeMenuRecyclerView(ctx)
            recycler.overScrollMode = View.OVER_SCROLL_NEVER
            recycler.layoutManager = LinearLayoutManager(ctx)
            recycler.setSwipeMenuCreator(menuCreator)
            recycler.setSwipeMenuItemClickListener(menuItemClickListener)
            recycler.clipToPadding = false
            recycler.adapter = adapter
            container.addView(recycler)
            container.visibility = View.VISIBLE

            return object : SlbController {
                override fun refresh() {
                    adapter.notifyDataSetChanged()
                }

                override fun recyclerView(): SwipeMenuRecyclerView {
                    return recycler
                }
            }
        }

    }

}
