/*
 * Creates a WXShare, attaches a listener that only logs cancel, success or failure, then registers
 * and shares. register runs before share.
 */
package valraro.cyg.client.wxshare

import android.content.Context
import android.util.Log

class ShareUtil {
    fun share(context: Context , title: String, content: String,image : Any, url: String, toUser: Boolean){
        WXShare(context).apply {
            setListener(object : OnResponseListener {
                override fun onCancel() {
                    Log.v("DEBUG", "cancel")
                }

                override fun onSuccess() {
                    Log.v("DEBUG", "succ")
                }

                override fun onFail(message: String) {
                    Log.v("DEBUG", "fail")
                }
            })
        }.also {
            it.register()
            // The order here differs from this method's own parameters: url comes before image.
            it.share(title, content, url, image, toUser)
        }
    }
}
