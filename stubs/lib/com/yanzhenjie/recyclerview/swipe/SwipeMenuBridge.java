// Stand-in for the SwipeRecyclerView library's SwipeMenuBridge (not served for androidx): tells a
// SwipeMenuItemClickListener which row's menu was tapped and closes that menu.
package com.yanzhenjie.recyclerview.swipe;

public class SwipeMenuBridge {
    private final int adapterPosition;
    private final Runnable closer;

    SwipeMenuBridge(int adapterPosition, Runnable closer) {
        this.adapterPosition = adapterPosition;
        this.closer = closer;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }

    public void closeMenu() {
        closer.run();
    }
}
