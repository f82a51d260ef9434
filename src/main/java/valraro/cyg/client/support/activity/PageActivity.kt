/*
 * Adds swipe-to-go-back through Slidr and two more result codes on top of ModelActivity. onCreate
 * attaches Slidr and stores a lambda that locks or unlocks it, which slideEnable calls.
 * onActivityResult finishes this page and forwards the result upward for clearPage, or for msg
 * when the data carries clear=true.
 */
package valraro.cyg.client.support.activity

import android.content.Intent
import android.os.Bundle

import com.r0adkll.slidr.Slidr

import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.base.ModelActivity

/**
 * 功能页面，支持滑动返回
 * */
abstract class PageActivity : ModelActivity() {
    /**
     * Does nothing until onCreate replaces it, so slideEnable called earlier has no effect.
     */
    private var applySlideEnable: (Boolean) -> Unit = {}

    /**
     * 设置滑动返回
     * */
    fun slideEnable(enable: Boolean) {
        this.applySlideEnable(enable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val si = Slidr.attach(this)
        this.applySlideEnable = {
            if (it) {
                si.unlock()
            } else {
                si.lock()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppEvent().event) {
            if (resultCode == AppEvent().clearPage) {
                setResult(AppEvent().clearPage, data)
                finish()
            }
        }
        // Null data or a missing extra counts as false.
        val requestAll = data?.getBooleanExtra("clear", false) ?: false
        if (requestCode == AppEvent().event) {
            if (resultCode == AppEvent().msg && requestAll) {
                setResult(AppEvent().msg, data)
                finish()
            }
        }
    }
}
