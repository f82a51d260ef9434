/*
 * Animates popup sheets built from a layout resource. The inflated layout is wrapped in a
 * full-screen PopupWindow with a black dimming shade inserted behind it, and the caller gets the
 * sheet plus show and hide callbacks. pop morphs an anchor view into the sheet's content through
 * animPop, while popFromBottom slides the content up from below. Each path first shows the window
 * invisibly so its views get laid out, then reads their sizes in posted runnables and builds
 * paired show and hide AnimatorSets. It then dismisses the window until the caller invokes
 * showSheet; hideSheet runs the hide set and dismisses the window once animDuration has passed.
 */
package valraro.cyg.client.support.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.PopupWindow

/**
 * Holds no state; each call builds its own window, handler and animators.
 */
class PopWindow {

    /**
     * Expects upperView's child 0 to be the shade and child 1 the content. It builds mirrored
     * animations between lowerView and content and passes their start functions to next.
     */
    internal fun animPop(lowerView: View, upperView: ViewGroup, animDuration: Long,
                        next: (showAnim: () -> Unit, hideAnim: () -> Unit) -> Unit) {
        val shade = upperView.getChildAt(0)
        val content = upperView.getChildAt(1)
        val handler = Handler()
        // Top-left pivots keep the left and top edges fixed while scaling, which the translation
        // offsets below rely on.
        lowerView.pivotX = 0F
        lowerView.pivotY = 0F
        content.pivotX = 0F
        content.pivotY = 0F

        lowerView.post(object : Runnable {
            override fun run() {
                upperView.visibility = View.INVISIBLE
                // The nested posts delay reading positions and sizes until lowerView, and then
                // content, have been laid out; read any earlier, widths and heights could still be
                // zero.
                content.post(object : Runnable {
                    override fun run() {
                        val lx = lowerView.x
                        val ly = lowerView.y
                        val lwidth = lowerView.width.toFloat()
                        val lheight = lowerView.height.toFloat()
                        val cx = content.x
                        val cy = content.y
                        val cwidth = content.width
                        val cheight = content.height

                        // Example: lowerView at x=100 with width 200 and content at x=0 with width
                        // 1000 give ox=-100 and sx=5, which move the anchor onto the content. They
                        // also give cox=100 and csx=0.2, which start the content on the anchor. A
                        // zero width or height on either view makes these scales infinite or NaN.
                        val ox = cx - lx
                        val oy = cy - ly
                        val sx = cwidth / lwidth
                        val sy = cheight / lheight
                        val cox = lx - cx
                        val coy = ly - cy
                        val csx = lwidth / cwidth
                        val csy = lheight / cheight

                        val lvXshow = ObjectAnimator.ofFloat(lowerView, "translationX", 0F, ox)
                        val lvYshow = ObjectAnimator.ofFloat(lowerView, "translationY", 0F, oy)
                        // ObjectAnimator derives the setter setScaleX from this property name.
                        val lvXscaleShow = ObjectAnimator.ofFloat(lowerView, "ScaleX", 1F, sx)
                        val lvYscaleShow = ObjectAnimator.ofFloat(lowerView, "ScaleY", 1F, sy)
                        // The anchor fades out while the content fades in, so the two appear to
                        // turn into each other.
                        val lvAlphaShow = ObjectAnimator.ofFloat(lowerView, "alpha", 1F, 0F)

                        val cvXshow = ObjectAnimator.ofFloat(content, "translationX", cox, 0F)
                        val cvYshow = ObjectAnimator.ofFloat(content, "translationY", coy, 0F)
                        val cvXscaleShow = ObjectAnimator.ofFloat(content, "ScaleX", csx, 1F)
                        val cvYscaleShow = ObjectAnimator.ofFloat(content, "ScaleY", csy, 1F)
                        val cvAlphaShow = ObjectAnimator.ofFloat(content, "alpha", 0F, 1F)

                        // The shade only dims to 20% black, so the screen behind stays visible.
                        val shAlphaShow = ObjectAnimator.ofFloat(shade, "alpha", 0F, 0.2F)

                        val showp = AnimatorSet()
                        showp.play(lvXshow).with(lvYshow).with(lvXscaleShow).with(lvYscaleShow).with(lvAlphaShow).with(cvXshow)
                                .with(cvYshow).with(cvXscaleShow).with(cvYscaleShow).with(cvAlphaShow).with(shAlphaShow)
                        // Showing runs 1.5 times as long as hiding: 250 * 3 / 2 gives 375 ms in
                        // integer math.
                        showp.duration = animDuration * 3 / 2
                        showp.interpolator = AccelerateDecelerateInterpolator()
                        // The sheet is made visible before the set starts, so the animation's
                        // first frames are drawn.
                        val showAnim = {
                            upperView.visibility = View.VISIBLE
                            showp.start()
                        }

                        // Each hide animator plays its show counterpart in reverse, returning the
                        // anchor to its original place, size and opacity.
                        val lvXhide = ObjectAnimator.ofFloat(lowerView, "translationX", ox, 0F)
                        val lvYhide = ObjectAnimator.ofFloat(lowerView, "translationY", oy, 0F)
                        val lvXscaleHide = ObjectAnimator.ofFloat(lowerView, "ScaleX", sx, 1F)
                        val lvYscaleHide = ObjectAnimator.ofFloat(lowerView, "ScaleY", sy, 1F)
                        val lvAlphaHide = ObjectAnimator.ofFloat(lowerView, "alpha", 0F, 1F)

                        val cvXhide = ObjectAnimator.ofFloat(content, "translationX", 0F, cox)
                        val cvYhide = ObjectAnimator.ofFloat(content, "translationY", 0F, coy)
                        val cvXscaleHide = ObjectAnimator.ofFloat(content, "ScaleX", 1F, csx)
                        val cvYscaleHide = ObjectAnimator.ofFloat(content, "ScaleY", 1F, csy)
                        val cvAlphaHide = ObjectAnimator.ofFloat(content, "alpha", 1F, 0F)

                        val shAlphaHide = ObjectAnimator.ofFloat(shade, "alpha", 0.2F, 0F)

                        val hidep = AnimatorSet()
                        hidep.play(lvXhide).with(lvYhide).with(lvXscaleHide).with(lvYscaleHide).with(lvAlphaHide).with(cvXhide)
                                .with(cvYhide).with(cvXscaleHide).with(cvYscaleHide).with(cvAlphaHide).with(shAlphaHide)
                        hidep.duration = animDuration
                        hidep.interpolator = DecelerateInterpolator()
                        // The sheet turns invisible after the same time the hide set runs, once
                        // the content has shrunk back onto the anchor.
                        val hideAnim = {
                            handler.postDelayed({ upperView.visibility = View.INVISIBLE }, animDuration)
                            hidep.start()
                        }

                        // Swallow clicks on the content so they don't reach the shade behind it
                        content.setOnClickListener({})

                        // next is called only from inside both posts, so the callbacks never
                        // arrive synchronously.
                        next(showAnim, hideAnim)
                    }
                })
            }
        })
    }

