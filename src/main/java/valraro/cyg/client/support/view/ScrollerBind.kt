/*
 * Ties the scroll of RecyclerViews to views drawn over them, using three builders made by one
 * factory. WithHeadAndTab slides a head view up by as much as the top view's height, while a tab
 * view rises to y 0 and stays there. JustBar slides one bar within its own height, and JustAlpha
 * fades a view in over a scroll distance. In the two syncing builders, all lists bound by one
 * build call share a guard flag, and each change in the moved view's y scrolls the other lists by
 * the same amount. Heights and positions are read when build runs, so call it after layout.
 */
package valraro.cyg.client.support.view

import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import valraro.cyg.client.support.base.MyUtil

class ScrollerBind {

    fun scroll(): WithHeadAndTab = WithHeadAndTab()

    fun alpha(): JustAlpha = JustAlpha()

    fun bar(): JustBar = JustBar()

    class WithHeadAndTab {

        private var mTopView: LinearLayout? = null

        private val recyclerViewList = ArrayList<RecyclerView>()

        fun topView(topView: LinearLayout): WithHeadAndTab {
            mTopView = topView
            return this
        }

        fun withRecycler(recyclerView: RecyclerView): WithHeadAndTab {
            recyclerViewList.add(recyclerView)
            return this
        }

        // Takes the first child of the top view as the head and the second as the tab, and throws
        // if topView was never set.
        fun build() {
            val topView = mTopView!!

            val head = topView.getChildAt(0)
            val tab = topView.getChildAt(1)
            val height = topView.height
            // Blocks re-entrant callbacks caused by scrollBy on the sibling lists
            var scrollOther = true

            val list = ArrayList<RecyclerView>()
            val bind: (r: RecyclerView) -> Unit = fun(r: RecyclerView) {
                list.add(r)
                r.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                    // Total scroll of this list, kept outside the guard so scrollBy from a sibling
                    // still adds to it.
                    var mY = 0

                    override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
                        if (scrollOther) {
                            scrollOther = false
                            val i = mY + dy
                            // If the head is lifted no higher than this list's old offset, it
                            // follows the new offset, clamped to -height. Otherwise it is pulled
                            // back only when the offset drops below its lift, or pushed further up
                            // on forward scrolls.
                            if (mY <= -head.y) {
                                if (i < height) {
                                    head.y = -i.toFloat()
                                } else {
                                    head.y = -height.toFloat()
                                }
                            } else {
                                if (i.toFloat() < -head.y) {
                                    head.y = -i.toFloat()
                                } else if (dy > 0) {
                                    if (dy - head.y < height) {
                                        head.y -= dy
                                    } else {
                                        head.y = -height.toFloat()
                                    }
                                }
                            }
                            val y = tab.y
                            // The tab rests at tab.top and moves toward 0 as the offset grows.
                            // With tab.top 200, mY 0 and dy 50, i is 50, so tab.y goes from 200 to
                            // 150.
                            if (mY.toFloat() <= tab.top - tab.y) {
                                if (tab.top - i >= 0) {
                                    tab.y = tab.top.toFloat() - i
                                } else {
                                    tab.y = 0f
                                }
                            } else if (i.toFloat() < tab.top - tab.y) {
                                tab.y = tab.top - i.toFloat()
                            } else if (tab.y > 0 && dy > 0) {
                                if (tab.y - dy >= 0) {
                                    tab.y -= dy
                                } else {
                                    tab.y = 0f
                                }
                            }
                            // Siblings move by the tab's change so they stay aligned with it. The
                            // guard is false here, so their nested callbacks skip this block.
                            if (y != tab.y) {
                                for (view in list) {
                                    if (r != view) {
                                        view.scrollBy(0, (y - tab.y).toInt())
                                    }
                                }
                            }
                            scrollOther = true
                        }
                        mY += dy

                    }
                })
            }
            for (recyclerView in recyclerViewList) {
                bind.invoke(recyclerView)
            }
        }
    }

    class JustAlpha {

        fun bind(bar: View, recyclerView: RecyclerView, scrollHeight: Int) {

            val context = bar.context
            val util = MyUtil()
            // The threshold f is derived from scrollHeight by MyUtil.dp2px, and the bar is fully
            // opaque once mY exceeds it.
            val f = util.dp2px(context, scrollHeight)

            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                var mY = 0
                override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
                    mY += dy

                    if (mY > f) {
                        bar.alpha = 1f
                    } else {
                        // Alpha is linear in the summed scroll. With f at 200 and mY at 50, alpha
                        // is 0.25.
                        bar.alpha = mY / f
                    }
                }
            })
        }


        fun bind(bar: View, recyclerView: RecyclerView) {
            this.bind(bar, recyclerView, 96)
        }
    }

    class JustBar {

        private var mBar: View? = null

        private val recyclerViewList = ArrayList<RecyclerView>()

        fun withBar(bar: View): JustBar {
            mBar = bar
            return this
        }

        fun withRecycler(recyclerView: RecyclerView): JustBar {
            recyclerViewList.add(recyclerView)
            return this
        }

        /**
         * Throws if withBar was never called. The height is read now, so the bar must already be
         * laid out.
         */
        fun build() {
            val head = mBar!!
            val height = head.height
            // Blocks re-entrant callbacks caused by scrollBy on the sibling lists
            var scrollOther = true

            val list = ArrayList<RecyclerView>()
            val bind: (r: RecyclerView) -> Unit = fun(r: RecyclerView) {
                list.add(r)
                r.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                    var mY = 0

                    override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
                        if (scrollOther) {
                            scrollOther = false
                            val y = head.y

                            // The bar moves against dy and is clamped to between -height and 0.
                            // With height 120, head.y at -100 and dy 50, t is -150, so head.y
                            // becomes -120.
                            val t = head.y - dy
                            if (t >= -height && t <= 0) {
                                head.y = t
                            } else if (t < -height) {
                                head.y = -height.toFloat()
                            } else if (t > 0) {
                                head.y = 0f
                            }

                            // Only the clamped movement goes to the siblings, so in that example
                            // they scroll by 20, not 50.
                            if (y != head.y) {
                                for (view in list) {
                                    if (r != view) {
                                        view.scrollBy(0, (y - head.y).toInt())
                                    }
                                }
                            }

                            scrollOther = true
                        }
                        mY += dy

                    }
                })
            }
            for (recyclerView in recyclerViewList) {
                bind.invoke(recyclerView)
            }
        }
    }
}
