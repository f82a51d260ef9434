/*
 * Drives the category tab: initCateView builds a left list of level-1 categories and a right pane,
 * and handle fills them from the all-category response. handle stores the level-1 entries in data
 * and redraws. It then parses each entry's level_2 children into its list and requests goods for
 * every level-2 category, counting replies so that the last one posts a redraw with
 * requestingCate2 cleared. Several hooks are assigned by initCateView, so it must run before
 * handle for the redraws to appear.
 */
package valraro.cyg.client.ui.cate

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.view.View
import android.view.View.inflate
import android.view.ViewGroup.LayoutParams
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import valraro.cyg.client.R
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.view.SpringBackView
import valraro.cyg.client.ui.MainEvent

class CateTab(internal val mainEvent: MainEvent, private val box: FrameLayout, internal val getCartNum: () -> Int) {

    val btn: Button? = null
    fun show() = build(box)
    /**
     * Before the first build this stores the id and builds; afterwards initCateView's version
     * selects it, or stores it until the categories arrive.
     */
    fun gotoCate(id: String) { toGotoCate(id) }
    fun update() { toUpdate() }

    lateinit var category_id: String
    internal var toGotoID = ""
    private var toGotoCate = { id: String -> toGotoID = id; show() }
    var a = {}

    // The first call builds the tab; later calls only reload when the selected market changed.
    internal var build: (frame: FrameLayout) -> Unit = CateTabFirstBuild(this)
    /**
     * Until assigned, each of these hooks does nothing, so calls made before they are set are
     * silently dropped.
     */
    internal var toUpdate = {}
    internal var showLoading = {}
    internal var showRetry: (String) -> Unit = {}
    internal var showNoMarket = {}
    internal var showContent = {}
    internal var requestCate3Pre: (String, ArrayList<CateItem>, (Boolean, String) -> Unit) -> Unit = { a, c, b -> }

    // 一级
    internal val data = ArrayList<CateItem>()

    /**
     * One type serves all three levels: categories keep their children in list, while goods also
     * carry img and price. The third value comes from category_id, the parent's is_discount or the
     * goods' is_discount, depending on the level.
     */
    internal class CateItem(val name: String,
                            val id: String,
                            val discount: String,
                            val list: ArrayList<CateItem>) {
        var img: String = ""
        var price: String = ""
        override fun toString(): String {
            return "$name - $list $img"
        }
    }

    private var showCateView: () -> Unit = {}
    internal var showCateMore: (i: Int, j: Int) -> Unit = { a, b -> }

    /**
     * Builds the two panes inside cateBox and assigns the toGotoCate, showCateView and
     * showCateMore hooks; root must contain R.id.cateBox.
     */
    internal fun initCateView(root: View) {
        val c = root.context
        val cateBox = root.findViewById(R.id.cateBox) as FrameLayout

        // The empty layout is added before mainBox, so mainBox draws over it; it only shows when
        // showCateView hides mainBox for an empty category list.
        inflate(c, R.layout.cate_nothing, cateBox)
        val mainBox = LinearLayout(c)
        mainBox.orientation = LinearLayout.HORIZONTAL
        // The selected left row uses the same colour.
        mainBox.setBackgroundColor(Color.WHITE)
        cateBox.addView(mainBox)
        val leftBox = FrameLayout(c)
        leftBox.setBackgroundColor(c.resources.getColor(R.color.gray3))
        // Weights 1 and 3 give the left list a quarter of the row's width.
        leftBox.layoutParams = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
        mainBox.addView(leftBox)
        val rightBox = FrameLayout(c)
        val padding = MyUtil().dp2px(c, 12f)
        rightBox.setPadding(padding, 0, padding, 0)
        rightBox.layoutParams = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 3f)
        mainBox.addView(rightBox)

        // Index of the highlighted level-1 row; the row binds, toGotoCate and showCateView all
        // read and change it.
        var leftBtnSelect = 0
        // resets the background of the previously selected left item
        var lastUnFocus: () -> Unit = {}
        // Maps each level-1 id to a closure that selects its row; the entry is rewritten on every
        // bind, so it holds the current row view.
        val map = HashMap<String, () -> Unit>()

