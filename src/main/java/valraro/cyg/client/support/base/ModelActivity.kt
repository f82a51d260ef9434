package valraro.cyg.client.support.base

import android.os.Bundle

import valraro.cyg.client.support.activity.BaseActivity

/**
 * Sets the content to layout() and then runs initial().
 */
abstract class ModelActivity : BaseActivity() {
    abstract fun layout(): Int

    abstract fun initial()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout())
        initial()
    }
}
