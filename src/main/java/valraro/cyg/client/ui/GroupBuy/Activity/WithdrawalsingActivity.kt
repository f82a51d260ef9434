package valraro.cyg.client.ui.GroupBuy.Activity

import android.os.Bundle

import kotlinx.android.synthetic.main.activity_withdrawalsing.*

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.BaseActivity

class WithdrawalsingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdrawalsing)
        mWithdrawalsingFl.setOnClickListener {
            // Closes with result code 102 and no result Intent.
            setResult(102)
            finish()
        }
    }
}
