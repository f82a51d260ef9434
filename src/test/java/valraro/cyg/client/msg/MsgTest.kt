/*
 * Drives the message tab and its pages under Robolectric against the test backend from
 * WithBackend, which cover the topic list, topic search, notices, topic detail and comment thread.
 * Each test checks both what the screens show and what the backend's store holds afterwards. Most
 * tests log in, open the tab through msgTab, and find widgets by their shown text with find and
 * tap. They then follow each Intent a page starts into the next activity with nextStarted and
 * open. Results between activities are handed over by hand with receiveResult. The WebView never
 * loads a page here, so pageLoaded plays the client's finish callback before comments are
 * expected.
 */
package valraro.cyg.client.msg

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.google.gson.JsonParser
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.WithBackend
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.BaseActivity
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.ui.BackEventAction
import valraro.cyg.client.ui.MainTabPagesBuilder
import valraro.cyg.client.ui.msg.CommentDetail
import valraro.cyg.client.ui.msg.MsgDetail
import valraro.cyg.client.ui.msg.MsgSearch
import valraro.cyg.client.ui.msg.Notice
import java.util.Stack

@RunWith(RobolectricTestRunner::class)
class MsgTest : WithBackend() {
    /**
     * Depth-first search from v for the first shown TextView whose text equals text exactly.
     * Children are tried in index order, so the earliest match in layout order wins, and hidden
     * matches are skipped.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.isShown && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Taps the view showing the text, or the nearest of its parents that takes taps. */
    private fun tap(page: Activity, text: String) {
        // Fails the test with a message when no shown view carries the text.
        var v = find(page.window.decorView, text) ?: error("no $text on the page")
        // Climbs through the parents until one has a click listener, because a list row usually
        // takes the tap rather than the TextView inside it.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /**
     * True only when every given text appears among the page's texts; their order and count are
     * not checked.
     */
    private fun shows(page: Activity, vararg text: String) = texts(page.window.decorView).containsAll(text.toList())

    /** The main screen on the message tab, its topics loaded. */
    private fun msgTab(): MainActivity {
        // Builds MainActivity through create, start and resume, then taps the third tab button.
        // Waiting for a known topic title makes sure the list request has answered before callers
        // read the screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tabbtn3).performClick()
        waitFor { shows(main, "本周水果上新") }
        return main
    }

    /**
     * Intent that opens the detail page for a topic id; the default "1" is the topic titled
     * 本周水果上新, as the first test shows.
     */
    private fun topic(id: String = "1") =
        Intent(RuntimeEnvironment.getApplication(), MsgDetail::class.java).putExtra("id", id)

    /**
     * Returns the first RecyclerView found depth-first from v, v itself included, or null.
     */
    private fun recycler(v: View): RecyclerView? = v as? RecyclerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { recycler(g.getChildAt(it)) } }

    /** What a WebView does once its page is in: it tells its client (Robolectric's WebView loads nothing). */
    private fun pageLoaded(page: Activity) {
        val web = page.findViewById<WebView>(R.id.webView)
        // Reports the last loaded URL as finished to the WebView's client, so code waiting on
        // onPageFinished runs; until then the detail's comment container stays hidden.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun theMessageTabListsTheMarketsTopicsNewestFirstAndOpensTheirPages() {
        login()
        val main = msgTab()
        // Waits for the end-of-list text so that every topic row is bound before their order is
        // read.
        waitFor { shows(main, main.getString(R.string.endLoad)) }
        val texts = texts(main.window.decorView)
        // Texts come in layout order, so a smaller index means the row is shown higher.
        assertTrue(texts.indexOf("蔬菜保鲜小窍门") < texts.indexOf("本周水果上新"))
        assertTrue(texts.containsAll(listOf("2024-05-03 09:30:00", "0条回复", "2024-05-01 10:00:00", "1条回复")))
        tap(main, "本周水果上新")
        // The topic row starts MsgDetail with the topic id as the "id" extra.
        assertEquals("1", nextStarted(main, MsgDetail::class.java).getStringExtra("id"))
        // The search and notice entries each start their own activity, which nextStarted takes in
        // turn.
        tap(main, "搜索话题")
        nextStarted(main, MsgSearch::class.java)
        tap(main, "通知")
        nextStarted(main, Notice::class.java)
    }

