/*
 * Builds a two-page pager over a FrameLayout: the first page is a list showing the web layout, and
 * the second is a list of size items. One ScrollerBind, tied to the header's LinearLayout, is
 * given both recycler views and is built once the second list exists. Then next receives that
 * list's controller and the pager.
 */
package valraro.cyg.client.support.view

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import java.util.HashMap

class GoodPager {

    fun build(main: FrameLayout,
              webLayout: Int, webBind: (View) -> Unit,
              size: () -> Int, layout: Int,
              viewBind: HashMap<String, Any>.() -> Unit,
              dataBind: HashMap<String, Any>.() -> Unit,
              next: (LbController, ViewPager) ->Unit ){
        // Expects main's first child to be a LinearLayout holding the header at index 0 and the
        // tab bar at index 1; otherwise the cast fails.
        val head = (main.getChildAt(0) as LinearLayout).getChildAt(0)
        val tab = (main.getChildAt(0) as LinearLayout).getChildAt(1)
        // Posted so that the heights of main, the header and the tab bar are measured before they
        // are used to size the paddings.
        main.post {
            val scrollBind =
                ScrollerBind().scroll()
                    .topView(head.parent as LinearLayout)
            ViewPagerBuilder().drawOn(main).onSize(2).build {
                val webBox = this[0] as FrameLayout
                val listBox = this[1] as FrameLayout
                val viewPager = this[2] as ViewPager

                ListBuilder().scrollItem().drawOn(webBox)
                    .onLayout(webLayout)
                    .onBind {
                        // Makes the web item at least as tall as main, with top padding that
                        // leaves room for the tab bar.
                        minimumHeight = main.height
                        setPadding(0,
                            tab.layoutParams.height,
                            0,0)
                        webBind(this) // bind web view
                    }.onPadding(head.height, 0).build {
                        scrollBind.withRecycler(recyclerView())

                        /* list */
                        val builder = {
                            ListBuilder().scrollList().drawOn(listBox)
                                .onLayout(layout).onSize(size)
                                .bindView(viewBind)
                                .bindData(dataBind)
                                .onPadding(head.height + tab.layoutParams.height,
                                    main.height - tab.layoutParams.height)
                                .build {
                                    scrollBind.withRecycler(recyclerView())
                                    scrollBind.build()
                                    next(this, viewPager)
                                }
                        }
                        builder()
                    }
            }
        }
    }
}
