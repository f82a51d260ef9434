/*
 * Lets the user pick a withdrawal method and returns it to the caller. Each of the three rows sets
 * the Intent extra type to 1, 2 or 3, returns it with result code 101 and closes the screen.
 */
package valraro.cyg.client.ui.GroupBuy.Activity

import android.content.Intent
import android.os.Bundle

import android.widget.LinearLayout

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.BaseActivity

class WithdrawalsTypeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdrawals_type)
        // One Intent is shared by all three listeners, and each listener finishes right after
        // putting type, so a single tap decides the value returned.
        val intent = Intent()
        findViewById<LinearLayout>(R.id.mWyUnionLl).setOnClickListener {
            intent.putExtra("type", 1)
            setResult(101, intent)
            finish()
        }
        findViewById<LinearLayout>(R.id.mWyAlipayLl).setOnClickListener {
            intent.putExtra("type", 2)
            setResult(101, intent)
            finish()
        }
        findViewById<LinearLayout>(R.id.mWyWxpayLl).setOnClickListener {
            intent.putExtra("type", 3)
            setResult(101, intent)
            finish()
        }
    }
}
