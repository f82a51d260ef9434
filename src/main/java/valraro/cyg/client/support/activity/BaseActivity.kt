/*
 * Lays content out behind the system bars and passes the bar sizes to registered callbacks.
 * setContentView adds a hidden view whose insets listener stores a closure over the latest insets
 * in toFitView and runs it. fitView and addFitEvent rerun that closure. onCreate also sets bar
 * flags by API level, and onBackPressed runs the newest back event before the default action.
 */
package valraro.cyg.client.support.activity

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat

import java.util.Stack

import valraro.cyg.client.support.AppEvent

/**
 * 基础Activity
 * */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Stays an empty lambda until the first insets arrive, so fitView and addFitEvent do nothing
     * before then.
     */
    protected var toFitView = {}

    /**
     * 执行fit事件
     * */
    fun fitView() {
        toFitView()
    }

    private val fitEvent = ArrayList<(Int, Int) -> Unit>()

    /**
     * 添加fit事件，添加之后会立即调用一次
     * */
    fun addFitEvent(event: (Int, Int) -> Unit) {
        fitEvent.add(event)
        // This reruns every registered event, not only the new one, with the last insets received.
        fitView()
    }

    /** Takes off an event that addFitEvent added. */
    fun removeFitEvent(event: (Int, Int) -> Unit) = fitEvent.remove(event)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Chosen once at creation; whiteStateBarText and blackStateBarText switch it later.
        if (isLightStyle()) {
            lightStateBarOrNavigation()
        } else {
            normalStateBarOrNavigation()
        }
    }

    protected fun isLightStyle() = true

    override fun setContentView(layoutResID: Int) {
        // 在布局外包一层FrameLayout，并加入一个不可见的fitsSystemWindows视图用于获取系统窗口insets
        val base = FrameLayout(this)
        val frame = View.inflate(this, layoutResID, null)
        base.addView(frame)
        val fitView = View(this)
        fitView.fitsSystemWindows = true
        fitView.visibility = View.GONE
        base.addView(fitView)

        // The listener takes over the view's own insets handling, so fitView gets no padding;
        // insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(fitView) { _, insets ->
            // 一些基础的操作eg、根据fit参数对指定的View进行fit
            toFitView = {
                // A copy: an event may add another (a tab built in a fit), which runs on its own add.
                fitEvent.toList().forEach {
                    // Each event gets (top inset, bottom inset) from the captured insets, so later
                    // fitView calls reuse them until new ones arrive.
                    it(
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetBottom
                    )
                }
            }
            fitView()
            insets
        }
        // Calls the View overload of setContentView, not this override, so it does not recurse.
        setContentView(base)
    }

    /**
     * 轻量模式 黑色字体
     */
    open fun lightStateBarOrNavigation() {
        // The LAYOUT flags let content draw under the bars, which is why fit events need the
        // insets. Below API 23 there is no light status bar flag, so window colors are set
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            this.window.statusBarColor = Color.parseColor("#40000000")
            this.window.navigationBarColor = Color.BLACK
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            this.window.navigationBarColor = Color.parseColor("#40000000")
        } else {
            this.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }

    /**
     * 常规模式 状态栏不使用黑色字体
     */
    fun normalStateBarOrNavigation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            this.window.statusBarColor = Color.parseColor("#40000000")
            this.window.navigationBarColor = Color.BLACK
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            this.window.navigationBarColor = Color.parseColor("#80000000")
        } else {
            // Same as the light mode without the light status bar flag; from API 26 the light
            // navigation bar flag is still set.
            this.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }

    /**
     * 切换为轻量模式，见lightStateBarOrNavigation
     */
    protected fun whiteStateBarText() {
        lightStateBarOrNavigation()
    }

    /**
     * 切换为常规模式，见normalStateBarOrNavigation
     */
    protected fun blackStateBarText() {
        normalStateBarOrNavigation()
    }

    /**
     * 设置半透明的导航栏底色
     */
    protected fun alphaNavigationBar() {
        // Splits at API 26, the level where the light navigation bar flag starts being set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.window.navigationBarColor = Color.parseColor("#80FFFFFF")
        } else {
            this.window.navigationBarColor = Color.parseColor("#80000000")
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only requests made with AppEvent().event are handled, as Pages.open and openM use.
        // closeAll finishes this activity and sends closeAll to its own caller, so a chain of such
        // activities closes one by one. close finishes only this one; upgrade and info are
        // forwarded while it stays open.
        if (requestCode == AppEvent().event) {
            if (resultCode == AppEvent().close) {
                finish()
            } else if (resultCode == AppEvent().upgrade) {
                setResult(AppEvent().upgrade, null)
            } else if (resultCode == AppEvent().closeAll) {
                setResult(AppEvent().closeAll, null)
                finish()
            } else if (resultCode == AppEvent().info) {
                setResult(AppEvent().info, data)
            }
        }
    }

    /**
     * Last in, first out: after addBackEvent(a) then addBackEvent(b), the first back press runs b,
     * the second a, the third the default action.
     */
    private val backEvents = Stack<() -> Unit>()

    /**
     * 添加返回事件，按下返回键时优先取出最后添加的事件执行
     * */
    fun addBackEvent(event: () -> Unit) = backEvents.push(event)

    /**
     * 清理返回事件
     * */
    protected fun clearBackEvent() = backEvents.clear()

    override fun onBackPressed() {
        if (backEvents.empty()) {
            super.onBackPressed()
        } else {
            // pop removes the event, so each one runs at most once.
            backEvents.pop()()
        }
    }
}
