/*
 * Declares the step interfaces for the swipe-list builder. Each method stores one setting and
 * returns the next step's interface, so a caller holding SimpleDraw is led through drawOn,
 * onLayout, onSize, bindView and bindData, then one build method.
 */
package valraro.cyg.client.support.view

import android.view.View
import android.widget.FrameLayout
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import java.util.HashMap

/**
 * 创建可左滑的列表的构造器
 */
class SwipeListBuilderInterface {

//====================================简单型=========================================

    interface SimpleDraw {
        fun drawOn(container: FrameLayout): SimpleLayout
    }

    interface SimpleLayout {
        fun onLayout(layout: Int): SimpleOnSize
    }

    interface SimpleOnSize {
        fun onSize(size: () -> Int): SimpleBindView
    }

    interface SimpleBindView {
        fun bindView(bind: (HashMap<String, Any>) -> Unit): SimpleBindData
    }

    interface SimpleBindData {
        fun bindData(bind: (HashMap<String, Any>) -> Unit): SimpleBuild
    }

    interface SimpleBuild {
        fun build(
            menuCreator: SwipeMenuCreator,
            menuItemClickListener: SwipeMenuItemClickListener
        ): SlbController

        /**
         * Like build, but the last position of the count uses the foot layout and is passed to
         * bind instead of the data binder.
         */
        fun buildComplex(
            menuCreator: SwipeMenuCreator,
            menuItemClickListener: SwipeMenuItemClickListener, foot: Int, bind: (View) -> Unit
        ): SlbController
    }
}
