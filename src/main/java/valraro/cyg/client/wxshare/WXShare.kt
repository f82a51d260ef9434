package valraro.cyg.client.wxshare

import android.content.Context
import android.graphics.Bitmap
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream

/**
 * Shares a web page to a WeChat chat (toUser) or to the moments timeline. The listener hears
 * whether the request was handed to WeChat.
 */
class WXShare(context: Context) {
    private val api = WXAPIFactory.createWXAPI(context, APP_ID)
    private var listener: OnResponseListener? = null

    fun setListener(listener: OnResponseListener) {
        this.listener = listener
    }

    fun register() {
        api.registerApp(APP_ID)
    }

    /**
     * image gives the thumbnail when it is a Bitmap; any other value sends no thumbnail.
     */
    fun share(title: String, content: String, url: String, image: Any, toUser: Boolean) {
        val msg = WXMediaMessage(WXWebpageObject(url))
        msg.title = title
        msg.description = content
        if (image is Bitmap) {
            val thumb = Bitmap.createScaledBitmap(image, THUMB_SIZE, THUMB_SIZE, true)
            msg.thumbData = bmpToByteArray(thumb, thumb !== image)
        }
        val req = SendMessageToWX.Req()
        req.transaction = "webpage" + System.currentTimeMillis()
        req.message = msg
        req.scene = if (toUser) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        if (api.sendReq(req)) listener?.onSuccess() else listener?.onFail("sendReq")
    }

    companion object {
        private const val APP_ID = "YOUR_WX_APP_ID"
        private const val THUMB_SIZE = 120

        @JvmStatic
        fun bmpToByteArray(bmp: Bitmap?, needRecycle: Boolean): ByteArray {
            if (bmp == null) return ByteArray(0)
            val output = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, output)
            if (needRecycle) bmp.recycle()
            return output.toByteArray()
        }
    }
}
