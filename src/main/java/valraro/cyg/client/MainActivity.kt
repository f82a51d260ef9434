/*
 * Shows the main screen, built as a MainTab inside the R.id.main frame. When AdPage reports an
 * image, the image is laid over the screen in R.id.ad until a tap or three seconds hide it. A tap
 * also opens WebPage when the ad has a click URL. Other screens hook into results through
 * addResultEvent. onActivityResult first passes each result to every hooked callback, in the order
 * they were added, and then handles the cart-return case itself. checkPermission asks for location
 * only when fine location is not yet granted.
 */
package valraro.cyg.client

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.BaseActivity
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.ui.MainTab
import valraro.cyg.client.ui.index.AdPage
import valraro.cyg.client.ui.index.WebPage

/**
 * The start: the main screen, with the cached start ad shown over it for a moment.
 */
class MainActivity : BaseActivity() {
    /**
     * Callbacks are only added and never removed, so each one stays for the life of the activity
     * and sees every later result.
     */
    private val resultEvents = ArrayList<(Int, Int, Intent?) -> Unit>()
    /**
     * Null until onCreate builds it. onActivityResult reaches into it only through safe calls, so
     * a result that arrives before that does nothing.
     */
    private var mainTab: MainTab? = null

    fun addResultEvent(event: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        resultEvents.add(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must come after setContentView, because R.id.main is looked up in the layout set just
        // above.
        mainTab = MainTab(findViewById<FrameLayout>(R.id.main), this, applicationContext)
        val ad = AdPage(this)
        if (ad.imgExist()) {
            val adView = findViewById<ImageView>(R.id.ad)
            adView.setImageBitmap(BitmapFactory.decodeFile(ad.filePath()))
            adView.visibility = View.VISIBLE
            adView.setOnClickListener {
                adView.visibility = View.GONE
                if (ad.click.isNotEmpty()) Pages(this, WebPage::class.java).with("url", ad.click).open()
            }
            // The hide runs after 3000 ms even when a tap has already hidden the ad. Setting GONE
            // a second time changes nothing.
            adView.postDelayed({ adView.visibility = View.GONE }, 3000)
        }
        // Runs in both cases, whether or not an image was shown.
        ad.check()
    }

    fun checkPermission() {
        val location = Manifest.permission.ACCESS_FINE_LOCATION
        if (ContextCompat.checkSelfPermission(this, location) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(location, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // toList() copies the callbacks first, so a callback that calls addResultEvent during the
        // loop does not change the list being walked.
        resultEvents.toList().forEach { it(requestCode, resultCode, data) }
        // An address added for the home's quick-buy popup: the add to cart runs again.
        if (requestCode == AppEvent().goCart && resultCode == AppEvent().cartBack && data?.getBooleanExtra("isAddAddres", false) == true)
            mainTab?.myIndexTab?.myShowMarket?.getMyGoodPop()?.addCart()
    }
}
