/*
 * Shares a WeChat mini-program card into a chat: it builds a WXMiniProgramObject whose page path
 * carries the given ids, wraps it in a WXMediaMessage with a thumbnail made from the header
 * picture, and sends it through a new WXAPI instance. Calls keep no state between shares.
 */
package valraro.cyg.client.ui.GroupBuy.Utils

import android.content.Context
import android.graphics.Bitmap

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import valraro.cyg.client.support.base.BitMapUtils
import valraro.cyg.client.wxshare.WXShare

class WxShardUtils {
    fun shard(context: Context, headerPic: String, title: String, user_id: String, id: String) {
        var wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID")
        val miniProgramObj = WXMiniProgramObject()
        miniProgramObj.webpageUrl = "http://www.qq.com" // 兼容低版本的网页链接
        miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID"// 小程序原始id
        // The ids are joined into the query string exactly as given; for example, user_id "7" and
        // id "42" give pages/community/community?user_id=7&id=42.
        miniProgramObj.path = "pages/community/community?user_id=" + user_id + "&id=" + id//小程序页面路径
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
        val msg = WXMediaMessage(miniProgramObj)
        msg.title = title + "的团购"  // 小程序消息title
        msg.description = ""               // 小程序消息desc
        var bitmap = BitMapUtils.getInstance().returnBitMap(headerPic)
        // The thumbnail is always forced to 120x120, whatever the source's aspect ratio, before it
        // is converted to bytes for thumbData.
        val thumbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true)
        msg.thumbData = WXShare.bmpToByteArray(thumbBmp,true)
        val req = SendMessageToWX.Req()
        req.transaction = ""//唯一标识
        req.scene = SendMessageToWX.Req.WXSceneSession  // 目前支持会话
        req.message = msg
        wxApi.sendReq(req)
    }
}
