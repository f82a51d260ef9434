// Stand-in for the SwipeRecyclerView library's SwipeMenuCreator (not served for androidx):
// SwipeMenuRecyclerView asks it for the menus of each new row.
package com.yanzhenjie.recyclerview.swipe;

public interface SwipeMenuCreator {
    /** Fills the menus of a new row of this view type; only the right menu is shown. */
    void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType);
}
