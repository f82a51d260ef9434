/*
 * Builds RecyclerView lists inside a FrameLayout through staged fluent builders. Each factory
 * returns a fresh builder whose setters store one value and return the same object, typed as the
 * next stage interface, so the calls must run in the order those return types allow. Each build
 * puts a new RecyclerView in the container and attaches an adapter that reads counts from the
 * stored size lambdas on every query. It hands back an LbController whose refresh makes the
 * adapter re-read all data. Row lambdas get the holder's HashMap with the row's position under
 * "index"; head, foot and single-item binds get the map's "root" entry as a View.
 */
package valraro.cyg.client.support.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Holds no state of its own; every factory call creates a new builder, so one chain of stage calls
 * configures exactly one list.
 */
class ListBuilder {
    /*
     * 单个
     * */
    internal fun single(): ListBuilderInterface.SingleDraw = Single()

    /*
     * 简单列表
     * */
    internal fun simple(): ListBuilderInterface.SimpleDraw = Simple()

    /*
     * 复杂列表
     * */
    internal fun complex(): ListBuilderInterface.ComplexDraw = Complex()

    /*
     * 多布局
     * */
    internal fun multiList(): ListBuilderInterface.MultiListDraw = MultiList()

    /*
     * 布局内部的条目滑动
     * */
    internal fun scrollItem(): ListBuilderInterface.ScrollItemDraw = ScrollItem()

    /*
     * 一整个列表滑动
     * */
    internal fun scrollList(): ListBuilderInterface.ScrollListDraw = ScrollList()

