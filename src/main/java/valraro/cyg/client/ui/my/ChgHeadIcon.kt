/*
 * Lets the user pick a new head image from the album or the camera through a slide-up panel, then
 * uploads it and saves the returned address to the client profile. The constructor sets up the
 * panel's buttons, its padding and an activity-result hook, and it assigns `show`, which slides
 * the panel in and passes `hide` to activity.addBackEvent. Each option button calls onBackPressed
 * and opens the picker 300 ms later. A picked result goes to uploadImage, which reports progress
 * in pointText. On success, resetHeadImage posts the address and calls `update`.
 */
package valraro.cyg.client.ui.my

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.OssUpload
import valraro.cyg.client.support.web.EasyPost

class ChgHeadIcon(val activity: MainActivity, val pointText: TextView,
                   val update: () -> Unit) {

    /**
     * Assigned at the end of init because it closes over the views and `hide` built there; callers
     * invoke it to open the panel.
     */
    val show: () -> Unit

    /** The picker draws its images through Glide. */
    private val engine = object : ImageEngine {
        override fun loadImage(context: Context, url: String, imageView: ImageView) { Glide.with(context).load(url).into(imageView) }
        // The long-image view and completion callback are ignored, so every variant just loads the
        // url into the plain ImageView.
        override fun loadImage(context: Context, url: String, imageView: ImageView, longImageView: SubsamplingScaleImageView?,
                               callback: OnImageCompleteCallback?) = loadImage(context, url, imageView)
        override fun loadFolderImage(context: Context, url: String, imageView: ImageView) = loadImage(context, url, imageView)
        override fun loadGridImage(context: Context, url: String, imageView: ImageView) = loadImage(context, url, imageView)
    }

    init {
        val con: Context = activity
        val popWin = activity.findViewById<FrameLayout>(R.id.changeIcon)
        // Only this first child is animated; popWin itself is only switched between VISIBLE and
        // GONE.
        val content = popWin.getChildAt(0)
        val fromAlbum = popWin.findViewById<View>(R.id.fromAlbum)
        val fromCamera = popWin.findViewById<View>(R.id.fromCamera)
        activity.addFitEvent { statusHeight, navHeight ->
            popWin.setPadding(0, statusHeight, 0, navHeight)
        }
        // Only results with RESULT_OK and PictureConfig.CHOOSE_REQUEST are handled, and that is
        // the request code both picker launches use.
        activity.addResultEvent { requestCode, resultCode, intent ->
            if (resultCode == Activity.RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
                val result = ArrayList<String>()
                val selectList = PictureSelector.obtainMultipleResult(intent)
                // Chooses one path per item: a cropped item that is not compressed uses cutPath,
                // any compressed item uses compressPath, and anything else uses the original path.
                selectList.mapTo(result) {
                    when {
                        it.isCut && !it.isCompressed -> it.cutPath
                        it.isCompressed || it.isCut && it.isCompressed -> it.compressPath
                        else -> it.path
                    }
                }
                // Only the first path is uploaded, since the picker is limited to one image.
                uploadImage(con, result[0])
            }
        }
        fromAlbum.setOnClickListener {
            activity.onBackPressed()
            // The 300 ms delay equals the slide-out time in hide, so the picker opens after the
            // panel has moved away.
            Handler().postDelayed({
                PictureSelector.create(activity)
                    .openGallery(PictureMimeType.ofImage()).imageEngine(engine)
                    .maxSelectNum(1).minSelectNum(1).imageSpanCount(4)
                    .selectionMode(PictureConfig.MULTIPLE)
                    .forResult(PictureConfig.CHOOSE_REQUEST)
            }, 300)
        }
        fromCamera.setOnClickListener {
            activity.onBackPressed()
            Handler().postDelayed({
                PictureSelector.create(activity).openCamera(PictureMimeType.ofImage()).imageEngine(engine)
                    .forResult(PictureConfig.CHOOSE_REQUEST)
            }, 300)
        }
        popWin.findViewById<View>(R.id.cancel).setOnClickListener {
            activity.onBackPressed()
        }
        val myUtil = MyUtil()
        // h, from MyUtil.height, is the hidden offset: content animates between translationY h
        // (off screen) and 0 (shown).
        val h = myUtil.height(con)
        // Captured once at construction; hide writes this value back, undoing the layout flags
        // that show sets.
        val uiOption = activity.window.decorView.systemUiVisibility
        val hide: () -> Unit = {
            ObjectAnimator.ofFloat(content, "translationY", 0f, h).setDuration(300).start()
            Handler().postDelayed({
                // GONE is applied only after the 300 ms animation ends, so the slide-out stays
                // visible.
                popWin.visibility = View.GONE
            }, 300)
            activity.window.decorView.systemUiVisibility = uiOption
        }
        show = {
            popWin.visibility = View.VISIBLE
            ObjectAnimator.ofFloat(content, "translationY", h, 0f)
                .setDuration(300).start()
            activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            activity.addBackEvent(hide)
        }
    }

    private fun uploadImage(con: Context, file: String) {
        val myUtil = MyUtil()
        // Progress starts at 0 so the label is visible before the first callback arrives.
        pointText.visibility = View.VISIBLE
        pointText.text = con.getString(R.string.progress, "0")
        val up = OssUpload()
        up.put(file, con, object : OssUpload.OssResult {
            override fun end(code: Int, url: String?) {
                // Code 101 means success with a url, and -1 means failure. Any other code is shown
                // as a percentage; for example, 45 fills R.string.progress with "45".
                when (code) {
                    101 -> {
                        pointText.text = con.getString(R.string.progress, "100")
                        pointText.visibility = View.INVISIBLE
                        myUtil.toast(con, con.getString(R.string.uploadSucc))
                        // The url from the 101 callback is stored on the profile through
                        // resetHeadImage.
                        resetHeadImage(con, url!!)
                    }
                    -1 -> {
                        myUtil.toast(con, con.getString(R.string.uploadFail))
                        pointText.visibility = View.INVISIBLE
                    }
                    else -> {
                        pointText.text = con.getString(R.string.progress, code.toString())
                    }
                }
            }
        })
    }

    private fun resetHeadImage(con: Context, file: String) {
        val easy = EasyPost(con, "/api_app/client/edit_client_info")
        // Posts the new address as headimgurl. On success it toasts and calls `update`. On failure
        // an empty msg gives the generic error, and any other msg is shown through errorWith.
        easy.add("headimgurl", file).post { success, msg ->
            val myUtil = MyUtil()
            when {
                success -> {
                    myUtil.toast(con, con.getString(R.string.chgSucc))
                    update()
                }
                msg.isEmpty() -> myUtil.toast(con, con.getString(R.string.error))
                else -> myUtil.toast(con, con.getString(R.string.errorWith, msg))
            }
        }
    }

}