    /**
     * The layout root must be a ViewGroup with at least one child. Its first child becomes the
     * content at index 1 once the shade is inserted, and view is the anchor the content grows out
     * of.
     */
    fun pop(view: View, layout: Int,
            next: (sheet: View, showSheet: () -> Unit, hideSheet: () -> Unit) -> Unit) {
        view.post(object : Runnable {
            override fun run() {
                val animDuration = 250L
                val context = view.context
                val handler = Handler()
                val sheet = View.inflate(context, layout, null) as ViewGroup
                PopupWindow(sheet, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).let({ ppw ->
                    ppw.isOutsideTouchable = true
                    ppw.isFocusable = true
                    val shade = View(context)
                    shade.setBackgroundColor(Color.BLACK)
                    // Index 0 places the shade under every layout child, which matches animPop's
                    // contract of child 0 as shade and child 1 as content.
                    sheet.addView(shade, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    // The window is shown with an invisible sheet only so its views get measured
                    // and positioned for animPop; it is dismissed again before next runs.
                    sheet.visibility = View.INVISIBLE
                    ppw.showAtLocation(view.rootView, Gravity.TOP, 0, 0)
                    animPop(view, sheet, animDuration, { showAnim, hideAnim ->
                        if (ppw.isShowing) {
                            ppw.dismiss()
                        }
                        // direct stays true unless hideSheet started the dismissal, and the
                        // dismiss listener reads it to tell the two cases apart.
                        var direct = true
                        val showSheet = {
                            ppw.showAtLocation(view.rootView, Gravity.TOP, 0, 0)
                            showAnim()
                        }
                        // The delay equals hidep's duration, so the window closes just as the
                        // animation ends.
                        val hideSheet: () -> Unit = {
                            direct = false
                            hideAnim()
                            handler.postDelayed({
                                if (ppw.isShowing) {
                                    ppw.dismiss()
                                }
                            }, animDuration)
                        }
                        // Tapping the dimmed area around the content closes the sheet with the
                        // animation.
                        shade.setOnClickListener({ hideSheet() })
                        next(sheet, showSheet, hideSheet)
                        // A dismiss not started by hideSheet (e.g. back press) still runs the hide animation
                        ppw.setOnDismissListener({
                            if (direct) {
                                hideSheet()
                                // No later dismiss is left to reset the flag
                                direct = true
                            } else {
                                direct = true
                            }
                        })
                    })
                })
            }
        })
    }

    /**
     * The window setup matches pop, but the content slides up from below instead of growing out of
     * view. Here view only supplies the context and the root to show the window on.
     */
    fun popFromBottom(view: View, layout: Int,
                      next: (sheet: View, showSheet: () -> Unit, hideSheet: () -> Unit) -> Unit) {
        view.post(object : Runnable {
            override fun run() {
                val animDuration = 250L
                val context = view.context
                val handler = Handler()
                val sheet = View.inflate(context, layout, null) as ViewGroup
                PopupWindow(sheet, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).let({ ppw ->
                    ppw.isOutsideTouchable = true
                    ppw.isFocusable = true
                    val shade = View(context)
                    shade.setBackgroundColor(Color.BLACK)
                    sheet.addView(shade, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    // An empty listener swallows taps on the content so they don't reach the shade
                    // and close the sheet.
                    sheet.getChildAt(1).setOnClickListener { }
                    sheet.visibility = View.INVISIBLE
                    ppw.showAtLocation(view.rootView, Gravity.TOP, 0, 0)
                    val content = sheet.getChildAt(1)
                    content.post(object : Runnable {
                        override fun run() {
                            // Example: content with top 1500 and height 500 has a bottom of 2000,
                            // so oyStart is 2500 and the content starts with its top at 4000, well
                            // below its resting place.
                            val oyStart = content.height + content.bottom.toFloat()
                            val cYShow = ObjectAnimator.ofFloat(content, "translationY", oyStart, 0F)
                            val shAlphaShow = ObjectAnimator.ofFloat(shade, "alpha", 0F, 0.2F)
                            val cYHide = ObjectAnimator.ofFloat(content, "translationY", 0F, oyStart)
                            val shAlphaHide = ObjectAnimator.ofFloat(shade, "alpha", 0.2F, 0F)

                            val showp = AnimatorSet().apply {
                                play(cYShow).with(shAlphaShow)
                                duration = animDuration * 3 / 2
                                // The content slides in fast and eases to a stop, then on hide
                                // speeds up as it leaves.
                                interpolator = DecelerateInterpolator()
                            }
                            val showSheet = {
                                sheet.visibility = View.INVISIBLE
                                ppw.showAtLocation(view.rootView, Gravity.TOP, 0, 0)
                                sheet.visibility = View.VISIBLE
                                showp.start()
                            }

                            val hidep = AnimatorSet().apply {
                                play(cYHide).with(shAlphaHide)
                                duration = animDuration
                                interpolator = AccelerateInterpolator()
                            }
                            // No dismiss listener is set in this method, so a dismissal not made
                            // through hideSheet closes the window without the slide-down.
                            val hideSheet: () -> Unit = {
                                hidep.start()
                                handler.postDelayed({
                                    if (ppw.isShowing) {
                                        ppw.dismiss()
                                    }
                                }, animDuration)
                            }
                            shade.setOnClickListener({ hideSheet() })

                            // This closes the measuring window; the sheet appears only after the
                            // caller invokes showSheet.
                            if (ppw.isShowing) {
                                ppw.dismiss()
                            }
                            // next receives the sheet only after the content has been laid out and
                            // both animator sets exist.
                            next(sheet, showSheet, hideSheet)
                        }
                    })
                })
            }
        })
    }
}
