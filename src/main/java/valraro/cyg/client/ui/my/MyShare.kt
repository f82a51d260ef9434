/*
 * Shows an invite page: it asks the server at /api_app/client/get_invite_info for invite data,
 * then shows one list item with a stretched background, a QR code image and a button that copies
 * the share link. The build and buildView lambdas swap themselves to keep the order right: the
 * view is built once, a reply that comes before the item is bound waits in data, and later update
 * calls only repeat the request.
 */
package valraro.cyg.client.ui.my

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.animation.GlideAnimation
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.web.EasyPost

/**
 * update does all its work through build. The first run sets build to an empty lambda, so a nested
 * update during setup does nothing. It then builds the page, installs the request lambda and calls
 * update once to send the first request.
 */
class MyShare: WebActivity() {
    fun layoutID(): Int {
        return R.layout.my_share
    }

    override fun fit(root: View) {  }

    //首次调用时搭建界面，随后替换为实际的请求
    private var build:(FrameLayout)->Unit = { container->
        build = {}

        val context = this

        container.addView(View.inflate(context, layoutID(), null))

        fun loadQrCodeImg(image:ImageView, url:String, next:()->Unit){
            // Glide will not start a load for a destroyed activity, so a reply that comes after
            // the page closes loads no image.
            if(!isDestroyed){
                Glide.with(this)
                    .load(url)
                    .into(object: SimpleTarget<GlideDrawable>(){
                        override fun onResourceReady(resource: GlideDrawable, animation: GlideAnimation<in GlideDrawable>?) {
                            image.setImageDrawable(resource)
                            // The container is shown only after the QR image arrives; a failed load
                            // offers the retry instead.
                            next()
                        }
                        override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                            showRetry("")
                        }
                    })
            }
        }

        var data = ""
        var buildView:(String)->Unit = { data = it }

        val listBox = findViewById<FrameLayout>(R.id.listBox)

        val controller =
            ListBuilder().single().drawOn(listBox)
                .onLayout(R.layout.mine_share)
                .bind {root->

                    val bgView = ImageView(context).also {
                        // The background is the MyUtil width across and twice that tall, stretched
                        // with FIT_XY; a width of 1080 gives 1080 by 2160.
                        val width = MyUtil().width(context)
                        it.layoutParams = FrameLayout.LayoutParams(width, width * 2)
                        it.scaleType = ImageView.ScaleType.FIT_XY
                        it.setImageResource(R.drawable.sharebgr)
                    }

                    val frame = root as FrameLayout
                    // Index 0 puts the background under the item's own children.
                    frame.addView(bgView, 0)

                    val btn = root.findViewById<View>(R.id.btn)
                    // From here on, replies render at once; each render sets the copy listener
                    // again and reloads the QR code.
                    buildView = { js->
                        val json = SafeJson().load(js).o("data")
                        btn.setOnClickListener {
                            val clip = ClipData.newPlainText("url", json.s("share_url"))
                            val clipboard =
                                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(clip)
                            MyUtil().toast(context, getString(R.string.copySucc))
                        }

                        val qrcode = root.findViewById<ImageView>(R.id.qrcode)
                        loadQrCodeImg(qrcode, json.s("qrcode_url")){
                            showContainer()
                        }
                    }

                    // This renders a reply that came before the item was bound; an empty body is
                    // never rendered.
                    if(data.isNotEmpty()) buildView(data)
                }
                .build()

        val marginTop = MyUtil().dp2px(this, 48F)
        addFitEvent { top, bottom ->
            findViewById<View>(R.id.head).setPadding(0, top, 0,0)
            findViewById<View>(R.id.foot).setPadding(0, 0, 0, bottom)
            // The list padding adds 48dp below the top inset; with top 60 and a density of 3, the
            // padding is 60 + 144 = 204.
            controller.recyclerView().setPadding(0, top + marginTop, 0, bottom)
        }

        build = { //实际的请求，可以请求多次
            EasyPost(context, "/api_app/client/get_invite_info").post {
                    // This data hides the outer buffer; on success it goes to buildView, which
                    // stores or renders it, and on failure it goes to showRetry.
                    state, data->
                if(state) buildView(data)
                else showRetry(data)
            }
        }

        update(container)
    }

    override fun update(container: FrameLayout) {
        build(container)
    }
}
