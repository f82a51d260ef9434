/*
 * Declares staged builder chains in which each call returns the interface for the next step, so
 * the compiler accepts the calls only in the written order, such as drawOn, onLayout, onSize,
 * bindView, bindData and then build for the simple chain. Every chain ends in a public build
 * interface. Its build either yields an LbController or, for the two scroll chains, takes a lambda
 * with LbController as receiver. The earlier stages are internal, so code outside the module can
 * only name a finished stage. Nothing here holds state.
 */
package valraro.cyg.client.support.view

import android.view.View
import android.widget.FrameLayout
import java.util.HashMap

/**
 * Serves only as a namespace for the nested interfaces and declares no members of its own.
 */
class ListBuilderInterface {
    internal interface SimpleDraw {
        fun drawOn(container: FrameLayout): SimpleLayout
    }

    internal interface SimpleLayout {
        fun onLayout(layout: Int): SimpleOnSize
    }

    internal interface SimpleOnSize {
        fun onSize(size: () -> Int): SimpleBindView
    }

    internal interface SimpleBindView {
        /**
         * The lambda has a HashMap<String, Any> receiver, so the caller fills entries directly
         * inside it. bindData takes the same shape, and both must be supplied before any build
         * overload becomes reachable.
         */
        fun bindView(bind: HashMap<String, Any>.() -> Unit): SimpleBindData
    }

    internal interface SimpleBindData {
        fun bindData(bind: HashMap<String, Any>.() -> Unit): SimpleBuild
    }

    interface SimpleBuild {
        fun build(): LbController

        fun build(top: Int, bottom: Int): LbController

        fun buildRow(row: Int): LbController

        fun buildHori(left: Int, right: Int): LbController
    }

    /**
     * The complex chain wraps the row steps in head and foot: draw, head, onLayout, onSize,
     * bindView, bindData, foot, then build. head and foot each take a layout Int and a callback
     * that receives a View.
     */
    internal interface ComplexDraw {
        fun draw(container: FrameLayout): ComplexHead
    }

    internal interface ComplexHead {
        fun head(layout: Int, bind: (View) -> Unit): ComplexLayout
    }

    internal interface ComplexLayout {
        fun onLayout(layout: Int): ComplexSize
    }

    internal interface ComplexSize {
        fun onSize(size: () -> Int): ComplexViewBind
    }

    internal interface ComplexViewBind {
        fun bindView(bind: HashMap<String, Any>.() -> Unit): ComplexDataBind
    }

    internal interface ComplexDataBind {
        fun bindData(bind: HashMap<String, Any>.() -> Unit): ComplexFoot
    }

    internal interface ComplexFoot {
        fun foot(layout: Int, bind: (View) -> Unit): ComplexBuild
    }

    /**
     * Unlike SimpleBuild, this stage offers only build with no arguments or with top and bottom
     * Ints.
     */
    interface ComplexBuild {
        fun build(): LbController

        fun build(top: Int, bottom: Int): LbController
    }

    internal interface SingleDraw {
        fun drawOn(container: FrameLayout): SingleLayout
    }

    internal interface SingleLayout {
        fun onLayout(layout: Int): SingleBind
    }

    internal interface SingleBind {
        fun bind(viewBind: (View) -> Unit): SingleBuild
    }

    /**
     * The single chain skips the size and map-binding steps: one layout and one View callback,
     * then build, optionally with the isHorizon flag.
     */
    interface SingleBuild {
        fun build(): LbController

        fun build(isHorizon: Boolean): LbController
    }

    internal interface MultiListDraw {
        fun drawOn(container: FrameLayout): MultiListStart
    }

    internal interface MultiListItem {
        fun withItem(layout: Int, bind: (View) -> Unit): MultiListMore
    }

    internal interface MultiListItemList {
        fun withList(
            layout: Int,
            size: () -> Int,
            viewBind: HashMap<String, Any>.() -> Unit,
            dataBind: HashMap<String, Any>.() -> Unit
        ): MultiListMore

        /**
         * Matches the overload above except for the extra noData Int.
         */
        fun withList(
            layout: Int,
            size: () -> Int,
            viewBind: HashMap<String, Any>.() -> Unit,
            dataBind: HashMap<String, Any>.() -> Unit,
            noData: Int
        ): MultiListMore
    }

    /**
     * MultiListStart lacks MultiListBuild, so at least one withItem or withList call must follow
     * drawOn before build is reachable.
     */
    internal interface MultiListStart : MultiListItem, MultiListItemList

    interface MultiListBuild {
        fun build(): LbController
    }

    /**
     * Each add returns MultiListMore again, so any number of withItem and withList calls can
     * follow in any mix before build.
     */
    internal interface MultiListMore : MultiListItem, MultiListItemList,
        MultiListBuild

    internal interface ScrollItemDraw {
        fun drawOn(container: FrameLayout): ScrollItemLayout
    }

    internal interface ScrollItemLayout {
        fun onLayout(layout: Int): ScrollItemBind
    }

    internal interface ScrollItemBind {
        fun onBind(bind: View.() -> Unit): ScrollItemPadding
    }

    internal interface ScrollItemPadding {
        fun onPadding(top: Int, main: Int): ScrollItemBuild
    }

    /**
     * build returns nothing, so the LbController is reachable only as the receiver of the next
     * lambda.
     */
    interface ScrollItemBuild {
        fun build(next: LbController.() -> Unit)
    }

    internal interface ScrollListDraw {
        fun drawOn(container: FrameLayout): ScrollListLayout
    }

    internal interface ScrollListLayout {
        fun onLayout(layout: Int): ScrollListSize
    }

    internal interface ScrollListSize {
        fun onSize(size: () -> Int): ScrollListViewBind
    }

    internal interface ScrollListViewBind {
        fun bindView(viewBind: HashMap<String, Any>.() -> Unit): ScrollListDataBind
    }

    internal interface ScrollListDataBind {
        fun bindData(dataBind: HashMap<String, Any>.() -> Unit): ScrollListPadding
    }

    /**
     * This step takes top and bottom Ints, whereas ScrollItemPadding takes top and main.
     */
    internal interface ScrollListPadding {
        fun onPadding(top: Int, bottom: Int): ScrollListBuild
    }

    interface ScrollListBuild {
        fun build(next: LbController.() -> Unit)
    }

}
