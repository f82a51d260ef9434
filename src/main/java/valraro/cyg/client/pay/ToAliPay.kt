/*
 * Runs an Alipay payment off the calling thread and reports success as a Boolean. pay stores the
 * callback in next, then starts a thread that calls PayTask.payV2 and posts the resulting map to
 * the Handler. The Handler reads the status and invokes the stored callback with true only for
 * "9000". Because the callback is one shared field, a second pay call before the first finishes
 * replaces the callback the first result will reach.
 */
package valraro.cyg.client.pay

import android.app.Activity
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.alipay.sdk.app.PayTask
import valraro.cyg.client.support.base.MyUtil

class ToAliPay(val activity: Activity) {

    /**
     * Tags messages from the pay thread so handleMessage can pick them out.
     */
    val SDK_PAY_FLAG = 1001
    /**
     * Starts as a no-op and is overwritten by every pay call.
     */
    var next:(result: Boolean)->Unit={}

    /*
    * 1.这是用Handler等待支付宝接口回传支付是否完成的消息
    * */
    private val mHandler = object : Handler() {
        // The no-argument Handler binds to the looper of the thread that builds this object, so
        // results arrive there; that thread must have a Looper.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    // The pay thread always puts payV2's map in obj, so the cast holds for
                    // SDK_PAY_FLAG messages.
                    @Suppress("UNCHECKED_CAST")
                    val payResult = PayResult((msg.obj as Map<String, String>))
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    val resultInfo = payResult.getResult()
                    val resultStatus = payResult.getResultStatus()
                    //判断resultStatus为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {

                        Log.e("lsz","333")
                        val mUtil = MyUtil()
                        mUtil.log(resultStatus)
                        next.invoke(true)

                    } else {

                        Log.e("lsz","444444")

                        Log.e("lsz",payResult.getMemo().toString())
                        Log.e("lsz",payResult.getResult().toString())
                        Log.e("lsz",payResult.getResultStatus().toString())

                        val mUtil = MyUtil()
                        mUtil.log(resultStatus)
                        next.invoke(false)

                    }
                }
            }
        }
    }

    fun pay(orderInfo:String,next:(result: Boolean)->Unit){

        this.next=next
        // payV2 blocks until the payment flow ends, which is why it runs on its own thread.
        val payRunnable = Runnable {
            //构造PayTask 对象
            val alipay = PayTask(activity)
            //调用支付接口，获取支付结果
            val result: Map<String, String> = alipay.payV2(orderInfo, true)
            Log.e("lsz","orderInfo:"+orderInfo)

            // The result goes back through a Message so the callback runs on the Handler's thread.
            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }

        val payThread = Thread(payRunnable)
        payThread.start()

    }

}
