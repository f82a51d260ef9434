// Stand-in for the SwipeRecyclerView library's SwipeMenuItemClickListener (not served for
// androidx): hears taps on menu buttons.
package com.yanzhenjie.recyclerview.swipe;

public interface SwipeMenuItemClickListener {
    void onItemClick(SwipeMenuBridge menuBridge);
}