    /*
     * 一整个列表滑动 Build
     * */
    internal class ScrollList : ListBuilderInterface.ScrollListDraw,
        ListBuilderInterface.ScrollListLayout,
        ListBuilderInterface.ScrollListSize,
        ListBuilderInterface.ScrollListViewBind,
        ListBuilderInterface.ScrollListDataBind,
        ListBuilderInterface.ScrollListPadding,
        ListBuilderInterface.ScrollListBuild{

        // Set by drawOn; build dereferences it with !!, so drawOn must run before build.
        var mContainer: FrameLayout? = null
        var layout: Int = 0
        // Called on every getItemCount, so the count follows the caller's data; after the data
        // changes, refresh must be called for the list to show it.
        var size: () -> Int = { 0 }
        var viewBind: (HashMap<String, Any>) -> Unit = {}
        var dataBind: (HashMap<String, Any>) -> Unit = {}
        // Both paddings are in dp and become pixels in build; paddingBox holds the bottom value
        // passed to onPadding.
        var paddingTop = 0
        var paddingBox = 0

        // Delivers the controller through next instead of returning it; next runs before build
        // returns, while the top spacer height is applied later in a posted block.
        override fun build(next: (LbController) -> Unit) {
            val container = mContainer!!
            container.removeAllViews()

            val context = container.context
            // The top spacer is one View shared by the whole adapter and starts at height 0; the
            // bottom spacer is replaced by a new View each time a bottom holder is created.
            val topView = View(context)
            var bottomView = View(context)
            // Item 0 is a top spacer, the last item a bottom spacer, the rest are list items
            val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

                // With size() of 0 the count is 2, so position 1 is itemCount - 1 and gets type 2:
                // the list then shows only the two spacers.
                override fun getItemViewType(position: Int): Int = when (position) {
                    0 -> 0
                    itemCount - 1 -> 2
                    else -> 1
                }

                override fun onCreateViewHolder(vg: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    return when (viewType) {
                        0 -> {
                            // Params are only set the first time, so a top holder created again
                            // keeps the height already applied by the posted block.
                            if (topView.layoutParams == null) {
                                topView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
                            }
                            object : RecyclerView.ViewHolder(topView) {}
                        }
                        2 -> {
                            bottomView = View(context)
                            // Converts dp to pixels with rounding: paddingBox 10 at density 3.0
                            // gives 30.5, truncated to 30 px.
                            bottomView.layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                (paddingBox * context.resources.displayMetrics.density + 0.5f).toInt()
                            )
                            object : RecyclerView.ViewHolder(bottomView) {}
                        }
                        else -> LbViewHolder(
                            LayoutInflater.from(context).inflate(
                                layout,
                                vg, false
                            ), viewBind
                        )
                    }
                }

                override fun getItemCount(): Int {
                    // Two extra rows for the spacers; size() is read again on every call.
                    return size() + 2
                }

                override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    // Spacer holders are plain ViewHolders, so only list rows reach dataBind.
                    if (viewHolder is LbViewHolder) {
                        val map = viewHolder.map
                        // Shifts past the top spacer: adapter position 1 becomes index 0, and the
                        // last list row gets size() - 1.
                        map["index"] = position - 1
                        dataBind(map)
                    }
                }
            }

            // The container is hidden while the RecyclerView is swapped in and set VISIBLE again
            // before build returns.
            container.visibility = View.INVISIBLE
            container.removeAllViews()
            val recyclerView = RecyclerView(context)
            recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            // Vertical layout; since the top spacer is a row, it scrolls away with the list like
            // padding.
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
            container.addView(recyclerView)
            // Runs later from the view's message queue; if no top holder has given the spacer
            // layout params by then, let is skipped and the top padding stays 0.
            recyclerView.post {
                topView.layoutParams?.let {
                    it.height = (paddingTop * topView.resources.displayMetrics.density + 0.5f).toInt()
                    topView.requestLayout()
                }
            }
            container.visibility = View.VISIBLE
            // refresh calls notifyDataSetChanged, so every row, spacers included, is rebound and
            // size() is read again.
            next(object : LbController {
                override fun refresh() {
                    adapter.notifyDataSetChanged()
                }

                override fun recyclerView(): RecyclerView {
                    return recyclerView
                }
            })
        }

        override fun onPadding(top: Int, bottom: Int): ListBuilderInterface.ScrollListBuild {
            paddingTop = top
            paddingBox = bottom
            return this
        }


        override fun bindData(dataBind: (HashMap<String, Any>) -> Unit): ListBuilderInterface.ScrollListPadding {
            this.dataBind = dataBind
            return this
        }

        override fun bindView(viewBind: (HashMap<String, Any>) -> Unit): ListBuilderInterface.ScrollListDataBind {
            this.viewBind = viewBind
            return this
        }

        override fun onSize(size: () -> Int): ListBuilderInterface.ScrollListViewBind {
            this.size = size
            return this
        }

        override fun onLayout(layout: Int): ListBuilderInterface.ScrollListSize {
            this.layout = layout
            return this
        }

        // First stage; each setter returns this typed as the next stage, giving the order drawOn,
        // onLayout, onSize, bindView, bindData, onPadding, build.
        override fun drawOn(container: FrameLayout): ListBuilderInterface.ScrollListLayout {
            mContainer = container
            return this
        }
    }

    /*
     * 布局内部的条目滑动 Build
     * */
    internal class ScrollItem : ListBuilderInterface.ScrollItemDraw,
        ListBuilderInterface.ScrollItemLayout,
        ListBuilderInterface.ScrollItemBind,
        ListBuilderInterface.ScrollItemPadding,
        ListBuilderInterface.ScrollItemBuild{

        /**
         * Unlike ScrollList, only one inflated layout sits between the two spacers, and bind
         * receives that inflated View rather than a map.
         */
        var mContainer: FrameLayout? = null
        var layout: Int = 0
        var bind: (View) -> Unit = {}
        var paddingTop = 0
        var paddingBox = 0

        /**
         * Returns through next, like ScrollList; both spacer heights are only set in the posted
         * block, so they start at 0 px.
         */
        override fun build(next: (LbController) -> Unit) {
            val container = mContainer!!
            container.removeAllViews()

            val context = container.context
            val topView = View(context)
            val bottomView = View(context)
            // A placeholder until the middle row is inflated; onCreateViewHolder replaces it, and
            // bind and the posted sizing block read whichever View it holds at that time.
            var content = View(context)
            // Items: top spacer, the inflated layout, bottom spacer
            val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

                // Using the position as the type gives each of the three rows its own type, so a
                // spacer View is never handed to the content row or the other spacer.
                override fun getItemViewType(position: Int): Int = position

                override fun onCreateViewHolder(vg: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    val itemView = when (viewType) {
                        0 -> topView
                        1 -> LayoutInflater.from(context).inflate(layout, vg, false).also { content = it }
                        else -> bottomView
                    }
                    // The inflated content already has params from inflate with vg as parent, so
                    // only the two spacers get MATCH_PARENT by 0 params here.
                    if (itemView.layoutParams == null) {
                        itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
                    }
                    return object : RecyclerView.ViewHolder(itemView) {}
                }

                override fun getItemCount(): Int {
                    return 3
                }

                override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    // Only the content row is bound; bind gets the View itself, not a holder map.
                    if (position == 1) {
                        bind(content)
                    }
                }
            }

            container.visibility = View.INVISIBLE
            container.removeAllViews()
            val recyclerView = RecyclerView(context)
            recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
            container.addView(recyclerView)
            recyclerView.post {
                // Both heights use the same rounding as elsewhere: dp times density plus 0.5,
                // truncated.
                val density = topView.resources.displayMetrics.density
                topView.layoutParams?.let {
                    it.height = (paddingTop * density + 0.5f).toInt()
                    topView.requestLayout()
                }
                bottomView.layoutParams?.let {
                    // Leave enough space below the content so it can scroll up to the top
                    val parentHeight = (content.parent as? View)?.height ?: 0
                    // Example: a 1000 px list, 600 px content and paddingBox 20 at density 2 give
                    // max(40, 400), a 400 px spacer; with 1200 px content the difference is
                    // negative and 40 px is used.
                    it.height = maxOf((paddingBox * density + 0.5f).toInt(), parentHeight - content.height)
                    bottomView.requestLayout()
                }
            }
            container.visibility = View.VISIBLE
            next(object : LbController {
                override fun refresh() {
                    adapter.notifyDataSetChanged()
                }

                override fun recyclerView(): RecyclerView {
                    return recyclerView
                }
            })
        }

        /**
         * main is the bottom padding in dp, stored as paddingBox.
         */
        override fun onPadding(top: Int, main: Int): ListBuilderInterface.ScrollItemBuild {
            paddingTop = top
            paddingBox = main
            return this
        }

        override fun onBind(bind: (View) -> Unit): ListBuilderInterface.ScrollItemPadding {
            this.bind = bind
            return this
        }

        override fun onLayout(layout: Int): ListBuilderInterface.ScrollItemBind {
            this.layout = layout
            return this
        }

        /**
         * Stage order: drawOn, onLayout, onBind, onPadding, build.
         */
        override fun drawOn(container: FrameLayout): ListBuilderInterface.ScrollItemLayout {
            mContainer = container
            return this
        }
    }

    /*
     * 多布局 Build
     * */
    internal class MultiList : ListBuilderInterface.MultiListDraw, ListBuilderInterface.MultiListStart,
        ListBuilderInterface.MultiListMore {
        private var mContainer: FrameLayout? = null
        /**
         * Sections in display order; adapter positions run across them, each section taking as
         * many rows as its size.
         */
        private val data = arrayListOf<MultiListData>()

        /**
         * After drawOn, each withItem or withList call appends one section, in call order.
         */
        override fun drawOn(container: FrameLayout): ListBuilderInterface.MultiListStart {
            mContainer = container
            return this
        }

        /**
         * A one-row section: its size is fixed at 1, its data bind does nothing, and its view bind
         * passes the map's "root" entry to bind as a View.
         */
        override fun withItem(layout: Int, bind: (View) -> Unit): ListBuilderInterface.MultiListMore {
            data.add(
                MultiListData(
                    layout,
                    mSize = { 1 },
                    mViewBind = { bind(it["root"] as View) },
                    mDataBind = {},
                    noData = -1
                )
            )
            return this
        }


        /**
         * A list section with no empty-state layout; while size() returns 0 it takes no rows.
         */
        override fun withList(
            layout: Int,
            size: () -> Int,
            viewBind: (HashMap<String, Any>) -> Unit,
            dataBind: (HashMap<String, Any>) -> Unit
        ): ListBuilderInterface.MultiListMore {
            data.add(
                MultiListData(
                    layout,
                    mSize = size,
                    mViewBind = viewBind,
                    mDataBind = dataBind,
                    noData = -1
                )
            )
            return this
        }

        /**
         * noData is a layout shown as one empty-state row while size() returns 0; -1 makes this
         * behave like the four-argument form.
         */
        override fun withList(
            layout: Int,
            size: () -> Int,
            viewBind: (HashMap<String, Any>) -> Unit,
            dataBind: (HashMap<String, Any>) -> Unit,
            noData: Int
        ): ListBuilderInterface.MultiListMore {
            data.add(
                MultiListData(
                    layout,
                    mSize = size,
                    mViewBind = viewBind,
                    mDataBind = dataBind,
                    noData = noData
                )
            )
            return this
        }

        /**
         * Positions are found by walking data on each call, so the cost grows with the number of
         * sections and each size lambda may run several times per query.
         */
        override fun build(): LbController {
            val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

                // viewType is the section index from getItemViewType, plus the section count for a
                // noData row, so the section chooses the layout and the view bind.
                override fun onCreateViewHolder(vg: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    val context = vg.context
                    // Example: with three sections where only the third is empty and has noData,
                    // its row gets type 2 + 3 = 5, and 5 % 3 = 2 selects the third section, whose
                    // layout is then the noData layout.
                    val item = data[viewType % data.size]
                    return LbViewHolder(
                        LayoutInflater.from(context).inflate(
                            item.layout,
                            vg, false
                        ), item.viewBind
                    )
                }

                override fun getItemCount(): Int {
                    var c = 0
                    // An empty section with a noData layout counts as 1 row; an empty one without
                    // counts as 0.
                    data.forEach { c += it.size }
                    return c
                }

                override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    // s is the first position of each section and e one past its last; the first
                    // section whose range holds the position binds it with the position relative
                    // to that section.
                    var s = 0
                    data.forEach {
                        val e = it.size + s
                        if (s <= position && e > position) {
                            val map = (viewHolder as LbViewHolder).map
                            // Example: sizes 1, 3 and 1; position 2 falls in the second section (s
                            // = 1, e = 4) and gets index 1.
                            map["index"] = position - s
                            it.dataBind(map)
                            // forEach is inline, so this returns from onBindViewHolder itself and
                            // the remaining sections are skipped.
                            return
                        }
                        s += it.size
                    }
                }

                override fun getItemViewType(position: Int): Int {
                    var s = 0
                    data.forEach {
                        val e = it.size + s
                        if (s <= position && e > position) {
                            // MultiListData does not override equals, so indexOf matches this
                            // exact entry and returns its own slot. A noData row takes a type of
                            // its own, so its holder is never bound as a data row.
                            return data.indexOf(it) + if (it.mSize() == 0) data.size else 0
                        }
                        s += it.size
                    }
                    return -1
                }
            }
            // The RecyclerView is added without removing the container's existing children, and no
            // padding is set.
            val listContainer = mContainer!!
            listContainer.visibility = View.INVISIBLE
            val context = listContainer.context
            val recyclerView = RecyclerView(context)
            recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
            listContainer.addView(recyclerView)
            listContainer.visibility = View.VISIBLE
            return object : LbController {
                override fun refresh() {
                    adapter.notifyDataSetChanged()
                }

                override fun recyclerView(): RecyclerView {
                    return recyclerView
                }
            }
        }

        /**
         * Wraps one section; the getters re-evaluate mSize on every read, so after a refresh a
         * section switches between its own rows and its single noData row as its data empties or
         * fills.
         */
        class MultiListData(
            val mLayout: Int,
            val mSize: () -> Int,
            val mViewBind: (HashMap<String, Any>) -> Unit,
            val mDataBind: (HashMap<String, Any>) -> Unit,
            val noData: Int
        ) {
            /**
             * noData -1 means no empty-state layout; example: mSize 0 with noData set gives size 1
             * and layout noData, while mSize 4 gives 4 rows of mLayout.
             */
            val size: Int
                get() = if (noData != -1 && mSize() == 0) 1 else mSize()
            val layout: Int
                get() = if (noData != -1 && mSize() == 0) noData else mLayout
            /**
             * The empty-state row gets no-op binds, so the caller's binds only run for rows of
             * mLayout.
             */
            val viewBind: (HashMap<String, Any>) -> Unit
                get() = if (noData != -1 && mSize() == 0) ({ _: HashMap<String, Any> -> }) else mViewBind
            val dataBind: (HashMap<String, Any>) -> Unit
                get() = if (noData != -1 && mSize() == 0) ({ _: HashMap<String, Any> -> }) else mDataBind
        }
    }


    /*
     * Complex Build
     * */
    internal class Complex :
        ListBuilderInterface.ComplexDraw,
        ListBuilderInterface.ComplexHead,
        ListBuilderInterface.ComplexLayout,
        ListBuilderInterface.ComplexSize,
        ListBuilderInterface.ComplexViewBind,
        ListBuilderInterface.ComplexDataBind,
        ListBuilderInterface.ComplexFoot,
        ListBuilderInterface.ComplexBuild {

        /**
         * Resource ids of the head, row and foot layouts, each inflated with the RecyclerView as
         * parent.
         */
        internal var headLayout = 0
        internal var layout = 0
        internal var footLayout = 0

        internal var mContainer: FrameLayout? = null

        /**
         * headBind and footBind get the inflated View; viewBind and dataBind get the row holder's
         * map.
         */
        internal var headBind: (View) -> Unit = {}
        internal var size: () -> Int = { 0 }
        internal var viewBind: (HashMap<String, Any>) -> Unit = {}
        internal var dataBind: (HashMap<String, Any>) -> Unit = {}
        internal var footBind: (View) -> Unit = {}

        /**
         * Same as build(0, 0): no extra padding.
         */
        override fun build(): LbController {
            return build(0, 0)
        }

        /**
         * top and bottom are dp applied as RecyclerView padding; with clipToPadding off, rows
         * scroll through the padded area instead of being cut at its edge.
         */
        override fun build(top: Int, bottom: Int): LbController {
            // Item 0 is the head, the last item the foot, the rest are list items
            val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder> = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

                // Head and foot are always present, so itemCount is at least 2; with size() of 0,
                // position 1 is the foot.
                override fun getItemViewType(position: Int): Int = when (position) {
                    0 -> 0
                    itemCount - 1 -> 2
                    else -> 1
                }

                override fun onCreateViewHolder(vg: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    val inflater = LayoutInflater.from(vg.context)
                    return when (viewType) {
                        // Head and foot holders get empty view binds; headBind and footBind run in
                        // onBindViewHolder instead, on every bind.
                        0 -> LbViewHolder(inflater.inflate(headLayout, vg, false)) {}
                        2 -> LbViewHolder(inflater.inflate(footLayout, vg, false)) {}
                        else -> LbViewHolder(inflater.inflate(layout, vg, false), viewBind)
                    }
                }

                override fun getItemCount(): Int {
                    return size() + 2
                }

                override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val map = (viewHolder as LbViewHolder).map
                    when (getItemViewType(position)) {
                        0 -> headBind(map["root"] as View)
                        2 -> footBind(map["root"] as View)
                        else -> {
                            // Example: with size() 3 the count is 5; positions 1 to 3 are rows
                            // with index 0 to 2, and position 4 is the foot.
                            map["index"] = position - 1
                            dataBind(map)
                        }
                    }
                }
            }
            // Clears the container and, unlike the other builders, leaves its visibility as it is.
            val listContainer = mContainer!!
            listContainer.removeAllViews()
            val context = listContainer.context
            listContainer.removeAllViews()
            val recyclerView = RecyclerView(context)
            recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            recyclerView.layoutManager = LinearLayoutManager(context)
            // Example: top 8 at density 2.5 gives 20.5, so 20 px.
            recyclerView.setPadding(0, (top * context.resources.displayMetrics.density + 0.5f).toInt(), 0, (bottom * context.resources.displayMetrics.density + 0.5f).toInt())
            recyclerView.clipToPadding = false
            recyclerView.adapter = adapter
            listContainer.addView(recyclerView)
            return object : LbController {
                override fun refresh() {
                    adapter.notifyDataSetChanged()
                }

                override fun recyclerView(): RecyclerView {
                    return recyclerView
                }
            }
        }

        /**
         * Last stage before build; full order: draw, head, onLayout, onSize, bindView, bindData,
         * foot, build.
         */
        override fun foot(layout: Int, bind: (View) -> Unit): ListBuilderInterface.ComplexBuild {
            footLayout = layout
            footBind = bind
            return this
        }


        override fun bindData(bind: (HashMap<String, Any>) -> Unit): ListBuilderInterface.ComplexFoot {
            this.dataBind = bind
            return this
        }

        override fun bindView(bind: (HashMap<String, Any>) -> Unit): ListBuilderInterface.ComplexDataBind {
            this.viewBind = bind
            return this
        }

        override fun onSize(size: () -> Int): ListBuilderInterface.ComplexViewBind {
            this.size = size
            return this
        }

        override fun onLayout(layout: Int): ListBuilderInterface.ComplexSize {
            this.layout = layout
            return this
        }

        override fun head(layout: Int, bind: (View) -> Unit): ListBuilderInterface.ComplexLayout {
            headLayout = layout
            headBind = bind
            return this
        }

        override fun draw(container: FrameLayout): ListBuilderInterface.ComplexHead {
            mContainer = container
            return this
        }
    }

    /*
     * Simple Build
     * */
    internal class Simple : ListBuilderInterface.SimpleDraw, ListBuilderInterface.SimpleLayout,
        ListBuilderInterface.SimpleOnSize, ListBuilderInterface.SimpleBindView,
        ListBuilderInterface.SimpleBindData, ListBuilderInterface.SimpleBuild {

        private var mContainer: FrameLayout? = null
        private var layout: Int = 0
        private var size: () -> Int = { 0 }
        private var viewBind: (HashMap<String, Any>) -> Unit = {}
        private var dataBind: (HashMap<String, Any>) -> Unit = {}

        /**
         * Created with the builder and shared by buildHori, build and buildRow; it reads layout,
         * size and the binds from the fields when it runs, so they must be set before the
         * RecyclerView lays out.
         */
        private val mAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder> = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            override fun onCreateViewHolder(vg: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val context = vg.context
                return LbViewHolder(
                    LayoutInflater.from(context).inflate(
                        layout,
                        vg, false
                    ), viewBind
                )
            }

            override fun getItemCount(): Int {
                return size()
            }

            override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
                val map = (viewHolder as LbViewHolder).map
                // With no head or foot, the adapter position is used directly as the index.
                map["index"] = position
                dataBind(map)
            }
        }

        override fun bindData(bind: (HashMap<String, Any>) -> Unit): ListBuilderInterface.SimpleBuild {
            this.dataBind = bind
            return this
        }

        override fun bindView(bind: (HashMap<String, Any>) -> Unit): ListBuilderInterface.SimpleBindData {
            this.viewBind = bind
            return this
        }

        override fun onSize(size: () -> Int): ListBuilderInterface.SimpleBindView {
            this.size = size
            return this
        }

        override fun onLayout(layout: Int): ListBuilderInterface.SimpleOnSize {
            this.layout = layout
            return this
        }

        /**
         * Stage order: drawOn, onLayout, onSize, bindView, bindData, then one of the build
         * methods.
         */
        override fun drawOn(container: FrameLayout): ListBuilderInterface.SimpleLayout {
            mContainer = container
            return this
        }

        /**
         * Horizontal list; left and right are dp padding, e.g. 12 at density 2 gives 24.5, so 24
         * px on that side.
         */
        override fun buildHori(left: Int, right: Int): LbController {
            val container = mContainer!!
            container.removeAllViews()
            val context = container.context

            container.visibility = View.INVISIBLE
            container.removeAllViews()
            val recyclerView = RecyclerView(context)
            recyclerView.setPadding((left * context.resources.displayMetrics.density + 0.5f).toInt(),0,(right * context.resources.displayMetrics.density + 0.5f).toInt(),0)
            recyclerView.clipToPadding = false
            recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            val layoutManager = LinearLayoutManager(context)
            layoutManager.orientation = RecyclerView.HORIZONTAL
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = mAdapter
            container.addView(recyclerView)
            container.visibility = View.VISIBLE
            return object : LbController {
                override fun refresh() {
                    mAdapter.notifyDataSetChanged()
                }

                override fun recyclerView(): RecyclerView {
                    return recyclerView
                }
            }
        }

        override fun build(): LbController {
            return build(0, 0)
        }

        /**
         * Vertical list with top and bottom dp padding and clipToPadding off; build() passes 0 for
         * both.
         */
        override fun build(top: Int, bottom: Int): LbController {
            val container = mContainer!!
            container.removeAllViews()
            val context = container.context

            container.visibility = View.INVISIBLE
            container.removeAllViews()
            val recyclerView = RecyclerView(context)
            recyclerView.setPadding(0, (top * context.resources.displayMetrics.density + 0.5f).toInt(),0,(bottom * context.resources.displayMetrics.density + 0.5f).toInt())
            recyclerView.clipToPadding = false
            recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = mAdapter
            container.addView(recyclerView)
            container.visibility = View.VISIBLE
            return object : LbController {
                override fun refresh() {
                    mAdapter.notifyDataSetChanged()
                }

                override fun recyclerView(): RecyclerView {
                    return recyclerView
                }
            }
        }

        override fun buildRow(row: Int): LbController {

            val container = mContainer!!
            container.removeAllViews()
            val context = container.context

            container.visibility = View.INVISIBLE
            container.removeAllViews()
            val recyclerView = RecyclerView(context)
            recyclerView.clipToPadding = false
            recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            // row is the GridLayoutManager span count, which in its default vertical orientation
            // is the number of items per row; no padding is set.
            recyclerView.layoutManager = GridLayoutManager(context, row)
            recyclerView.adapter = mAdapter
            container.addView(recyclerView)
            container.visibility = View.VISIBLE
            return object : LbController {
                override fun refresh() {
                    mAdapter.notifyDataSetChanged()
                }

                override fun recyclerView(): RecyclerView {
                    return recyclerView
                }
            }
        }
    }


    /*
    * 单个 Build
    * */
    internal class Single : ListBuilderInterface.SingleDraw, ListBuilderInterface.SingleLayout,
        ListBuilderInterface.SingleBind, ListBuilderInterface.SingleBuild {

        /**
         * The only builder with no size lambda: the adapter always reports one row holding layout.
         */
        var mContainer: FrameLayout? = null
        var layout: Int = 0
        var viewBind: (View) -> Unit = {}

        /**
         * Defaults to a vertical list.
         */
        override fun build(): LbController {
            return build(false)
        }

        override fun build(isHorizon: Boolean): LbController {
            val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

                override fun onCreateViewHolder(vg: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    val context = vg.context
                    return LbViewHolder(
                        LayoutInflater.from(context).inflate(
                            layout,
                            vg, false
                        )
                    ) {}
                }

                override fun getItemCount(): Int {
                    return 1
                }

                override fun onBindViewHolder(
                    holder: RecyclerView.ViewHolder,
                    position: Int
                ) {
                    // viewBind receives the inflated root View each time the row is bound,
                    // including after refresh.
                    viewBind((holder as LbViewHolder).map["root"] as View)
                }
            }

            val listContainer = mContainer!!
            listContainer.removeAllViews()
            val context = listContainer.context
            // Only a container that was VISIBLE is hidden and shown again; an INVISIBLE or GONE
            // container keeps its state, whereas Simple, MultiList, ScrollList and ScrollItem
            // always set it VISIBLE.
            val needShow = if (listContainer.visibility == View.VISIBLE) {
                listContainer.visibility = View.INVISIBLE
                true
            } else {
                false
            }
            listContainer.removeAllViews()

            val recyclerView = RecyclerView(context)
            recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER

            val manager = LinearLayoutManager(context)
            // isHorizon only changes the orientation; no padding is applied in either case.
            if (isHorizon) {
                manager.orientation = RecyclerView.HORIZONTAL
            }

            recyclerView.layoutManager = manager
            recyclerView.clipToPadding = false
            recyclerView.adapter = adapter
            listContainer.addView(recyclerView)
            if (needShow) {
                listContainer.visibility = View.VISIBLE
            }
            return object : LbController {
                override fun refresh() {
                    adapter.notifyDataSetChanged()
                }

                override fun recyclerView(): RecyclerView {
                    return recyclerView
                }
            }
        }

        override fun bind(viewBind: (View) -> Unit): ListBuilderInterface.SingleBuild {
            this.viewBind = viewBind
            return this
        }

        override fun onLayout(layout: Int): ListBuilderInterface.SingleBind {
            this.layout = layout
            return this
        }

        /**
         * Stage order: drawOn, onLayout, bind, then build or build(isHorizon).
         */
        override fun drawOn(container: FrameLayout): ListBuilderInterface.SingleLayout {
            mContainer = container
            return this
        }


    }
}
