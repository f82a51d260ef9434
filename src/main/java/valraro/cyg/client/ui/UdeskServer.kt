package valraro.cyg.client.ui

import android.content.Context
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.ui.my.CustomServer

/**
 * Customer service: opens the online service page, from the market or from a good.
 */
class UdeskServer(private val context: Context) {
    fun open() {
        Pages(context, CustomServer::class.java).open()
    }

    fun open(goodsName: String, storeName: String, picture: String, url: String) {
        Pages(context, CustomServer::class.java)
            .with("goods_name", goodsName).with("store_name", storeName)
            .with("goods_picture", picture).with("url", url).open()
    }
}