        val l = ListBuilder().simple().drawOn(leftBox).onLayout(R.layout.item3)
                .onSize({ data.size })
                .bindView({ })
                .bindData({
                    val v = this["root"] as View
                    val i = this["index"] as Int
                    v.findViewById<TextView>(R.id.text).text = data[i].name + ""
                    // Selecting a new row clears the old highlight through lastUnFocus and whitens
                    // this one. It keeps a closure to grey the row later and opens the right pane
                    // at level-2 index 0.
                    map[data[i].id] = {
                        if (i != leftBtnSelect) {
                            lastUnFocus()
                            leftBtnSelect = i
                            v.setBackgroundColor(Color.WHITE)
                            lastUnFocus = { v.setBackgroundColor(c.resources.getColor(R.color.gray3)) }
                            showCateMore(leftBtnSelect, 0)
                        }
                    }
                    // A tap on the selected row does nothing until another row is chosen.
                    if (i == leftBtnSelect) {
                        v.setOnClickListener { map[data[i].id]!!() }
                        v.setBackgroundColor(Color.WHITE)
                        lastUnFocus = { v.setBackgroundColor(c.resources.getColor(R.color.gray3)) }
                        // While level-2 goods are still loading, the right pane is left alone; the
                        // redraw after the last reply rebinds this row and opens it.
                        if (!requestingCate2) showCateMore(i, 0)
                    } else {
                        v.setOnClickListener { map[data[i].id]!!() }
                        v.setBackgroundColor(c.resources.getColor(R.color.gray3))
                    }
                })
                .build()
        SpringBackView().bind(l.recyclerView())

        // The last matching index wins and 0 is used if none match; a listed id is selected by its
        // index and the rows are rebound, an id not listed yet is kept in toGotoID for the redraw
        // once the categories arrive.
        toGotoCate = { id ->
            var position = 0
            for (i in data.indices) {
                if (data[i].id == id) position = i
            }
            l.recyclerView().scrollToPosition(position)
            if (data.none { it.id == id }) toGotoID = id
            else if (position != leftBtnSelect) { leftBtnSelect = position; l.refresh() }
        }

        inflate(c, R.layout.loading, rightBox)

        // With empty data this only hides mainBox. Otherwise a stored toGotoID picks the row (the
        // last matching index wins) and the rows rebind; showContent runs in both cases.
        showCateView = {
            if (data.size != 0) {
                inflate(c, R.layout.loading, rightBox)
                if (toGotoID != "") {
                    for (i in data.indices) {
                        if (data[i].id == toGotoID)
                            leftBtnSelect = i
                    }
                }
                l.refresh()
                mainBox.visibility = View.VISIBLE
            } else {
                mainBox.visibility = View.GONE
            }
            showContent()
        }

