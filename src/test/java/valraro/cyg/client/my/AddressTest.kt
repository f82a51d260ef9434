/*
 * Tests the address pages: the list with its default and delete controls, adding and editing an
 * address through the place picker AddressSelect, and the backend's checks on which addresses may
 * change. pick drives the picker as a user would, then returns to the calling page with back,
 * whose result carries the chosen place. Some tests reach the server directly with EasyPost.
 * Others point the app's stored base path at a socket that never answers, to test refusals and
 * request ordering that the screens cannot show.
 */
package valraro.cyg.client.my

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.my.AddAddress
import valraro.cyg.client.ui.my.Address
import valraro.cyg.client.ui.my.AddressSelect
import valraro.cyg.client.ui.my.EditAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AddressTest : MyBase() {
    /**
     * Looks up an address row by dev_id; a deleted address gives null.
     */
    private fun address(id: String) = backend.store().find("addresses", "dev_id", id)

    private fun openAddresses(): Address {
        val tab = openMyTabLoggedIn()
        return open(main, tab.findViewById(R.id.address), Address::class.java)
    }

    /** Picks the place titled title from what AddressSelect lists (n rows) and hands it back to page. */
    private fun pick(page: Activity, n: Int, title: String, keyword: String? = null): List<String> {
        // Opens the picker from the page's addressSelect entry. With a keyword it searches by
        // text; without one it lists what it loaded on opening.
        val select = open(page, page.findViewById(R.id.addressSelect), AddressSelect::class.java)
        if (keyword != null) {
            select.findViewById<EditText>(R.id.input).setText(keyword)
            select.findViewById<View>(R.id.search).performClick()
        }
        val rows = rows(select, n)
        val titles = rows.map { it.findViewById<TextView>(R.id.address).text.toString() }
        // Clicking the row whose title matches finishes the picker; an absent title makes indexOf
        // give -1 and the lookup throws.
        rows[titles.indexOf(title)].performClick()
        assertTrue(select.isFinishing)
        // back hands the picker's result to page as the platform would.
        back(select, page)
        // All listed titles, in order, so callers can check how the places were sorted.
        return titles
    }

    @Test
    fun aDefaultPicksItsMarketAndADeleteWaitsForTheConfirm() {
        // Seeds a second, non-default address for client 1 whose point lies in market 2's area.
        backend.store().table("addresses").add(row("""{"dev_id": "2", "client_id": "1", "user_id": "2", "name": "李四", "mobilephone": "13800000001", "dis": "白云区", "accurate_address": "广东省广州市白云区西山大道12号", "accurate_name": "西山公寓", "buliding_no_address": "1栋101", "latitude": 23.1820, "longitude": 113.2120, "is_default": "0"}"""))
        val page = openAddresses()
        val rows = rows(page, 2)
        assertTrue(texts(rows[1]).containsAll(listOf("李四", "13800000001")))
        // Making row 1 the default switches the flags in the store: dev 2 becomes "1" and dev 1
        // drops to "0".
        rows[1].findViewById<View>(R.id.defaultAddress).performClick()
        waitFor { address("2").get("is_default").asString == "1" }
        assertEquals("0", address("1").get("is_default").asString)
        // The default's market is stored in UserInfo and returned as the msg result with a
        // "market" extra.
        waitFor { UserInfo(page).market == "2" }
        assertEquals(AppEvent().msg to "2", shadowOf(page).resultCode to shadowOf(page).resultIntent.getStringExtra("market"))
        back(page, main)
        waitFor { main.findViewById<View>(R.id.photoBar).visibility == View.GONE } // market 2 has no banner for this tab

        // The first delete is cancelled in the dialog and changes nothing; only the second one,
        // confirmed with next, removes address 1.
        rows[0].findViewById<View>(R.id.delete).performClick()
        page.findViewById<View>(R.id.cancel).performClick()
        rows[0].findViewById<View>(R.id.delete).performClick()
        page.findViewById<View>(R.id.next).performClick()
        waitFor { toast() == page.getString(R.string.delSucc) }
        assertEquals(null, address("1"))
        // After the delete the list holds one row, the other address.
        assertEquals("李四", texts(rows(page, 1)[0])[0])
    }

    @Test
    fun anAddressIsAddedFromAPlaceFoundByKeyword() {
        val page = openAddresses()
        val add = open(page, page.findViewById(R.id.add), AddAddress::class.java)
        // Saving before any place is picked only toasts noAddressSelect.
        add.findViewById<View>(R.id.next).performClick()
        assertEquals(add.getString(R.string.noAddressSelect), toast())
        // The keyword search lists both places containing 西山, in this order.
        assertEquals(listOf("西山公寓", "西山公园"), pick(add, 2, "西山公寓", "西山"))
        // The address line shows accurate_address followed by accurate_name.
        assertEquals("广东省广州市白云区西山大道12号西山公寓", add.findViewById<TextView>(R.id.address).text.toString())
        add.findViewById<EditText>(R.id.name).setText("王五")
        add.findViewById<EditText>(R.id.phone).setText("13800000002")
        add.findViewById<EditText>(R.id.detail).setText("2栋202")
        add.findViewById<View>(R.id.next).performClick()
        waitFor { add.isFinishing }
        val saved = address("2")
        // The new address is stored as dev 2 and marked default, and the old default is cleared.
        assertEquals(listOf("2", "西山公寓", "广东省广州市白云区西山大道12号", "2栋202", "1"),
            listOf("user_id", "accurate_name", "accurate_address", "buliding_no_address", "is_default").map { saved.get(it).asString })
        assertEquals("0", address("1").get("is_default").asString)
        back(add, page)
        assertTrue(texts(rows(page, 2)[1]).contains("王五"))
    }

    /**
     * Without a keyword the picker lists the places near the address's point, nearest first.
     */
    @Test
    @Config(qualifiers = "h1200dp") // room for all five rows under the map
    fun anEditTakesAPlaceNearTheOldOneNearestFirst() {
        val page = openAddresses()
        val edit = open(page, rows(page, 1)[0].findViewById(R.id.edit), EditAddress::class.java)
        assertEquals(listOf("东湖花园", "东湖小学", "湖畔新村", "西山公园", "西山公寓"), pick(edit, 5, "湖畔新村"))
        edit.findViewById<View>(R.id.next).performClick()
        waitFor { edit.isFinishing }
        // removePrefix drops the shared province, city and district text, so the check compares
        // short values; latitude is compared in its string form.
        assertEquals(listOf("湖畔新村", "湖滨路8号", "23.127"), listOf("accurate_name", "accurate_address", "latitude").map { address("1").get(it).asString.removePrefix("广东省广州市天河区") })
        back(edit, page)
        waitFor { texts(rows(page, 1)[0]).any { it.contains("湖畔新村") } }
    }

    @Test
    fun aKeywordSearchKeepsItsPlacesWhenANearbySearchEndsLater() {
        val held = ServerSocket(0) // takes the nearby search and answers only when closed
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("appInfo", Context.MODE_PRIVATE)
        // The stored base path points at the held socket only while the picker opens, so its
        // nearby search goes there; it is set back to the backend before the keyword search.
        prefs.edit().putString("path", "http://127.0.0.1:" + held.localPort).commit()
        val select = open(AddressSelect::class.java, Intent(app, AddressSelect::class.java).putExtra("latitude", 23.13).putExtra("longitude", 113.26))
        prefs.edit().putString("path", backend.base()).commit()
        select.findViewById<EditText>(R.id.input).setText("西山")
        select.findViewById<View>(R.id.search).performClick()
        // The keyword results are in while the nearby search is still pending.
        rows(select, 2)
        // Closing the socket ends the pending nearby request. The test then waits a full second
        // for any late handler before checking that the keyword rows are still shown.
        held.close()
        val end = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > end }
        assertEquals(listOf("西山公寓", "西山公园"), rows(select, 2).map { it.findViewById<TextView>(R.id.address).text.toString() })
    }

    @Test
    fun aPlaceNoMarketServesIsRefusedAndOnlyOwnAddressesChange() {
        // Seeds an address belonging to another client.
        backend.store().table("addresses").add(row("""{"dev_id": "2", "client_id": "2", "user_id": "1", "name": "他人", "latitude": 23.1312, "longitude": 113.2621, "is_default": "1"}"""))
        val page = openAddresses()
        val answers = ArrayList<String>()
        // These posts go straight to the backend, skipping the pages' own checks, and each reply's
        // message is collected.
        EasyPost(page, "/api_app/client/add_address").add("latitude", "23.1").add("longitude", "113.45").add("name", "王五").post { _, m -> answers.add(m) }
        EasyPost(page, "/api_app/client/edit_address").add("id", "2").add("latitude", "23.1312").add("longitude", "113.2621").post { _, m -> answers.add(m) }
        EasyPost(page, "/api_app/client/delete_address").add("id", "2").post { _, m -> answers.add(m) }
        waitFor { answers.size == 3 }
        // Together the three replies give just these two messages: no nearby market for the add,
        // and address not found.
        assertEquals(setOf("该地址附近暂无服务的社区店", "地址不存在"), answers.toSet())
        // No row was added or removed, and the other client's address kept its name.
        assertEquals(2, backend.store().table("addresses").size())
        assertEquals("他人", address("2").get("name").asString)
    }
}
