/*
 * Places an optional head layout and foot layout inside a FrameLayout container, then adds a
 * content FrameLayout whose top and bottom margins keep it clear of them. The setters return the
 * same instance for chaining. drawOn must run before any build method, because each build method
 * reads the container with !!. buildShadow and build() read the heights straight from layout
 * params and return the content frame. The callback build defers each step through post, chaining
 * head, then foot, then content box, and passes the box to the lambda. A resource id of zero means
 * there is no head or foot.
 */
package valraro.cyg.client.support.view

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class TabBox {
    private var mContainer: FrameLayout? = null
    /**
     * Layout resource id; zero skips inflating a head.
     */
    private var headView = 0
    /**
     * Receives the inflated head view once its height has been read.
     */
    private var headBind: (View) -> Unit = {}
    private var footView = 0
    private var footBind: (View) -> Unit = {}

    fun drawOn(container: FrameLayout): TabBox {
        this.mContainer = container
        return this
    }

    fun head(headView: Int): TabBox {
        this.headView = headView
        return this
    }

    fun head(headView: Int, bind: (View) -> Unit): TabBox {
        this.headView = headView
        this.headBind = bind
        return this
    }

    fun foot(footView: Int): TabBox {
        this.footView = footView
        return this
    }

    fun foot(footView: Int, bind: (View) -> Unit): TabBox {
        this.footBind = bind
        this.footView = footView
        return this
    }

    fun buildShadow(): FrameLayout {
        mContainer!!.apply {
            var headHeight = 0
            var footHeight = 0
            // Child indexes assume the container starts empty. The head is inflated first at index
            // 0, and the foot follows as the last child.
            if (headView != 0) {
                // With the container as root, the inflated layout is attached and ends up as child
                // 0 only when the container was empty.
                View.inflate(context, headView, this)
                getChildAt(0).apply {
                    headHeight = layoutParams.height
                    headBind(this)
                }
            }

            if (footView != 0) {
                View.inflate(context, footView, this)
                getChildAt(childCount - 1).apply {
                    // the foot height is taken from the first child of the inflated foot layout
                    footHeight = (this as ViewGroup).getChildAt(0).layoutParams.height
                    footBind(this)
                }
            }
            val contentView = FrameLayout(context)
            val contentViewP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Example: a 120px head and a 80px foot give a content frame inset 120 from the top
            // and 80 from the bottom.
            contentViewP.setMargins(0, headHeight, 0, footHeight)
            contentView.layoutParams = contentViewP
            addView(contentView)
            return contentView
        }
    }

    fun build(): FrameLayout {
        mContainer!!.apply {
            var headHeight = 0
            var footHeight = 0
            if (headView != 0) {
                View.inflate(context, headView, this)
                getChildAt(0).apply {
                    headHeight = layoutParams.height
                    headBind(this)
                }
            }

            if (footView != 0) {
                View.inflate(context, footView, this)
                getChildAt(childCount - 1).apply {
                    // No measurement happens here, so a wrap_content foot reports -2 and that
                    // value goes straight into the bottom margin.
                    footHeight = layoutParams.height
                    // The params are copied into FrameLayout params so that gravity can be set,
                    // which pins the foot to the container's bottom edge.
                    val lp = FrameLayout.LayoutParams(layoutParams)
                    lp.gravity = Gravity.BOTTOM
                    layoutParams = lp
                    footBind(this)
                }
            }
            val contentView = FrameLayout(context)
            val contentViewP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            contentViewP.setMargins(0, headHeight, 0, footHeight)
            contentView.layoutParams = contentViewP
            addView(contentView)
            return contentView
        }
    }

    /**
     * The lambda runs asynchronously, after two posted layout passes when both head and foot
     * exist, and not before build returns.
     */
    fun build(next: FrameLayout.() -> Unit) {
        val container = mContainer!!
        val context = container.context

        // The box is added after head and foot, so it is the last child, and its margins keep it
        // clear of both.
        fun addBox(top: Int, bottom: Int) {
            val box = FrameLayout(context)
            val boxParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            boxParams.setMargins(0, top, 0, bottom)
            box.layoutParams = boxParams
            container.addView(box)
            next(box)
        }

        fun addFoot(top: Int) {
            if (footView != 0) {
                container.apply {
                    View.inflate(context, footView, this)
                    getChildAt(childCount - 1).apply {
                        // measured sizes are only known after layout, so wait for it
                        post {
                            val h = layoutParams.height
                            val footParams = FrameLayout.LayoutParams(layoutParams)
                            footParams.gravity = Gravity.BOTTOM
                            layoutParams = footParams
                            footBind(this)
                            // wrap_content / match_parent feet use the measured height
                            addBox(top, if (h < 0) height else h)
                        }
                    }
                }
            } else addBox(top, 0)
        }

        fun addHead() {
            if (headView != 0) {
                container.apply {
                    View.inflate(context, headView, this)
                    getChildAt(0).apply {
                        post {
                            val h = layoutParams.height
                            headBind(this)
                            // wrap_content / match_parent heads use the measured height
                            if (h < 0) addFoot(height)
                            else addFoot(h)
                        }
                    }
                }
            } else addFoot(0)
        }

        addHead()
    }
}
