/*
 * Drives MainActivity's My tab under Robolectric against the backend replacement, one scenario per
 * test. Each test opens the tab through MyBase, either logged out or after login(). It then either
 * clicks an entry and checks which page class the click started, or feeds a result back with
 * receiveResult and checks the tab's text. Some tests change the backend's store or the saved
 * token first, so the tab's handling of refusals and of changed data can be seen.
 */
package valraro.cyg.client.my

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.PictureSelectorCameraEmptyActivity
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.entity.LocalMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.ui.GroupBuy.Activity.ApplicationGroupActivity
import valraro.cyg.client.ui.GroupBuy.Activity.GroupDetailActivity
import valraro.cyg.client.ui.LoginActivity
import valraro.cyg.client.ui.my.ChgName
import valraro.cyg.client.ui.my.CustomServer
import valraro.cyg.client.ui.my.MyShare
import valraro.cyg.client.ui.my.ServerCenter
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MyTabTest : MyBase() {
    @Test
    fun loggedOutTheTabAsksToLogIn() {
        val tab = openMyTab()
        // Logged out, the tab shows the needLogin text, and its retry button starts LoginActivity
        // instead of reloading.
        waitFor { texts(tab).contains(main.getString(R.string.needLogin)) }
        assertEquals(LoginActivity::class.java.name, started(main, tab.findViewById(R.id.retryBtn)))
    }

    @Test
    fun theTabShowsTheAccountAndItsEntriesOpenTheirPages() {
        // Adds one order in state 1 and two in state 5. The counters asserted below read 2 and 3,
        // one more each than added, so each also counts an order already in the store.
        for (state in listOf("1", "5", "5")) backend.store().table("orders")
            .add(row("""{"pay_id": "$state", "grand_id": "1", "client_id": "1", "user_id": "1", "state": "$state"}"""))
        val tab = openMyTabLoggedIn()
        assertTrue(texts(tab).containsAll(listOf("100", "￥50.00", "2")))
        assertEquals("2", tab.findViewById<TextView>(R.id.tv_unpay_order_count).text.toString())
        val arrived = tab.findViewById<TextView>(R.id.tv_arrived_order_count)
        assertEquals(View.VISIBLE to "3", arrived.visibility to arrived.text.toString())
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.tv_sing).visibility)
        assertEquals(GroupDetailActivity::class.java.name, started(main, tab.findViewById(R.id.custom)))
        assertEquals(MyShare::class.java.name, started(main, tab.findViewById(R.id.share)))
        assertEquals(ServerCenter::class.java.name, started(main, tab.findViewById(R.id.serverCenter)))

        // The banner fills after the tab shows, so its first child is clicked only once one
        // exists; it opens CustomServer, which waits to show noCustomServerNow.
        val banner = find(tab.findViewById(R.id.photoBar), ViewPager::class.java)!!
        waitFor { banner.childCount > 0 }
        val service = open(main, banner.getChildAt(0), CustomServer::class.java)
        waitFor { texts(service.window.decorView).contains(service.getString(R.string.noCustomServerNow)) }

        val wallet = startedIntent(main, tab.findViewById(R.id.myWallet))
        // The wallet page's result, with AppEvent().msg as result code and a wallet extra of
        // 80.00, updates the balance at once; no waitFor comes before the assertion.
        shadowOf(main).receiveResult(wallet, AppEvent().msg, Intent().putExtra("wallet", "80.00"))
        assertTrue(texts(tab).contains("￥80.00"))
    }

    @Test
    fun aShopperWhoIsNoLeaderIsOfferedTheApplicationAndAFailedPullOffersARetry() {
        // Dropping the first leaders row makes this user no leader, so the custom entry, which
        // opened GroupDetailActivity in the test above, now opens ApplicationGroupActivity.
        backend.store().table("leaders").remove(0)
        val tab = openMyTabLoggedIn()
        assertEquals(ApplicationGroupActivity::class.java.name, started(main, tab.findViewById(R.id.custom)))

        // A bad saved token makes the next pull fail with the backend's expired-session message,
        // shown through errorWith.
        UserInfo(main).token = "expired"
        val box = find(tab, RecyclerView::class.java)!!.parent as View
        // A press at y 0, a move to y 2000 and a release there, all sent to the RecyclerView's
        // parent, make a pull-down long enough to start a reload.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 2000f, MotionEvent.ACTION_UP to 2000f))
            box.onTouchEvent(MotionEvent.obtain(0, 0, action, 0f, y, 0))
        waitFor { texts(tab).contains(main.getString(R.string.errorWith, "登陆过期,请重新登录")) }
        // login() stores a valid session again, so the retry button's reload succeeds and the
        // user's name returns.
        login()
        tab.findViewById<View>(R.id.retryBtn).performClick()
        waitFor { texts(tab).contains("测试用户") }
    }

    @Test
    fun anAvatarPickedInTheAlbumIsUploadedAndSavedWhileACancelledCameraChangesNothing() {
        val tab = openMyTabLoggedIn()
        val popup = main.findViewById<View>(R.id.changeIcon)
        // Opens the avatar popup and picks the given source, then returns the started-for-result
        // record so its intent and request code can be checked and answered.
        val picker = { from: Int ->
            tab.findViewById<View>(R.id.headIcon).performClick()
            assertEquals(View.VISIBLE, popup.visibility)
            popup.findViewById<View>(from).performClick()
            waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
            shadowOf(main).nextStartedActivityForResult
        }
        val camera = picker(R.id.fromCamera)
        assertEquals(PictureSelectorCameraEmptyActivity::class.java.name, camera.intent.component!!.className)
        // A cancelled camera result with null data must leave headimgurl unchanged, as checked
        // once the album is open.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_CANCELED, null)
        val cancelled = System.currentTimeMillis()
        waitFor { System.currentTimeMillis() - cancelled > 800 } // the picker drops a second open within 800 ms
        val album = picker(R.id.fromAlbum)
        assertEquals(PictureSelectorActivity::class.java.name to PictureConfig.CHOOSE_REQUEST, album.intent.component!!.className to album.requestCode)
        assertTrue(user().get("headimgurl").asString.endsWith("/img/user1.png"))

        // Three known bytes let the uploaded file be compared byte for byte; the last path segment
        // of the saved headimgurl names the stored file.
        val face = File(main.cacheDir, "face.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(LocalMedia().apply { path = face.path })))
        waitFor { toast() == main.getString(R.string.chgSucc) }
        val saved = user().get("headimgurl").asString
        assertEquals(listOf<Byte>(1, 2, 3), backend.store().file(saved.substringAfterLast("/")).toList())
        assertEquals("100%", tab.findViewById<TextView>(R.id.point).text.toString())
    }

    @Test
    fun aNewNicknameIsSavedAndShownButAnEmptyOneIsAskedFor() {
        val tab = openMyTabLoggedIn()
        val page = open(main, tab.findViewById(R.id.edit), ChgName::class.java)
        val next = page.findViewById<View>(R.id.next)
        // With the field empty, next only toasts nameNeed and the page stays open.
        next.performClick()
        assertEquals(page.getString(R.string.nameNeed), toast())
        // The spaces around the name are trimmed before saving, so the store holds 小王.
        page.findViewById<EditText>(R.id.text).setText(" 小王 ")
        next.performClick()
        waitFor { page.isFinishing }
        assertEquals("小王", user().get("name").asString)
        // The finished page's result is handed back to MainActivity by hand, which is what lets
        // the tab show the new name.
        back(page, main)
        waitFor { texts(tab).contains("小王") }
    }
}
