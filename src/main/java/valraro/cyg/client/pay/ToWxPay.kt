/*
 * Starts a WeChat Pay request from a JSON order string and reports the outcome through a Boolean
 * callback. The callback is stored in WxPayNext.event before anything is sent. This file calls it
 * directly only when the data object is not right or sendReq returns false. Reading fields,
 * registering the API and sending all happen on a new thread.
 */
package valraro.cyg.client.pay

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import valraro.cyg.client.R
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.wxapi.WxPayNext

class ToWxPay(val context: Context) {

    fun pay(orderInfo:String,next:(result: Boolean)->Unit){
        WxPayNext.event=WxPayNext.Result{
            next.invoke(it)
        }

        // Every request field below is read from the order's "data" object; right decides whether
        // any of them is read.
        var data = SafeJson().load(orderInfo).o("data")
        if(data.right) {
            //数据正确
            Thread {
                //1.取出微信的appId

                val wxAppId = data.string("appid")

                Log.e("lsz",wxAppId.toString())
                //2.创建并注册微信API
                val msgApi = WXAPIFactory.createWXAPI(context, null)
                // Registers the app ID taken from the order data before the request is built and
                // sent under it.
                msgApi.registerApp(wxAppId)
                val req = PayReq()
                //3.解析请求的微信支付参数json
                req.appId = wxAppId
                req.partnerId = data.string("partnerid") //商户号
                req.prepayId = data.string("prepayid") //预支付交易会话ID
                Log.e("lsz",data.string("prepayid").toString())
                req.packageValue = "Sign=WXPay" //扩展字段  暂填写固定值"Sign=WXPay"
                req.nonceStr = data.string("noncestr") //随机字符串
                req.timeStamp = data.string("timestamp") //时间戳
                req.sign = data.string("sign") //签名
                //4.申请微信 支付
                // false when no WeChat app takes the request: its answer will never come
                if (!msgApi.sendReq(req)) next.invoke(false)

            }.start()


        }else{
            //数据错误,没有给参数
            next.invoke(false)
            // This branch runs on the calling thread, so the Toast needs that thread to have a
            // Looper, as the main thread does.
            Toast.makeText(context,context.getString(R.string.requestError),Toast.LENGTH_SHORT).show()
        }
    }

}
