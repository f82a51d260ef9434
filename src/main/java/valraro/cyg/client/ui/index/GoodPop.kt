/*
 * Drives a bottom sheet for choosing a quantity and, for goods with variants, an attribute
 * combination before adding the goods to the cart. The constructor sets up the slide-in and
 * slide-out animations, a shared showing flag and back handling, then gives showPop to a detail
 * loader along with the show step. Each build method takes the goods JSON, hides the spinner and
 * rebinds the same sheet views and listeners, so the last build decides what the sheet does. Its
 * add button sends the chosen count, and where present the attribute id, to a cart request and
 * then calls close.
 */
package valraro.cyg.client.ui.index

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.BaseActivity
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson

/**
 * root must sit in a BaseActivity and hold the sheet FrameLayout as its first child; init and
 * every build method cast both and throw ClassCastException otherwise.
 */
class GoodPop(val root: FrameLayout, val isPage: Boolean, val setCartNum: (Int) -> Unit) {

    /**
     * Replaced at the end of init by the detail loader; showPop forwards its four arguments to it,
     * with id and groupId defaulting to empty strings.
     */
    private var toShow: (goodID: String, storeID: String, id: String, groupId: String) -> Unit = { _, _, _, _ -> }

    fun showPop(goodID: String, storeID: String, id: String = "", groupId: String = "") {
        toShow(goodID, storeID, id, groupId)
    }

    /**
     * Starts as a no-op. The add listeners set it to their request, so addCart repeats the last add.
     */
    var toAddCart: () -> Unit = {}

    fun addCart() {
        toAddCart()
    }

