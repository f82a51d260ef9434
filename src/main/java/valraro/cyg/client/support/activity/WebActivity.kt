/*
 * Base for screens that load content into a container and switch between loading, retry and
 * content views. initial wires the back button and builds the three show lambdas over those views.
 * It then calls update, which subclasses implement and which can report its state through the
 * lambdas. The retry button calls update again. Inset values from addFitEvent become padding, and
 * fit pads the container.
 */
package valraro.cyg.client.support.activity

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import valraro.cyg.client.R

abstract class WebActivity : PageActivity() {
    abstract fun update(container: FrameLayout)

    /**
     * Pads root at top and bottom by the insets passed to addFitEvent; subclasses may override to
     * pad differently.
     */
    open fun fit(root: View) {
        addFitEvent{ top, close ->
            root.setPadding(0, top, 0, close)
        }
        fitView()
    }

    /**
     * These are no-ops until initial assigns them; the setters are protected so subclasses can
     * replace them.
     */
    var showLoading: () -> Unit = {}
        protected set
    var showRetry: (String) -> Unit = {}
        protected set
    var showContainer: () -> Unit = {}
        protected set

    override fun layout(): Int = R.layout.weblayout

    override fun initial() {
        findViewById<View>(R.id.back)
            .apply {
                setOnClickListener {
                    onBackPressed()
                }
            }
        val loading = findViewById<View>(R.id.loading)
        val retry = findViewById<View>(R.id.retry)
        val container = findViewById<FrameLayout>(R.id.container)
        showLoading = {
            loading.visibility = View.VISIBLE
            retry.visibility = View.INVISIBLE
            container.visibility = View.INVISIBLE
        }
        val errorTip = findViewById<TextView>(R.id.errorTip)
        val retryBtn = findViewById<View>(R.id.retryBtn)
        retryBtn.setOnClickListener {
            update(container)
        }
        showRetry = {
            if (it == "") {
                errorTip.text = getString(R.string.error)
            } else {
                errorTip.text = getString(R.string.errorWith, it)
            }
            loading.visibility = View.INVISIBLE
            retry.visibility = View.VISIBLE
            container.visibility = View.INVISIBLE
        }
        showContainer = {
            loading.visibility = View.INVISIBLE
            retry.visibility = View.INVISIBLE
            container.visibility = View.VISIBLE
        }

        // update runs only after all show lambdas are assigned, so it can call them immediately.
        update(container)

        addFitEvent {top, close ->
            retry.setPadding(0, top, 0, close)
            loading.setPadding(0, top, 0, close)
            // The back area takes only top padding.
            findViewById<View>(R.id.fitBack).setPadding(0, top, 0, 0)
        }
        fit(container)
    }
}
