/*
 * Builds the shopping-cart screen inside a given FrameLayout and loads the cart from the server.
 * It inflates the layout and wires a swipe list of cart rows, a select-all toggle, a free-shipping
 * banner and a buy button. build wraps toBuild, which keeps all screen state in local variables
 * captured by closures. At its end toBuild stores a reload closure in nextTodo, so next() does
 * nothing until build has run. Quantity edits and deletes post to the server and then call that
 * closure, which fetches the cart again, rebuilds the selection flags and refreshes the list.
 */
package valraro.cyg.client.ui.cart

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.BaseActivity
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.SpringBackView
import valraro.cyg.client.support.view.SwipeListBuilder
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.Confirm
import valraro.cyg.client.ui.index.Goods

/**
 * setGoodNum receives the cart count from each successful server answer, or -1 when it can't be
 * read; confirm is the layout the Confirm dialogs are shown in.
 */
class ShopCart(private val setGoodNum: (Int) -> Unit, private val confirm: FrameLayout) {

    /**
     * A no-op until the end of toBuild replaces it with the reload closure; setNum and the delete
     * callbacks read it when clicked, so they get the reload closure.
     */
    private var nextTodo = {}

    /**
     * Triggers a cart reload; the check overlay's button also calls it.
     */
    fun next() {
        nextTodo()
    }


    fun build(box: FrameLayout,
              showLoading: () -> Unit,
              showRetry: (String) -> Unit,
              showNothing: () -> Unit,
              showContainer: () -> Unit,
              goShopping: () -> Unit) {
        // Any exception while setting up is logged and swallowed, so the screen may be left partly
        // built.
        try {
            this.toBuild(box, showLoading, showRetry, showNothing, showContainer, goShopping)
        } catch (e: Exception) {
            MyUtil().log("购物车异常 ${e.message}")
        }
    }