    init {
        val context = root.context
        val activity = root.context as BaseActivity
        // The sheet panel, which is padded, slid and cleared, while root is the full-screen
        // container that is switched between visible and gone.
        val layout = root.getChildAt(0) as FrameLayout

        // top inset pads the pop, bottom inset pads its content
        activity.addFitEvent(fun(t: Int, b: Int) {
            root.setPadding(0, t, 0, 0)
            layout.setPadding(0, 0, 0, b)
        })

        val util = MyUtil()
        // Screen height as a Float, used as the hidden offset: the sheet slides between
        // translationY height and 0, so it sits fully below the bottom edge when hidden.
        val height = util.height(context)

        val loading = layout.findViewById<View>(R.id.loading)

        // Both the cancel view and the backdrop go through onBackPressed, so they close the sheet
        // the same way the system back key does instead of calling hide directly.
        root.findViewById<View>(R.id.cancel).setOnClickListener {
            activity.onBackPressed()
        }

        root.findViewById<FrameLayout>(R.id.framelayout).setOnClickListener {
            activity.onBackPressed()
        }

        // One mutable flag shared by hide, show, the animation end callback and the loader; a Ref
        // lets the local functions and the loader read and write the same value.
        val isShowing = Ref.BooleanRef()

        val attrList = layout.findViewById<FrameLayout>(R.id.attrList)

        val hide = fun() {
            // A back event while the sheet is already closed does nothing; the flag is cleared
            // before the animation, so a second call during the slide cannot start another one.
            if (!isShowing.element) return
            isShowing.element = false
            // Slides from 0 down to the screen height over 300 ms; root stays visible until the
            // end callback runs.
            val animator = ObjectAnimator.ofFloat(layout, "translationY", 0f, height).setDuration(300)
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Views are removed only once the panel is off screen, so the list does not
                    // empty while it is still visible; a pop opened again meanwhile stays.
                    if (isShowing.element) return
                    root.visibility = View.GONE
                    attrList.removeAllViews()
                }
            })
            animator.start()
        }


        fun show()
        {
            isShowing.element = true
            // root is made visible before the slide starts at height, so the sheet enters from
            // below and is not seen at its final place first.
            root.visibility = View.VISIBLE
            ObjectAnimator.ofFloat(layout, "translationY", height, 0f).setDuration(300).start()

            // Registers hide with the activity's back events each time the pop opens.
            activity.addBackEvent(hide)
        }


        // The loader shows the spinner until a build method hides it; an already open pop is not
        // animated again.
        toShow = GoodPopDetailLoader(this, loading, { if (!isShowing.element) show() }, context, isShowing, activity)
    }

    /**
     * When the goods are disabled this replaces the add button's click listener, so its order
     * against a build method matters: whichever sets the listener last decides what a tap does.
     * For any is_disabled other than "1" only the background changes and the current listener is
     * kept.
     */
    fun canBuyOrNot(json: String) {
        val data = SafeJson().load(json).o("data")

        val add = root.findViewById<View>(R.id.add)
        val context = root.context
        if (data.s("is_disabled") == "1") {
            add.setBackgroundResource(R.drawable.s_btn_gray_oval)

            add.setOnClickListener {
                Toast.makeText(context, data.s("disable_reason"), Toast.LENGTH_SHORT).show()
            }
        } else {
            add.setBackgroundResource(R.drawable.s_btn_theme_oval)
        }
    }


    /**
     * Binds goods with no attribute choice, where the total is retail_price times the count.
     * groupId picks the request: when it is empty AddCartClickListener gets an empty attribute id;
     * otherwise GoodPopCartClick gets both id and groupId.
     */
    fun build0(json: String, goodID: String, storeID: String, id: String = "", groupId: String = "",close:()->Unit) {
        val context = root.context
        val activity = root.context as BaseActivity
        val layout = root.getChildAt(0) as FrameLayout

        val loading = root.findViewById<LinearLayout>(R.id.loading)

        // The empty listeners replace any tab handlers left by build3, so tapping a tab no longer
        // rebuilds an earlier goods item's attributes; only the first tab is enabled here.
        root.findViewById<RadioButton>(R.id.titleBtn1).apply {
            isEnabled = true
            setOnClickListener { }
        }
        root.findViewById<RadioButton>(R.id.titleBtn2).apply {
            isEnabled = false
            setOnClickListener { }
        }


        // Removes attribute rows left by an earlier build; this method adds none.
        val attrList = layout.findViewById<FrameLayout>(R.id.attrList).apply {
            removeAllViews()
        }
        layout.findViewById<RadioGroup>(R.id.titleRg).apply {
            check(R.id.titleBtn1)
        }

        val data = SafeJson().load(json).o("data")

        layout.findViewById<View>(R.id.close).apply {
            setOnClickListener { activity.onBackPressed() }
        }

        val image = layout.findViewById<ImageView>(R.id.image)
        val name = layout.findViewById<TextView>(R.id.name)

        GlideHelper().load(activity, data.s("goods_picture"), image)
        name.text = data.s("goods_name")

        val price = layout.findViewById<TextView>(R.id.price)
        val add = layout.findViewById<View>(R.id.add)
        // The count starts at 1 on every build; sub never takes it below 1, and plus has no upper
        // bound.
        var countNum = 1
        val num = layout.findViewById<TextView>(R.id.num).apply {
            text = countNum.toString()
        }
        val sub = layout.findViewById<View>(R.id.sub)
        val plus = layout.findViewById<View>(R.id.plus)

        // Declared before the sub and plus listeners, which capture the variable and call whatever
        // lambda it holds at click time, so the assignment made further down takes effect.
        var resetNum: (Int) -> Unit = {}

        sub.setOnClickListener {
            if (countNum > 1) {
                countNum--
                num.text = countNum.toString()
                resetNum(countNum)
            }
        }
        plus.setOnClickListener {
            countNum++
            num.text = countNum.toString()
            resetNum(countNum)
        }
        loading.visibility = View.GONE

        // A missing or unparseable retail_price falls back to 0 and shows 0.00. With "12.5" and a
        // count of 3 the total reads 37.50.
        var goodPrice = try {
            data.s("retail_price").toFloat()
        } catch (ignore: Exception) {
            0f
        }
        price.text = context.getString(R.string.price, String.format("%.2f", goodPrice * countNum))
        resetNum = { n ->
            price.text = context.getString(R.string.price, String.format("%.2f", n * goodPrice))
        }
        val resetPriceWithNum = {
            price.text = context.getString(R.string.price, String.format("%.2f", countNum * goodPrice))
        }

        add.setOnClickListener {
            loading.visibility = View.VISIBLE
            // Copies the count at tap time, so later plus or minus taps do not change this
            // request.
            val goodNum = Ref.IntRef().apply { element = countNum }
            if (groupId.isEmpty()) AddCartClickListener(this, context, loading, goodID, storeID, goodNum, Ref.ObjectRef<String>().apply { element = "" }, close).onClick(it)
            else GoodPopCartClick(this, context, loading, goodID, storeID, id, groupId, goodNum, close).onClick(it)
            // close runs as soon as onClick returns, not when the request finishes; the listener
            // also receives close.
            close()
        }
    }


    /**
     * Binds goods priced per variant, with rows from the attribute array under the only enabled
     * tab. chooseId and priceValue are Refs handed to AttrListBuilder, which writes the selected
     * id and unit price into them; its callback copies that price into goodPrice before the total
     * is redrawn.
     */
    fun build1(json: String, goodID: String, storeID: String,close:()->Unit) {
        val context = root.context
        val activity = root.context as BaseActivity
        val layout = root.getChildAt(0) as FrameLayout

        val loading = layout.findViewById<View>(R.id.loading)

        root.findViewById<RadioButton>(R.id.titleBtn1).apply {
            isEnabled = true
            setOnClickListener { }
        }
        root.findViewById<RadioButton>(R.id.titleBtn2).apply {
            isEnabled = false
            setOnClickListener { }
        }

        val attrList = layout.findViewById<FrameLayout>(R.id.attrList).apply {
            removeAllViews()
        }
        layout.findViewById<RadioGroup>(R.id.titleRg).apply {
            check(R.id.titleBtn1)
        }

        val data = SafeJson().load(json).o("data")

        layout.findViewById<View>(R.id.close).apply {
            setOnClickListener { activity.onBackPressed() }
        }
        val image = layout.findViewById<ImageView>(R.id.image)

        val name = layout.findViewById<TextView>(R.id.name).apply {
            text = data.s("goods_name")
        }

        val price = layout.findViewById<TextView>(R.id.price)
        val add = layout.findViewById<View>(R.id.add)
        var countNum = 1
        val num = layout.findViewById<TextView>(R.id.num).apply {
            text = countNum.toString()
        }
        val sub = layout.findViewById<View>(R.id.sub)
        val plus = layout.findViewById<View>(R.id.plus)

        var resetNum: (Int) -> Unit = {}

        sub.setOnClickListener {
            if (countNum > 1) {
                countNum--
                num.text = countNum.toString()
                resetNum(countNum)
            }
        }
        plus.setOnClickListener {
            countNum++
            num.text = countNum.toString()
            resetNum(countNum)
        }
        loading.visibility = View.GONE

        var goodPrice = 0f
        // Shows a bare "0" until the chosen attributes match a variant.
        price.text = "0"

        resetNum = { n ->
            price.text = context.getString(R.string.price, String.format("%.2f", n * goodPrice))
        }
        val resetPriceWithNum = {
            price.text = context.getString(R.string.price, String.format("%.2f", countNum * goodPrice))
        }


        // The add listener passes this Ref object itself, not its current string, so
        // AddCartClickListener gets the same holder the attribute rows write to.
        val chooseId = Ref.ObjectRef<String>().apply { element = "" }
        val priceValue = Ref.FloatRef()
        // Reloads the goods picture every time the list is built. Each category row starts on its
        // first option; the chosen ids give the variant's picture, unit price and goods_attr_id,
        // and the count is kept. A count of 2 with "9.9" shows 19.80.
        val buildAttrList: (json: SafeJson, attrList: FrameLayout) -> Unit = { attrJson, box ->
            GlideHelper().load(activity, data.s("goods_picture"), image)
            AttrListBuilder(data, activity, image, priceValue, chooseId, {
                // Takes the unit price written by AttrListBuilder and multiplies it by the current
                // count; later plus or minus taps reuse this price through resetNum.
                goodPrice = priceValue.element
                resetPriceWithNum()
            }, BuildChildAttr)(attrJson, box)
        }

        buildAttrList(data.a("attribute"),attrList)


        add.setOnClickListener {
            loading.visibility = View.VISIBLE
            // A fresh IntRef holds the count at tap time, and close follows straight after
            // onClick.
            AddCartClickListener(this, context, loading, goodID, storeID, Ref.IntRef().apply { element = countNum }, chooseId, close).onClick(it)
            close()
        }
    }

    /**
     * Same flow as build1 for the second attribute set: only the second tab is enabled and
     * checked, and the rows come from attribute2.
     */
    fun build2(json: String, goodID: String, storeID: String,close: () -> Unit) {
        val context = root.context
        val activity = root.context as BaseActivity
        val layout = root.getChildAt(0) as FrameLayout

        val loading = layout.findViewById<View>(R.id.loading)

        root.findViewById<RadioButton>(R.id.titleBtn1).apply {
            // Disabling the first tab keeps the RadioGroup on the second one, since the user
            // cannot select a disabled button.
            isEnabled = false
            setOnClickListener { }
        }
        root.findViewById<RadioButton>(R.id.titleBtn2).apply {
            isEnabled = true
            setOnClickListener { }
        }

        val attrList = layout.findViewById<FrameLayout>(R.id.attrList).apply {
            removeAllViews()
        }
        layout.findViewById<RadioGroup>(R.id.titleRg).apply {
            check(R.id.titleBtn2)
        }

        val data = SafeJson().load(json).o("data")

        layout.findViewById<View>(R.id.close).apply {
            setOnClickListener { activity.onBackPressed() }
        }
        val image = layout.findViewById<ImageView>(R.id.image)

        val name = layout.findViewById<TextView>(R.id.name).apply {
            text = data.s("goods_name")
        }

        val price = layout.findViewById<TextView>(R.id.price)
        val add = layout.findViewById<View>(R.id.add)
        var countNum = 1
        val num = layout.findViewById<TextView>(R.id.num).apply {
            text = countNum.toString()
        }
        val sub = layout.findViewById<View>(R.id.sub)
        val plus = layout.findViewById<View>(R.id.plus)

        var resetNum: (Int) -> Unit = {}

        sub.setOnClickListener {
            if (countNum > 1) {
                countNum--
                num.text = countNum.toString()
                resetNum(countNum)
            }
        }
        plus.setOnClickListener {
            countNum++
            num.text = countNum.toString()
            resetNum(countNum)
        }
        loading.visibility = View.GONE

        var goodPrice = 0f
        price.text = "0"

        resetNum = { n ->
            price.text = context.getString(R.string.price, String.format("%.2f", n * goodPrice))
        }
        val resetPriceWithNum = {
            price.text = context.getString(R.string.price, String.format("%.2f", countNum * goodPrice))
        }


        val chooseId = Ref.ObjectRef<String>().apply { element = "" }
        val priceValue = Ref.FloatRef()
        val buildAttrList:( json: SafeJson,attrList: FrameLayout)->Unit = { attrJson, box ->
            GlideHelper().load(activity, data.s("goods_picture"), image)
            AttrListBuilder(data, activity, image, priceValue, chooseId, {
                goodPrice = priceValue.element
                resetPriceWithNum()
            }, BuildChildAttr)(attrJson, box)
        }

        buildAttrList(data.a("attribute2"),attrList)


        add.setOnClickListener {
            loading.visibility = View.VISIBLE
            AddCartClickListener(this, context, loading, goodID, storeID, Ref.IntRef().apply { element = countNum }, chooseId, close).onClick(it)
            close()
        }
    }

    /**
     * Binds goods with two attribute sets behind two enabled tabs, starting on the first. Unlike
     * build1 and build2, its rows come from GoodPopChildAttrBuilder, and the total starts from
     * retail_price instead of "0".
     */
    fun build3(json: String, goodID: String, storeID: String,close:()->Unit) {
        val context = root.context
        val activity = root.context as BaseActivity
        val layout = root.getChildAt(0) as FrameLayout

        val loading = layout.findViewById<View>(R.id.loading)

        val btn1 = root.findViewById<RadioButton>(R.id.titleBtn1).apply {
            isEnabled = true
            setOnClickListener { }
        }
        val btn2 = root.findViewById<RadioButton>(R.id.titleBtn2).apply {
            isEnabled = true
            setOnClickListener { }
        }

        val attrList = layout.findViewById<FrameLayout>(R.id.attrList).apply {
            removeAllViews()
        }
        layout.findViewById<RadioGroup>(R.id.titleRg).apply {
            check(R.id.titleBtn1)
        }

        val data = SafeJson().load(json).o("data")

        layout.findViewById<View>(R.id.close).apply {
            setOnClickListener { activity.onBackPressed() }
        }
        val image = layout.findViewById<ImageView>(R.id.image)

        val name = layout.findViewById<TextView>(R.id.name).apply {
            text = data.s("goods_name")
        }

        val price = layout.findViewById<TextView>(R.id.price)
        val add = layout.findViewById<View>(R.id.add)
        var countNum = 1
        val num = layout.findViewById<TextView>(R.id.num).apply {
            text = countNum.toString()
        }
        val sub = layout.findViewById<View>(R.id.sub)
        val plus = layout.findViewById<View>(R.id.plus)

        var resetNum: (Int) -> Unit = {}

        sub.setOnClickListener {
            if (countNum > 1) {
                countNum--
                num.text = countNum.toString()
                resetNum(countNum)
            }
        }
        plus.setOnClickListener {
            countNum++
            num.text = countNum.toString()
            resetNum(countNum)
        }
        loading.visibility = View.GONE

        var goodPrice = 0f
        // A missing or non-numeric price shows as 0.00 until an attribute matches.
        goodPrice = data.s("retail_price").toFloatOrNull() ?: 0f
        // The count is 1 at this point, so the first total is the unit price alone; "8" shows
        // 8.00.
        price.text = context.getString(R.string.price, String.format("%.2f", goodPrice))

        resetNum = { n ->
            price.text = context.getString(R.string.price, String.format("%.2f", n * goodPrice))
        }
        val resetPriceWithNum = {
            price.text = context.getString(R.string.price, String.format("%.2f", countNum * goodPrice))
        }


        // Both tabs share one chooseId and one priceValue, and switching tabs keeps countNum.
        // After a switch, the total is the kept count times the price the new rows report through
        // the callback.
        val chooseId = Ref.ObjectRef<String>().apply { element = "" }
        val priceValue = Ref.FloatRef()
        val buildAttrList: (json: SafeJson, attrList: FrameLayout) -> Unit = { attrJson, box ->
            GlideHelper().load(activity, data.s("goods_picture"), image)
            AttrListBuilder(data, activity, image, priceValue, chooseId, {
                goodPrice = priceValue.element
                resetPriceWithNum()
            }, GoodPopChildAttrBuilder)(attrJson, box)
        }

        buildAttrList(data.a("attribute"),attrList)

        // each tab rebuilds the attribute list from its own attribute set
        btn1.setOnClickListener {
            // Rows from the other tab are removed before the new set is built into the same box.
            attrList.removeAllViews()
            buildAttrList(data.a("attribute"), attrList)
        }
        btn2.setOnClickListener {
            attrList.removeAllViews()
            buildAttrList(data.a("attribute2"), attrList)
        }


        // Sends the count with whatever chooseId holds at tap time, after the tab switches and row
        // choices made so far; close runs right after onClick.
        add.setOnClickListener {
            loading.visibility = View.VISIBLE
            AddCartClickListener(this, context, loading, goodID, storeID, Ref.IntRef().apply { element = countNum }, chooseId, close).onClick(it)
            close()
        }
    }
}
