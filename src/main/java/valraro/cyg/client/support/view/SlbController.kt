/*
 * Contract exposing a SwipeMenuRecyclerView together with a refresh action.
 */
package valraro.cyg.client.support.view

import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

interface  SlbController{

    fun recyclerView(): SwipeMenuRecyclerView
    fun refresh()
}
