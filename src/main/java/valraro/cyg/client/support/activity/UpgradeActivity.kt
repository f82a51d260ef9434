/*
 * Shows a forced-upgrade screen for the version described by AppInfo().getWebVersionInfo. The user
 * can open the download URL in a browser, or download the package in-app to filesDir/app.apk and
 * then install it. A per-version SharedPreferences flag, read and written through hadDownload,
 * records whether a download finished, so a later visit starts with the install button. Download
 * progress arrives through a callback from AppDownload and is posted onto a Handler. There it
 * drives the progress bar, the completion state or the failure state. install hands the file to
 * the system installer, through a FileProvider URI on Android N and newer.
 */
package valraro.cyg.client.support.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider

import java.io.File

import valraro.cyg.client.R
import valraro.cyg.client.support.base.AppInfo
import valraro.cyg.client.support.base.ModelActivity
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson

class UpgradeActivity : ModelActivity() {
    override fun layout(): Int = R.layout.force_upgrade

    override fun initial() {
        val activity = this
        // The version JSON is nested twice under "data"; versionName and download_url here, and
        // version in hadDownload, are all read from the inner object.
        val versionInfo = SafeJson()
            .load(AppInfo().getWebVersionInfo(activity))
            .o("data").o("data")
        val versionName = versionInfo.s("versionName")
        // With an empty versionName the label keeps its layout text.
        if (versionName != "") {
            val versionCode = findViewById<TextView>(R.id.versionCode)
            versionCode.text = getString(R.string.version, versionName)
        }
        val browser = findViewById<View>(R.id.downloadOnBrowser)
        browser.setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(versionInfo.s("download_url")))
                startActivity(intent)
            } catch (e: Exception) {
                // A bad URL or no app able to view it ends here with a generic error toast.
                MyUtil().toast(activity, getString(R.string.error))
            }
        }
        val upgrading = findViewById<Button>(R.id.upgradeNow)
        val downloading = findViewById<View>(R.id.downloading)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val cancel = findViewById<View>(R.id.cancel)

        val percent = findViewById<TextView>(R.id.percent)
        // Passing save=false only reads the flag for the current version.
        if (hadDownload(false, false)) {
            upgrading.text = getString(R.string.installNow)
            upgrading.setOnClickListener {
                val targetFile = File(filesDir.path + "/app.apk")
                install(activity, targetFile)
            }
        } else {
            upgrading.setOnClickListener {
                // Clears this version's flag before downloading, so an interrupted download is
                // never offered for install on the next visit.
                hadDownload(true, false)
                val targetFile = File(filesDir.path + "/app.apk")
                if (targetFile.exists()) {
                    // Removes any earlier or partial package so the download writes a fresh file.
                    targetFile.delete()
                }
                upgrading.visibility = View.GONE
                progressBar.progress = 0
                percent.text = "0%"
                downloading.visibility = View.VISIBLE
                // Created inside the click listener on the UI thread, so callbacks from the
                // download are posted back to that thread before touching views.
                val handler = Handler()
                // A var so that cancel can swap it for a no-op.
                var handleDownload: (Long) -> Unit
                // progress 0..100, 101 when finished, anything else is a failure
                handleDownload = { i: Long ->
                    handler.post {
                        // On completion the flag is set for this version and the button is rebound
                        // to install the downloaded file.
                        if (i == 101L) {
                            upgrading.visibility = View.VISIBLE
                            downloading.visibility = View.GONE
                            upgrading.text = getString(R.string.installNow)
                            hadDownload(true, true)
                            upgrading.setOnClickListener {
                                install(activity, File(filesDir.path + "/app.apk"))
                            }
                        } else if (0 > i || 100 < i) {
                            upgrading.visibility = View.VISIBLE
                            downloading.visibility = View.GONE
                            MyUtil().toast(activity, getString(R.string.error))
                        } else {
                            // For example i = 42 sets the bar to 42 and formats "42" into the
                            // percent string.
                            progressBar.progress = i.toInt()
                            percent.text = getString(R.string.percent, i.toInt().toString())
                        }
                    }
                }
                cancel.setOnClickListener {
                    upgrading.visibility = View.VISIBLE
                    downloading.visibility = View.GONE
                    // Later progress callbacks reach this empty lambda and change nothing on
                    // screen.
                    handleDownload = {}
                }
                AppDownload().download(this, versionInfo.s("download_url")) {
                    // The lambda reads handleDownload on every call, so a swap made by cancel
                    // applies to all calls after it.
                    handleDownload(it)
                }
            }
        }
    }

    fun install(activity: Context, targetFile: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK is set because the intent may be started from a plain Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val contentUri = FileProvider.getUriForFile(activity, "valraro.cyg.client.provider", targetFile)
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
        } else {
            // Before N the installer can read the plain file URI directly.
            val distPathUri: Uri? = Uri.fromFile(targetFile)
            intent.setDataAndType(distPathUri, "application/vnd.android.package-archive")
        }
        startActivity(intent)
    }

    // the flag holds for the version the page announces: a package of an older announcement is not installed
    fun hadDownload(save: Boolean, value: Boolean): Boolean {
        // For example version "12" gives the key "downloadApp12".
        val key = "downloadApp" + SafeJson().load(AppInfo().getWebVersionInfo(this)).o("data").o("data").s("version")
        if (save) {
            getSharedPreferences("appInfo", Context.MODE_PRIVATE).edit()
                .putBoolean(key, value).apply()
        }
        // Returns false when no value was ever saved; after a save it returns the value just
        // written, since apply updates the in-memory preferences at once.
        return getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            .getBoolean(key, false)
    }
}