    private fun toBuild(box: FrameLayout,
                        showLoading: () -> Unit,
                        showRetry: (String) -> Unit,
                        showNothing: () -> Unit,
                        showContainer: () -> Unit,
                        goShopping: () -> Unit) {
        val context = box.context
        // The box's context must be a BaseActivity; otherwise the cast throws and build only logs
        // it.
        val activity = box.context as BaseActivity
        // Inflates the cart layout and attaches it to box, so the findViewById calls below search
        // inside it.
        View.inflate(context, layoutID(), box)
        val container = box.findViewById<FrameLayout>(R.id.container)
        // Holds the carts array from the last reload; it starts empty, so the list reports zero
        // rows until the first answer arrives.
        var data = SafeJson()
        // One selection flag per cart row, indexed like data; each reload replaces the whole list.
        var selectStates = ArrayList<Boolean>()
        // One checkbox setter per row; bindData puts in the real setter for a bound row, so
        // select-all can update checkboxes already on screen.
        val selectEvent = ArrayList<(Boolean) -> Unit>()
        val freeExpress = box.findViewById<View>(R.id.freeExpress)
        val freeExpressTip = box.findViewById<TextView>(R.id.freeExpressTip)
        // Replaced on each reload by a version that knows the free-shipping limit; calculatePrice
        // always calls the current one.
        var showFreeExpress = { _: Float -> }
        val selectAll = box.findViewById<TextView>(R.id.checkBox)
        // Mirrors the select-all icon: check when true, choose when false.
        var isAllCheck = true
        val allPriceView = box.findViewById<TextView>(R.id.price)
        val calculatePrice = {
            MyUtil().log("price change")
            var totalP = 0f
            for (i in selectStates.indices) {
                if (selectStates[i]) {
                    try {
                        // Adds price times amount for each selected row; a row whose fields don't
                        // parse adds nothing. Example: selected rows 12.50 x 2 and 3.00 x 1 give
                        // 28.00, which updates the banner and the total label and is returned as
                        // the order money.
                        totalP += data.get(i).s("goods_init_price").toFloat() * data.get(i).s("goods_amount").toInt()
                    } catch (e: Exception) {

                    }
                }
            }
            showFreeExpress(totalP)
            allPriceView.text = context.getString(R.string.price, String.format("%.2f", totalP))
            totalP
        }

        // Marks everything selected; the reload calls it when the number of goods changed.
        val checkSelectAll = {
            MyUtil().setStartDrawable(selectAll, R.drawable.check)
            isAllCheck = true
        }
        val draw = SwipeListBuilder().simple()
        // onSize reads data on every call, so after data is replaced, refresh shows the new rows.
        val controller = draw.drawOn(container)
                .onLayout(R.layout.item4)
                .onSize { data.size }
                .bindView {
                    // Caches the row's child views in the holder map under keys that bindData
                    // reads back.
                    val root = it["root"] as View
                    it["check"] = root.findViewById<View>(R.id.checkBox)
                    it["image"] = root.findViewById<View>(R.id.image)
                    it["name"] = root.findViewById<View>(R.id.name)
                    it["weight"] = root.findViewById<View>(R.id.weight)
                    it["from"] = root.findViewById<View>(R.id.from)
                    it["price"] = root.findViewById<View>(R.id.price)
                    it["sub"] = root.findViewById<View>(R.id.sub)
                    it["num"] = root.findViewById<View>(R.id.num)
                    it["add"] = root.findViewById<View>(R.id.add)
                }.bindData {
                    val index = it["index"] as Int
                    val json = data.get(index)
                    val itemId = data.get(index).s("shopping_cart_id")
                    val checkBox = it["check"] as CheckBox
                    // Rows are recycled, so the checkbox is set from selectStates on every bind
                    // rather than trusting its old state.
                    checkBox.isChecked = selectStates[index]
                    // Registers this row's setter at its index so the select-all click reaches it.
                    selectEvent[index] = { st ->
                        checkBox.isChecked = st
                    }
                    (it["root"] as View).setOnClickListener { _ ->
                        Pages(context, Goods::class.java)
                                .with("goods_id", json.s("goods_id"))
                                .with("group_id", json.s("group_id"))
                                .with("id", json.s("group_goods_id"))
                                .with("store", json.s("store_id"))
                                .openM()
                    }
                    // The checkbox state and the flag are both set from the stored flag, so they
                    // stay in step even if the view had drifted.
                    checkBox.setOnClickListener {
                        val wasSelected = selectStates[index]
                        checkBox.isChecked = !wasSelected
                        selectStates[index] = !wasSelected
                        // With everything selected, any click deselects a row, so select-all
                        // simply turns off.
                        if (isAllCheck) {
                            isAllCheck = false
                            MyUtil().setStartDrawable(selectAll, R.drawable.choose)
                        } else {
                            // Only a newly selected row can complete the set, so the full scan
                            // runs just then. Example: flags [true, false, true] and a click on
                            // row 1 make all true, and the icon becomes check.
                            if (!wasSelected) {
                                isAllCheck = true
                                for (check in selectStates) {
                                    if (!check) {
                                        isAllCheck = false
                                        break
                                    }
                                }
                                if (!isAllCheck) {
                                    MyUtil().setStartDrawable(selectAll, R.drawable.choose)
                                } else {
                                    MyUtil().setStartDrawable(selectAll, R.drawable.check)
                                }
                            }
                        }
                        // Recomputes the total and banner after every checkbox change.
                        calculatePrice()
                    }
                    // Requires the context to be an Activity, as GlideHelper is given one.
                    GlideHelper().load(context as Activity, json.s("goods_picture"), it["image"] as ImageView)
                    (it["name"] as TextView).text = json.s("goods_name")
                    val goodsAttrName = json.s("goods_attr_name")
                    val weight = it["weight"] as TextView
                    // The attribute line is shown only when the server sends a non-empty name.
                    if (goodsAttrName.isNotEmpty()) {
                        weight.text = goodsAttrName
                        weight.visibility = View.VISIBLE
                    } else {
                        weight.visibility = View.GONE
                    }
                    (it["from"] as TextView).text = json.s("store_name")
                    (it["price"] as TextView).text = context.getString(R.string.price, json.s("goods_init_price"))
                    // Stays 0 when goods_amount doesn't parse, so the minus button then goes to
                    // the delete dialog.
                    var num = 0
                    try {
                        num = json.s("goods_amount").toInt()

                    } catch (e: Exception) {

                    }
                    (it["num"] as TextView).text = num.toString()
                    // Shows loading and sends the new amount; once the server accepts it, the
                    // reload redraws the row with the server's amount.
                    val setNum = { n: Int ->
                        showLoading()
                        changeGoodsNum(context, showRetry, nextTodo, itemId, n)
                    }
                    // Above 1 the amount drops by one; at 1 or below a confirmation dialog offers
                    // to delete the row instead.
                    val subClick = {
                        if (num > 1) {
                            num--
                            setNum(num)
                        } else {
                            val dialog = Confirm()
                            val string = context.getString(R.string.deleteConfirm)
                            dialog.show(confirm, string) {
                                showLoading()
                                deleteGood(context, showRetry, nextTodo, data.get(index).s("shopping_cart_id"))

                            }
                        }
                    }
                    (it["sub"] as View).setOnClickListener {
                        subClick()
                    }
                    // Raises the amount by one with no upper bound checked here; the server answer
                    // decides the result.
                    val addClick = {
                        num++
                        setNum(num)
                    }
                    (it["add"] as View).setOnClickListener {
                        addClick()
                    }

                }.build(
                        SwipeMenuCreator { _, rightMenu, _ ->

                            val item = SwipeMenuItem(context)
                                    .setBackgroundColor(context.resources.getColor(R.color.orange4))
                                    .setImage(R.drawable.delete)
                            // One delete item, 100dp wide and full row height, on the right swipe
                            // menu.
                            rightMenu.addMenuItem(item
                                    .setWidth(MyUtil().dp2px(context, 100f))
                                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT))


                        },
                        SwipeMenuItemClickListener {
                            // The menu is closed and the row position read before the dialog, and
                            // the dialog callback uses that position.
                            it.closeMenu()
                            var adapterPosition = it.adapterPosition
                            val dialog = Confirm()
                            val string = context.getString(R.string.deleteConfirm)
                            dialog.show(confirm, string) {
                                showLoading()
                                deleteGood(context, showRetry, nextTodo, data.get(adapterPosition).s("shopping_cart_id"))

                            }
                        })
        // Adds the spring-back effect to the list's RecyclerView.
        SpringBackView().bind(controller.recyclerView())
        // Flips the select-all flag, pushes it to every row setter and rewrites every flag, then
        // recomputes the total.
        selectAll.setOnClickListener {
            isAllCheck = !isAllCheck
            if (isAllCheck) {
                MyUtil().setStartDrawable(selectAll, R.drawable.check)
            } else {
                MyUtil().setStartDrawable(selectAll, R.drawable.choose)
            }
            for (onSelect in selectEvent) {
                onSelect(isAllCheck)
            }
            for (i in selectStates.indices) {
                selectStates[i] = isAllCheck
            }
            calculatePrice()
        }
        // The raw text of the last cart answer, used by the buy button and passed to Order.
        var dataOfShopCart = ""
        // Freight and free-shipping limit from the last reload that parsed them; both stay 0 until
        // then.
        var expressValue = 0f
        var expressLimit = 0f
        val checkView = box.findViewById<FrameLayout>(R.id.check)
        // Depends on the layout order: the first child of the inner frame is the loading view, the
        // second is the result view.
        val checkLoading = (checkView.getChildAt(0) as FrameLayout).getChildAt(0)
        val checkEnd = (checkView.getChildAt(0) as FrameLayout).getChildAt(1)
        val checkTip = checkView.findViewById<TextView>(R.id.checkTip)
        // Goes back to close the overlay, then reloads the cart.
        checkView.findViewById<TextView>(R.id.checkBtn).setOnClickListener {
            activity.onBackPressed()
            next()
        }
        // Shows the result state of the overlay; an empty server message falls back to the generic
        // error text.
        val showCheckEnd = {
            message: String ->
            checkLoading.visibility = View.INVISIBLE
            checkEnd.visibility = View.VISIBLE
            checkView.visibility = View.VISIBLE
            checkTip.text = if (message.isEmpty()) context.getString(R.string.error) else message
        }
        // Shows the overlay in loading state, registers a back event that hides it, and asks the
        // server to check the chosen cart ids. On success it goes back and opens Order with the
        // total, freight, limit, raw cart data and selection flags; on failure it shows the server
        // message.
        val showCheckLoading = { cartIDs: String ->
            checkLoading.visibility = View.VISIBLE
            checkEnd.visibility = View.INVISIBLE
            checkView.visibility = View.VISIBLE
            activity.addBackEvent { checkView.visibility = View.GONE }
            EasyPost(context, "/api_app/goods_admin/check_shopping_cart")
                    .add("user_id", UserInfo(context).market)
                    .add("cart_ids", cartIDs)
                    .post { b, s ->
                        if (b) {
                            activity.onBackPressed()
                            Pages(context, Order::class.java)
                                    .with("money", calculatePrice())
                                    .with("express", expressValue)
                                    .with("expressLimit", expressLimit)
                                    .with("data", dataOfShopCart)
                                    .with("select",selectStates)
                                    .open()
                        } else {
                            showCheckEnd(s)
                        }
                    }
        }
        // Checkout needs at least one selected row; otherwise a toast says nothing is selected.
        box.findViewById<View>(R.id.buy).setOnClickListener {
            var select = false
            for (selectState in selectStates) {
                if (selectState) {
                    select = true
                }
            }
            if (select) {
                // Ids come from the raw answer in row order, matched by index to selectStates.
                // Example: rows 0 and 2 selected with ids 5 and 9 give "[5,9]".
                val json = SafeJson().load(dataOfShopCart).o("data").a("carts")
                var cartIDs = "["
                for (i in 0 until json.size) {
                    if (selectStates[i]) {
                        // A length of 1 means only "[" is written, so no comma comes before the
                        // first id.
                        if (cartIDs.length != 1) {
                            cartIDs += ","
                        }
                        cartIDs += json[i].s("shopping_cart_id")
                    }
                }
                cartIDs += "]"
                showCheckLoading(cartIDs)
            } else {
                MyUtil().toast(context, context.getString(R.string.noGoodSelect))
            }
        }
        // Keeps reloads from overlapping; it is cleared on both success and failure.
        var isUpdate = false
        // Row count from the previous reload; it starts at 0, so the first non-empty load selects
        // all rows.
        var lastGoodNum = 0
        nextTodo = {
            if (!isUpdate) {
                isUpdate = true
                // On failure the flag is cleared first so a retry can reload again.
                request(context, { isUpdate = false; showRetry(it) }) {
                    isUpdate = false
                    dataOfShopCart = it
                    val list = ArrayList<Boolean>()
                    // Cleared and refilled with one placeholder per row below, so indexes match
                    // the new data.
                    selectEvent.clear()
                    val json = SafeJson().load(it).o("data")
                    // If either freight field fails to parse, the banner is hidden and
                    // expressValue and expressLimit keep their previous values.
                    try {
                        val freeLimit = json.s("free_freight_amount").toFloat()
                        val express = json.s("freight").toFloat()
                        // Stored on every reload, so Order gets this answer's freight and limit
                        // whether or not a banner shows.
                        expressValue = express
                        expressLimit = freeLimit
                        // With a positive limit the banner shows the amount still missing.
                        // Example: limit 99 and total 80 show 19.00; a total of 99 or more hides
                        // it. A limit of 0 or less always hides it.
                        showFreeExpress = if (freeLimit > 0) {
                            {
                                p: Float ->
                                freeExpress.visibility = View.VISIBLE
                                val otherP = freeLimit - p
                                if (otherP > 0) {
                                    freeExpressTip.text = context.getString(R.string.freeExpress, String.format("%.2f", otherP), express.toString())
                                    freeExpress.setOnClickListener {
                                        goShopping()
                                    }
                                } else {
                                    freeExpress.visibility = View.GONE
                                }
                            }
                        } else {
                            { _: Float ->
                                freeExpress.visibility = View.GONE
                            }
                        }
                    } catch (e: Exception) {
                        showFreeExpress = {
                            freeExpress.visibility = View.GONE
                        }
                    }
                    // Replaced before refresh so onSize and bindData see the new rows.
                    data = json.a("carts")
                    if (data.size != 0) {
                        for (i in 0 until data.size) {
                            list.add(true)
                            // keep previous selections only when the number of goods is unchanged
                            if (data.size == lastGoodNum) {
                                if (i < selectStates.size) {
                                    list[i] = selectStates[i]
                                }
                            }
                            selectEvent.add { }
                        }
                        // A changed count resets every row to selected, so select-all shows check.
                        if (data.size != lastGoodNum) {
                            checkSelectAll()
                        }
                        selectStates = list
                        // The new flags are set first, so the refresh binds rows against them.
                        controller.refresh()
                        calculatePrice()
                        showContainer()
                    } else {
                        // An empty cart only switches to the empty view; selectStates and the list
                        // stay as they were.
                        showNothing()
                    }
                    // Stored after both branches, so an empty cart sets it to 0.
                    lastGoodNum = data.size
                }
            }
        }
    }

    /**
     * Fetches the cart for the current user, passes the cart count to setGoodNum, then hands the
     * raw answer to next; on failure the message goes to showRetry.
     */
    private fun request(context: Context, showRetry: (String) -> Unit, next: (String) -> Unit) {
        EasyPost(context, "/api_app/goods_admin/get_shopping_cart")
                .add("user_id", UserInfo(context).market)
                .post { b, s ->
                    if (b) {
                        // Stays -1 when carts_amount can't be read, and setGoodNum still receives
                        // it.
                        var i = -1
                        try {
                            i = SafeJson().load(s).o("data").i("carts_amount")
                        } catch (e: Exception) {

                        }
                        setGoodNum(i)
                        next(s)
                    } else {
                        showRetry(s)
                    }
                }
    }

    /**
     * Deletes one cart row by id; on success it reports the new count and calls update, which
     * reloads the cart.
     */
    private fun deleteGood(context: Context, showRetry: (String) -> Unit, update: () -> Unit, itemID: String) {
        EasyPost(context, "/api_app/goods_admin/del_shopping_cart")
                .add("shopping_cart_id", itemID)
                .post { b, s ->
                    if (b) {
                        var i = -1
                        try {
                            i = SafeJson().load(s).o("data").i("carts_amount")
                        } catch (e: Exception) {

                        }
                        setGoodNum(i)
                        update()
                    } else {
                        showRetry(s)
                    }
                }
    }

    /**
     * Sends the new amount for one cart row as text; on success it reports the new count and calls
     * update to reload.
     */
    private fun changeGoodsNum(context: Context, showRetry: (String) -> Unit, update: () -> Unit, itemID: String, num: Int) {
        EasyPost(context, "/api_app/goods_admin/edit_shopping_cart")
                .add("shopping_cart_id", itemID)
                .add("goods_amount", num.toString())
                .post { b, s ->
                    if (b) {
                        var i = -1
                        try {
                            i = SafeJson().load(s).o("data").i("carts_amount")
                        } catch (e: Exception) {

                        }
                        setGoodNum(i)
                        update()
                    } else {
                        showRetry(s)
                    }
                }
    }

    /**
     * Layout inflated into box by toBuild.
     */
    private fun layoutID() = R.layout.shopcart
}
