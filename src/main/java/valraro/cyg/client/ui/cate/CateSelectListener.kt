/*
 * Rebuilds the right-hand panel of a category screen for a first-level index cate1 and a
 * second-level index cate2. If the tab holds a pending jump ID, it first scrolls the left list to
 * cate1, runs the handler registered for that ID or CateSelectEmpty, and clears the ID so the jump
 * runs once. Rendering then takes one of three layouts. Entries whose first sub-category is named
 * "none" get a flat goods grid. A selected sub-category with no goods gets the sub-category row
 * plus a refresh cell. Otherwise it gets the sub-category row, a divider and a goods grid.
 */
package valraro.cyg.client.ui.cate

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import java.util.HashMap

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.view.LbController
import valraro.cyg.client.support.view.RpGridRecycler

class CateSelectListener(
        internal val tab: CateTab,
        internal val leftController: LbController,
        private val selectEvent: HashMap<String, () -> Unit>,
        private val rightBox: FrameLayout,
        private val context: Context
) : (Int, Int) -> Unit {

    override fun invoke(cate1: Int, cate2: Int) {
        // An empty toGotoID means no jump is pending.
        if (tab.toGotoID != "") {
            leftController.recyclerView().scrollToPosition(cate1)
            val function = selectEvent[tab.toGotoID]
            (function ?: CateSelectEmpty).invoke()
            tab.toGotoID = ""
        }

        // This check comes before removeAllViews, so the previous panel stays visible while data
        // is empty or a second-level request is running.
        if (tab.data.size == 0 || tab.requestingCate2) {
            return
        }

        // Clears the panel so each call replaces the old layout instead of stacking on it.
        rightBox.removeAllViews()
        // cate1 must be a valid index into tab.data, or this throws.
        val item = tab.data[cate1]


        // A first sub-category named "none" means the goods are shown without a sub-category row
        if (item.list.size == 0 || item.list[0].name == "none") {
            // Inside this branch the condition holds only when the list is empty, because
            // otherwise the first name is "none".
            if (item.list.size == 0 || item.list[0].name != "none") {
                View.inflate(context, R.layout.cate_no_cate2, rightBox)
                return
            }

            // cate2 picks which entry's goods to show. For example, cate2 = 0 takes the "none"
            // entry itself.
            val item2 = item.list[cate2]
            if (item2.list.size == 0) {
                View.inflate(context, R.layout.cate_no_cate2, rightBox)
                return
            }

            // A 3-column grid with one cell per good, read back by the "index" each cell carries.
            RpGridRecycler()
                    .childList(R.layout.item13, item2.list.size, 3, GoodsCellViewFinder, { views ->
                        val index = views["index"] as Int
                        val data2 = item2.list[index]
                        val activity = context as Activity
                        val image = views["image"] as ImageView
                        GlideHelper().load(activity, data2.img, image)
                        (views["text"] as TextView).setText(data2.name)
                        (views["price"] as TextView).setText(context.getString(R.string.price, data2.price))
                        val root = views["root"] as View
                        // Unlike the main layout, this path passes no "is_discount" extra.
                        root.setOnClickListener {
                            Pages(context, AllGood::class.java)
                                    .with("name", data2.id)
                                    .with("title", data2.name)
                                    .with("num", tab.getCartNum())
                                    .open()
                        }
                    })
                    .buildOn(rightBox)
            return
        }

        // item1 is the selected sub-category; cate2 must index item.list.
        val item1 = item.list[cate2]
        if (item1.list.size == 0) {
            // Shows every sub-category as a radio row, then a divider, then one refresh cell whose
            // binder receives this listener.
            RpGridRecycler()
                    .childList(R.layout.cate_item, item.list.size, 3, { views ->
                        val root = views["root"] as View
                        views["text"] = root.findViewById(R.id.text)
                    }, { views ->
                        val i = views["index"] as Int
                        val text = views["text"] as RadioButton
                        text.setText(item.list[i].name)
                        // Only the selected button is checked. Every other button switches
                        // sub-category through tab.showCateMore.
                        if (i == cate2) {
                            text.setChecked(true)
                        } else {
                            text.setOnClickListener {
                                tab.showCateMore(cate1, i)
                            }
                        }
                    })
                    .itemView(R.layout.line, {})
                    .childList(R.layout.cate_no_cate2, 1, 1, RefreshViewFinder, RefreshClickBinder(this))
                    .buildOn(rightBox)

            return
        }

        // The main layout shows the sub-category row, a divider, and a 3-column grid of item1's
        // goods.
        RpGridRecycler()
                .childList(R.layout.cate_item, item.list.size, 3, { views ->
                    val root = views["root"] as View
                    views["text"] = root.findViewById(R.id.text)
                }, { views ->
                    val i = views["index"] as Int
                    val text = views["text"] as RadioButton
                    // Names are trimmed here but not in the empty-goods layout.
                    text.setText(item.list[i].name.trim())
                    if (i == cate2) {
                        text.setChecked(true)
                    } else {
                        // Unchecks explicitly so that only index cate2 appears checked.
                        text.setChecked(false)
                        text.setOnClickListener {
                            tab.showCateMore(cate1, i)
                        }
                    }
                })
                .itemView(R.layout.line, {})
                .childList(R.layout.item13, item1.list.size, 3, { views ->
                    val root = views["root"] as View
                    views["image"] = root.findViewById(R.id.image)
                    views["text"] = root.findViewById(R.id.text)
                    views["price"] = root.findViewById(R.id.price)
                }, { views ->
                    val i = views["index"] as Int
                    val data2 = item1.list[i]
                    // Runs on every cell bind and records the sub-category whose goods are shown.
                    tab.category_id = item1.id
                    GlideHelper().load(context as Activity, data2.img, views["image"] as ImageView)
                    (views["text"] as TextView).setText(data2.name)
                    (views["price"] as TextView).setText(context.getString(R.string.price, data2.price))
                    val root = views["root"] as View
                    root.setOnClickListener {
                        // Opens the goods page with the discount flag, id, name and the tab's
                        // current cart count.
                        Pages(context, AllGood::class.java)
                                .with("is_discount", data2.discount)
                                .with("name", data2.id)
                                .with("title", data2.name)
                                .with("num", tab.getCartNum())
                                .open()
                    }
                })
                .buildOn(rightBox)
    }
}