        // The right pane: level-2 buttons, a line and the goods, each opening AllGood.
        showCateMore = CateSelectListener(this, l, map, rightBox, c)
    }

    /**
     * Starts true so the first row binds don't open the right pane; handle sets it true again on
     * each load, and the posted redraw clears it.
     */
    internal var requestingCate2 = true
    /**
     * The no-argument Handler uses the looper of the thread that constructs the tab, so the final
     * redraw runs there.
     */
    internal val handler = Handler()
    /**
     * Example: two level-1 entries with 3 and 0 level_2 items make 3 + 1 = 4 goods requests; if
     * none replies during the loop, the fourth reply posts the final redraw.
     */
    internal fun handle(result: SafeJson) {
        fun parse(js: SafeJson) {
            js.a("data").let {
                val l = it.size
                if (l != 0) {
                    val list = ArrayList<CateItem>()
                    for (i in 0 until l) {
                        it[i].let {
                            list.add(CateItem(it.s("category_name"), it.s("category_id"), it.s("category_id"), ArrayList()))
                        }
                    }
                    // data is swapped only after the whole array is read; an empty array clears
                    // it.
                    data.clear()
                    data.addAll(list)
                } else {
                    data.clear()
                }
            }
        }

        parse(result)
        showCateView()

        requestingCate2 = true

        // number of level-3 requests still pending
        var needRequest = 0

        // Counts one reply; when the count reaches 0 the redraw is posted, so it runs after the
        // current callback returns.
        val hadReceive = {
            if (--needRequest == 0) {
                handler.post {
                    requestingCate2 = false
                    showCateView()
                }
            }
        }

        // A failed request still counts as a reply, so one failure never blocks the final redraw;
        // that goods list keeps what it held.
        val doError: () -> Unit = { hadReceive() }

        // Fills pp in place; pp is the list object already held by a level-2 item in data, so the
        // redraw sees the goods without rebuilding data. An empty category_goods clears it.
        val doSucc: (SafeJson, ArrayList<CateItem>) -> Unit = { js: SafeJson, pp ->
            fun parse(js: SafeJson) {
                js.o("data").a("category_goods").let {
                    val l = it.size
                    if (l != 0) {
                        val list = ArrayList<CateItem>()
                        for (i in 0 until l) {
                            it[i].let {
                                list.add(CateItem(it.s("goods_name"), it.s("goods_id"), it.s("is_discount"), ArrayList()).apply { img = it.s("goods_picture"); price = it.s("retail_price") })
                            }
                        }
                        pp.clear()
                        pp.addAll(list)
                    } else {
                        pp.clear()
                    }
                }
            }

            parse(js)

            hadReceive()
        }

        val requestCate3: (String, ArrayList<CateItem>) -> Unit = { s, pp ->
            requestCate3Pre(s, pp) { success, result ->
                if (success) doSucc(SafeJson().load(result), pp)
                else doError()
            }
        }

        fun handle(js: SafeJson) {
            fun parse(js: SafeJson) {
                js.a("data").let {
                    val l = it.size
                    if (l != 0) {

                        // Index i into data relies on data having just been filled from this same
                        // array, so both have l entries in the same order.
                        for (i in 0 until l) {
                            it[i].let { json ->
                                data[i].list.let { list ->
                                    val llist = ArrayList<CateItem>()
                                    json.a("level_2").size.let {
                                        // Every level-1 entry adds one pending reply per level_2
                                        // child, or one for its placeholder when it has none.
                                        needRequest += if (it != 0) it else 1
                                        if (it != 0) {
                                            for (ii in 0 until it) {
                                                json.a("level_2")[ii].let {
                                                    val c2List = ArrayList<CateItem>()
                                                    llist.add(CateItem(it.s("category_name"), it.s("category_id"), json.s("is_discount"), c2List))
                                                    requestCate3(it.s("category_id"), c2List)
                                                }
                                            }
                                        } else {
                                            val c2List = ArrayList<CateItem>()
                                            // A level-1 entry without children gets one level-2
                                            // item named none carrying its own id, so its goods
                                            // are still requested.
                                            llist.add(CateItem("none", json.s("category_id"), json.s("is_discount"), c2List))
                                            requestCate3(json.s("category_id"), c2List)
                                        }
                                    }
                                    list.clear()
                                    list.addAll(llist)
                                }
                            }
                        }
                        // Adding one and removing it at once makes the count land on 0 here if
                        // every reply came back while the loop ran, so the redraw is still posted.
                        needRequest += 1
                        hadReceive()
                    } else {
                        // With no level-1 entries, the right pane is asked for the index of
                        // toGotoID (the last match) or 0.
                        var i = 0
                        if(toGotoID != "")
                            for (j in data.indices) {
                                if (data[j].id == toGotoID) {
                                    i = j
                                }
                            }
                        showCateMore(i, 0)
                    }
                }
            }
            parse(js)

        }
        handle(result)
    }

    private fun setTypetext(c: Context, view: TextView, str: String) {
        // A single space gives empty text; any other string, an empty one included, is wrapped in
        // 【】 and then set again as a bold spannable.
        view.text = if (str != " ") "【" + str + "】" else ""
        view.setText(MyUtil().newTypeFaceStyleString(view.text.toString(), Typeface.DEFAULT_BOLD), TextView.BufferType.SPANNABLE)
    }

    internal fun layoutID(): Int = R.layout.tab_cate
}
