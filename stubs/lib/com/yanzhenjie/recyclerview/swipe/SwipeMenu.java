// Stand-in for the SwipeRecyclerView library's SwipeMenu (not served for androidx): the buttons
// a SwipeMenuCreator puts on one side of a row.
package com.yanzhenjie.recyclerview.swipe;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}
