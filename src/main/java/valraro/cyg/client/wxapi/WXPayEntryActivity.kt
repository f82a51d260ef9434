/*
 * Receives WeChat SDK callbacks for payment while showing a loading layout. Both onCreate and
 * onNewIntent hand the incoming intent to the API with this activity as handler. onResp then
 * reports the result through WxPayNext.event.end and closes the activity.
 */
package valraro.cyg.client.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import valraro.cyg.client.R

class WXPayEntryActivity : Activity(),IWXAPIEventHandler{
    private var api : IWXAPI?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loading)
        api = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID")
        api!!.handleIntent(intent,this)
        Log.e("lsz","22222222")
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates getIntent to the newest intent, which is delivered here when the activity is
        // reused rather than created again.
        setIntent(intent)
        api!!.handleIntent(intent,this)
    }
    override fun onReq(req: BaseReq?) {

    }

    override fun onResp(resp: BaseResp?) {
        // Only a pay-type response with error code 0 counts as success. Any other type, or any
        // nonzero code such as a cancel, reports false.
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == 0) {
            WxPayNext.event.end(true)
            Log.e("lsz","3333")
        } else {
            WxPayNext.event.end(false)
            Log.e("lsz",resp!!.errCode.toString()+resp.errStr)
        }
        // Finishes after each response, so the loading screen closes once a result is reported.
        finish()
    }
}
