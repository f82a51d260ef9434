/*
 * Builds a grid RecyclerView from an ordered list of sections, each with its own layout, item
 * count and items-per-row, placed below an optional header inside a SwipeRefreshLayout. The
 * builder calls store sections and lambdas that buildOn reads, so they should come first. One
 * adapter serves every section by walking cumulative section sizes to turn a flat position into a
 * section and an index within it. The grid's span count is the product of all row counts, so each
 * section's row divides it evenly.
 */
package valraro.cyg.client.support.view

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class RpGridRecycler {
  private var initHead: (ViewGroup) -> Unit = {}
  private var refreshController: (SwipeRefreshLayout) -> Unit = {}
  /**
   * By default pull-to-refresh is disabled; refresh() swaps this for a no-op so the swipe gesture
   * stays active.
   */
  private var hideSwipeRefreshLayout: (SwipeRefreshLayout) -> Unit = { it.isEnabled = false }

  private val mChildList = arrayListOf<RpChildList>()
  fun childList(layout: Int, size: Int, row: Int, viewBind: Action1<HashMap<String, Any>>, dataBind: Action1<HashMap<String, Any>>): RpGridRecycler {
    mChildList.add(RpChildList(layout, size, row, viewBind, dataBind))
    return this
  }

  fun itemView(layout: Int, viewBind: Action1<HashMap<String, Any>>): RpGridRecycler {
    // A one-item section with one item per row, so it spans the full width and has no data
    // binding.
    childList(layout, 1, 1, viewBind) {}
    return this
  }

  fun head(layout: Int, viewBind: Action1<HashMap<String, Any>>): RpGridRecycler {
    initHead = {
      LayoutInflater.from(it.context).inflate(layout, it)

      HashMap<String, Any>().also { map ->
        map["root"] = it.getChildAt(0)
        viewBind(map)
      }
    }
    return this
  }

  fun refresh(controller: (SwipeRefreshLayout) -> Unit): RpGridRecycler {
    hideSwipeRefreshLayout = {}
    refreshController = controller
    return this
  }

  /**
   * Folding from 1 means no sections gives one span; rows 2 and 3 give 6 spans.
   */
  private fun allRow() = mChildList.fold(1) { acc, item -> acc * item.row }

  @JvmOverloads
  fun buildOn(mContainer: FrameLayout, next: Action2<RecyclerView, Action0> = { _, _ -> }) {
    val buildManager: (Context) -> RecyclerView.LayoutManager = {
      GridLayoutManager(it, allRow()).apply {
        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
          override fun getSpanSize(position: Int): Int {
            var now = 0
            var ret = allRow()
            mChildList.forEach { item ->
              val end = now + item.size
              if (now <= position && end > position) {
                // With 6 spans, an item in a row-3 section takes 6 / 3 = 2 spans, fitting three
                // per line.
                ret = allRow() / item.row
                Log.v("TagZ", "${item.row} $position : $ret")
                return ret
              } else now = end
            }
            // Positions beyond every section take the full width.
            return ret
          }
        }
      }
    }
    // Rebuilding clears earlier content, so calling buildOn again replaces the previous grid.
    mContainer.visibility = View.INVISIBLE
    mContainer.removeAllViews()

    val context = mContainer.context
    val mRecycler = RecyclerView(context).apply {
      overScrollMode = View.OVER_SCROLL_NEVER
      layoutManager = buildManager(context)
      adapter = mAdapter
    }
    LinearLayout(context).apply linear@{
      orientation = LinearLayout.VERTICAL

      initHead(this@linear)

      SwipeRefreshLayout(context).apply {
        // Zero height with weight 1 lets the refresh area fill the space left under the header.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)
        setColorSchemeColors(Color.parseColor("#00cc96"), Color.parseColor("#00cc96"))
        this@linear.addView(this)
      }.apply { addView(mRecycler) }.also { swipe ->
        swipe.setOnRefreshListener { refreshController(swipe) }
        hideSwipeRefreshLayout(swipe)
      }

      mContainer.addView(this)
    }
    mContainer.visibility = View.VISIBLE

    // The callback handed to next re-notifies the whole data set, so callers can reload after
    // changing their data.
    next(mRecycler) {

      mAdapter.notifyDataSetChanged()
    }
  }

  private class ViewHolder(view: View, bindView: Action1<HashMap<String, Any>>) : RecyclerView.ViewHolder(view) {
    /**
     * The map lives as long as the holder, so views stored by viewBind at creation are available
     * to dataBind on each rebind.
     */
    val map = HashMap<String, Any>().apply { this["root"] = view }

    init {
      bindView(map)
    }
  }

  private val mAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      val context = parent.context
      // The view type is the section index returned by getItemViewType.
      val item = mChildList[viewType]
      val view = LayoutInflater.from(context).inflate(
        item.layout,
        parent, false)
      return ViewHolder(view,item.viewBind)
    }

    override fun getItemCount(): Int = mChildList.fold(0) { acc, item -> acc + item.size }

    override fun getItemViewType(position: Int): Int {
      var now = 0
      mChildList.forEach {
        val end = now + it.size
        if (now <= position && end > position) {
          return mChildList.indexOf(it)
        } else now = end
      }
      return -1
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
      var now = 0
      mChildList.forEach {
        val end = now + it.size
        if (now <= i && end > i) {
          val viewHolder = viewHolder as ViewHolder
          // With sections of sizes 2 and 3, position 3 lands in the second section with index 3 -
          // 2 = 1.
          viewHolder.map["index"] = i - now
          it.dataBind(viewHolder.map)
          return
        } else now = end
      }
    }
  }

  private inner class RpChildList(val layout: Int, val size: Int, val row: Int, val viewBind: Action1<HashMap<String, Any>>, val dataBind: Action1<HashMap<String, Any>>)
}
