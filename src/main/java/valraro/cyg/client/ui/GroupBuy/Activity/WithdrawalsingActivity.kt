/*
 * A single screen whose tap target mWithdrawalsingFl closes it with result code 102.
 */
package valraro.cyg.client.ui.GroupBuy.Activity

import android.os.Bundle

import android.widget.FrameLayout

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.BaseActivity

class WithdrawalsingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdrawalsing)
        findViewById<FrameLayout>(R.id.mWithdrawalsingFl).setOnClickListener {
            // No data Intent is attached, so the caller receives only the 102 code.
            setResult(102)
            finish()
        }
    }
}