    @Test
    fun aMarketWithoutTopicsShowsTheNothingTip() {
        // With login("2") the tab's request returns no topics, so the empty-list tip is expected
        // instead of rows.
        login("2")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tabbtn3).performClick()
        waitFor { shows(main, main.getString(R.string.nothing)) }
    }

    @Test
    fun aTypeFiveHomeBannerOpensItsTopicFromTheMessageTab() {
        login()
        // The seeded banner of type 5; its type_id names the topic to open.
        val banner = backend.store().find("banners", "type", "5")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Reflection reaches the non-public backEvents stack kept by BaseActivity, and the
        // BackEventAction in it holds the MainTabPagesBuilder whose tabs are not otherwise
        // exposed.
        val back = BaseActivity::class.java.getDeclaredField("backEvents").apply { isAccessible = true }.get(main) as Stack<*>
        val build = BackEventAction::class.java.getDeclaredField("build").apply { isAccessible = true }
            .get(back.first { it is BackEventAction }) as MainTabPagesBuilder
        // Calls gotoPage as a banner tap would, with the banner's type and type_id as strings;
        // each !! fails the test if that part of the tab is not built.
        build.mainTab.myIndexTab!!.myShowMarket!!.gotoPage(main, banner.get("type").asString, banner.get("type_id").asString)
        // The first child of pagerBox is the tabs' ViewPager, and index 2 is the third page, the
        // same one tabbtn3 opens.
        assertEquals(2, (main.findViewById<FrameLayout>(R.id.pagerBox).getChildAt(0) as ViewPager).currentItem)
        assertEquals("1", nextStarted(main, MsgDetail::class.java).getStringExtra("id"))
    }

    @Test
    fun topicSearchListsTheTitlesThatHoldTheTextWithTheirPictures() {
        login()
        val main = msgTab()
        tap(main, "搜索话题")
        // open turns the started Intent into a live MsgSearch activity.
        val search = open(MsgSearch::class.java, nextStarted(main, MsgSearch::class.java))
        // A search with empty input only toasts the input prompt.
        search.findViewById<View>(R.id.toSearch).performClick()
        assertEquals(search.getString(R.string.pls_input_content), toast())
        search.findViewById<EditText>(R.id.input).setText("水果")
        search.findViewById<View>(R.id.toSearch).performClick()
        waitFor { shows(search, "本周水果上新", "1条回复") }
        // Only titles containing 水果 come back, so the other topic must be absent.
        assertFalse(shows(search, "蔬菜保鲜小窍门"))
        // image1 is the picture slot of the matching row.
        assertTrue(search.findViewById<ImageView>(R.id.image1).isShown)
        tap(search, "本周水果上新")
        assertEquals("1", nextStarted(search, MsgDetail::class.java).getStringExtra("id"))
    }

    @Test
    fun noticesListTheMarketsNoticesAndTakeTheirCountOffTheBadge() {
        login()
        val main = msgTab()
        // On the main screen msgNum is the unread-notice badge.
        val badge = main.findViewById<TextView>(R.id.msgNum)
        waitFor { badge.isShown }
        assertEquals("1", badge.text.toString())
        tap(main, "通知")
        val intent = nextStarted(main, Notice::class.java)
        val notice = open(Notice::class.java, intent)
        waitFor { shows(notice, "节假日配送时间调整", "节假日期间每日最后一轮配送为18:00。", "2024-05-02 08:00:00") }
        // Only this market's notices are listed, so 西山社区店盘点通知 must not show.
        assertFalse(shows(notice, "西山社区店盘点通知"))
        // Robolectric does not pass results between activities by itself, so Notice's result code
        // and intent are handed to main here; the badge then hides.
        shadowOf(main).receiveResult(intent, shadowOf(notice).resultCode, shadowOf(notice).resultIntent)
        assertEquals(View.GONE, badge.visibility)
    }

    @Test
    fun noticesComeTenAPageNewestFirst() {
        login()
        // Eleven notices for user 1, dated 2024-06-11 to 2024-06-21, so 通知11 is the newest and
        // must come first.
        for (i in 1..11) backend.store().insert("notices", "notice_id", JsonParser.parseString(
            """{"user_id": "1", "title": "通知$i", "content": "", "create_time": "2024-06-${10 + i} 08:00:00"}""").asJsonObject)
        // Opened straight from an Intent, without the main screen.
        val notice = open(Notice::class.java, Intent(RuntimeEnvironment.getApplication(), Notice::class.java))
        val list = recycler(notice.window.decorView)!!
        // Passes only once the adapter holds 14 items, twelve notices plus two more. With ten a
        // page, that needs the second page to have loaded.
        waitFor { list.adapter!!.itemCount == 12 + 2 && shows(notice, "通知11") }
        // An index in the list's texts gives the on-screen order, so the newer notice sits higher.
        assertTrue(texts(list).indexOf("通知11") < texts(list).indexOf("通知10"))
    }

    @Test
    fun aTopicShowsItsBodyAndCommentsTakesLikesAndComments() {
        login()
        val main = msgTab()
        tap(main, "本周水果上新")
        val detail = open(MsgDetail::class.java, nextStarted(main, MsgDetail::class.java))
        // On this page msgNum is the topic's comment count, and "1" means the detail request has
        // answered.
        val count = detail.findViewById<TextView>(R.id.msgNum)
        waitFor { count.text.toString() == "1" }
        val web = detail.findViewById<WebView>(R.id.webView)
        // The topic body is an image URL on the backend's base address, loaded into the WebView.
        assertEquals(backend.base() + "/img/topic1_body.png", shadowOf(web).lastLoadedUrl)
        // The comment container stays hidden until the WebView reports its page finished.
        assertFalse(detail.findViewById<View>(R.id.container).isShown)
        pageLoaded(detail)
        waitFor { shows(detail, "测试用户", "苹果很甜，下周还买", "2024-05-01 12:30:00") }
        val likeNum = detail.findViewById<TextView>(R.id.likeNum)
        assertEquals("1", likeNum.text.toString())
        // The logged-in user has already liked this topic, so the count is 1 and the icon is the
        // filled praise drawable.
        assertEquals(R.drawable.praise, shadowOf(detail.findViewById<ImageView>(R.id.likeIcon).drawable).createdFromResId)
        // Tapping unlikes the topic: the count drops at once, before the server answers, and the
        // toast follows. The like row is then gone from topic_likes.
        detail.findViewById<View>(R.id.likeIcon).performClick()
        assertEquals("0", likeNum.text.toString())
        waitFor { toast() == detail.getString(R.string.unLikeSuc) }
        assertEquals(0, backend.store().table("topic_likes").size())

        // An empty comment is refused locally with the input prompt.
        detail.findViewById<View>(R.id.send).performClick()
        assertEquals(detail.getString(R.string.pls_input_content), toast())
        detail.findViewById<EditText>(R.id.input).setText("明天还有货吗")
        detail.findViewById<View>(R.id.send).performClick()
        // The count reaches 2 once the post succeeds. The body reloads, so pageLoaded is needed
        // again before the new comment shows.
        waitFor { count.text.toString() == "2" }
        assertEquals(detail.getString(R.string.commentSuc), toast())
        pageLoaded(detail)
        waitFor { shows(detail, "明天还有货吗") }

        // Tapping a comment opens its thread, passing the comment's id, author, date and text as
        // string extras.
        tap(detail, "苹果很甜，下周还买")
        val thread = nextStarted(detail, CommentDetail::class.java)
        assertEquals(listOf("1", "测试用户", "2024-05-01 12:30:00", "苹果很甜，下周还买"),
            listOf("id", "name", "date", "comment").map { thread.getStringExtra(it) })
    }

    @Test
    fun aCommentThreadListsItsRepliesTakesARepliesAndReloadsTheTopic() {
        login()
        val detail = open(MsgDetail::class.java, topic())
        waitFor { detail.findViewById<TextView>(R.id.msgNum).text.toString() == "1" }
        pageLoaded(detail)
        waitFor { shows(detail, "苹果很甜，下周还买") }
        tap(detail, "苹果很甜，下周还买")
        val intent = nextStarted(detail, CommentDetail::class.java)
        val thread = open(CommentDetail::class.java, intent)
        waitFor { shows(thread, "苹果很甜，下周还买", "测试用户", "同感，橙子也不错", "2024-05-01 13:00:00") }
        val likeNum = thread.findViewById<TextView>(R.id.likeNum)
        assertEquals("0", likeNum.text.toString())
        // The like count on the comment is itself the tap target, and it rises to 1 at once.
        thread.findViewById<View>(R.id.likeNum).performClick()
        assertEquals("1", likeNum.text.toString())
        waitFor { toast() == thread.getString(R.string.likeSuc) }

        thread.findViewById<View>(R.id.send).performClick()
        assertEquals(thread.getString(R.string.pls_input_content), toast())
        thread.findViewById<EditText>(R.id.input).setText("已经下单了")
        thread.findViewById<View>(R.id.send).performClick()
        waitFor { shows(thread, "已经下单了") }
        assertEquals(thread.getString(R.string.commentSuc), toast())
        // After a reply the thread sets AppEvent().update as its result so the topic can refresh.
        assertEquals(AppEvent().update, shadowOf(thread).resultCode)

        // Handing that result to the topic makes it reload, and the comment's reply count reaches
        // 2.
        shadowOf(detail).receiveResult(intent, AppEvent().update, null)
        waitFor { detail.findViewById<TextView>(R.id.reply).text.toString() == "2" }
    }

    @Test
    fun aTopicAnsweredBeforeTheListsFirstLayoutStillLoadsItsBodyAndShows() {
        // Only create() runs here, so the topic's answer can arrive before the activity starts and
        // lays out its list.
        val controller = Robolectric.buildActivity(MsgDetail::class.java, topic()).create()
        val detail = controller.get()
        waitFor { detail.findViewById<TextView>(R.id.msgNum).text.toString() == "1" }
        controller.start().resume().visible()
        // The WebView may appear only after layout, so the test waits for it before faking its
        // load.
        waitFor { detail.findViewById<WebView>(R.id.webView) != null }
        pageLoaded(detail)
        waitFor { shows(detail, "苹果很甜，下周还买") }
    }

    @Test
    fun loggedOutALikeOrACommentShowsTheRefusalAndAnUnknownTopicIsRefused() {
        // No login: only the market is stored, so the detail loads, but like and comment requests
        // get the backend's expired-login refusal.
        UserInfo(RuntimeEnvironment.getApplication()).market = "1"
        val detail = open(MsgDetail::class.java, topic())
        waitFor { detail.findViewById<TextView>(R.id.msgNum).text.toString() == "1" }
        pageLoaded(detail)
        val refused = "登陆过期,请重新登录"
        // Logged out, the icon starts in its unliked state.
        assertEquals(R.drawable.default_praise, shadowOf(detail.findViewById<ImageView>(R.id.likeIcon).drawable).createdFromResId)
        detail.findViewById<View>(R.id.likeIcon).performClick()
        // The refusal text arrives wrapped in the errorWith format.
        waitFor { toast() == detail.getString(R.string.errorWith, refused) }
        detail.findViewById<EditText>(R.id.input).setText("好")
        detail.findViewById<View>(R.id.send).performClick()
        waitFor { toast() == detail.getString(R.string.commentFailWith, refused) }
        // Neither table changed: topic_likes keeps its one row and topic_comments its two rows.
        assertEquals(1, backend.store().table("topic_likes").size())
        assertEquals(2, backend.store().table("topic_comments").size())

        val unknown = open(MsgDetail::class.java, topic("99"))
        // An id with no topic shows the backend's not-found message in the errorWith format on the
        // page.
        waitFor { shows(unknown, unknown.getString(R.string.errorWith, "话题不存在")) }
    }
}
