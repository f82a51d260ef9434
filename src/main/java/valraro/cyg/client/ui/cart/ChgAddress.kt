/*
 * Shows the user's saved addresses in a list, lets them pick one, and returns the choice to the
 * calling screen through setResult. The build lambda runs setup once: it inflates the layout,
 * wires the list and the ok button, then replaces itself with a loader, so every later update call
 * only reloads data. The row click handlers and the ok handler share the selection state held in
 * the captured id, name, phone and address variables. Coming back from a child screen with the
 * update result code triggers a reload.
 */
package valraro.cyg.client.ui.cart

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.my.EditAddress

class ChgAddress : WebActivity() {
    /**
     * It is set to an empty lambda on entry, so a second call made during this first run does
     * nothing, and it is set to the loader near the end of this block.
     */
    private var build: (FrameLayout) -> Unit = { container ->
        build = {} //does not accept second launch
        val selectedID = intent.getStringExtra("id") ?: ""

        if (selectedID == "") setResult(AppEvent().msg, Intent().putExtra("newAddress", 1))

        var id = selectedID
        var name = ""
        var address = ""
        var phone = ""


        val self = this
        val market = UserInfo(self).market
        container.addView(View.inflate(self, layoutID(), null))
        val address_list = ArrayList<SafeJson>()

        val ok = findViewById<View>(R.id.ok)
        val listContainer = findViewById<FrameLayout>(R.id.listBox)
        var unFocus: () -> Unit = {}
        val controller = ListBuilder().simple().drawOn(listContainer)
            .onLayout(R.layout.new_address_item)
            .onSize { address_list.size }
            .bindView {
                // ListBuilder supplies root, and the child views are looked up once per row view
                // and stored under keys that bindData reads back.
                val root = this["root"] as View
                this["select"] = root.findViewById<View>(R.id.select)
                this["name"] = root.findViewById<View>(R.id.name)
                this["phone"] = root.findViewById<View>(R.id.phone)
                this["address"] = root.findViewById<View>(R.id.address)
                this["edit"] = root.findViewById<View>(R.id.edit)
                this["cannotSelect"] = root.findViewById<View>(R.id.cannotSelect)
            }
            .bindData {
                // index is the row position in address_list, which the loader orders with
                // selectable entries first.
                val item = address_list[this["index"] as Int]
                val root = this["root"] as View
                val dev_id = item.s("dev_id")
                val adName = item.s("name")
                val adPhone = item.s("mobilephone")
                val accurate_address = item.s("accurate_address")
                val dis = item.s("dis")
                val accurate_name = item.s("accurate_name")
                val buliding_no_address = item.s("buliding_no_address")
                var latitude = 0.0
                var longitude = 0.0
                // A missing or non-numeric value leaves 0.0; for example "abc" throws, is
                // swallowed, and the editor still opens with a latitude of 0.0.
                try {
                    latitude = item.s("latitude").toDouble()
                } catch (e:Exception){ }

                try {
                    longitude = item.s("longitude").toDouble()
                } catch (e:Exception){ }

                (this["name"] as TextView).text = adName
                (this["phone"] as TextView).text = adPhone
                (this["address"] as TextView).text = "$accurate_address$accurate_name$buliding_no_address"


                (this["edit"] as View).setOnClickListener {
                    // Passes every field of this row to the editor, including the parsed
                    // coordinates.
                    Pages(self, EditAddress::class.java)
                        .with("id", dev_id)
                        .with("name", adName)
                        .with("phone", adPhone)
                        .with("dis", dis)
                        .with("accurate_address", accurate_address)
                        .with("accurate_name", accurate_name)
                        .with("buliding_no_address", buliding_no_address)

                        .with("latitude", latitude)
                        .with("longitude", longitude)

                        .open()
                }
                val checkBox = this["select"] as CheckBox
                // The row that matches the current id is checked, and unFocus is pointed at its
                // checkbox so the next selection can clear it.
                if (id == item.s("dev_id")) {
                    //pre-select
                    checkBox.isChecked = true
                    unFocus = {
                        checkBox.isChecked = false
                    }
                    // Presets the result with this row, so ok without a change still returns it,
                    // because the ok handler sets nothing when id equals selectedID.
                    setResult(AppEvent().msg, Intent()
                        .putExtra("addressID", item.s("dev_id"))
                        .putExtra("name", item.s("name"))
                        .putExtra("phone", item.s("mobilephone"))
                        .putExtra("address", "$accurate_address$accurate_name$buliding_no_address"))
                } else checkBox.isChecked = false

                val cannotSelect = this["cannotSelect"] as View
                // Only addresses whose user_id equals market can be chosen. Other rows show the
                // cannotSelect view and get a click listener that does nothing, which replaces any
                // handler left on a reused row view.
                if (market == item.s("user_id")) {
                    cannotSelect.visibility = View.GONE
                    root.setOnClickListener {
                        // A click on the already selected row is ignored. Otherwise the selection
                        // variables are updated, unFocus clears the previous checkbox, and unFocus
                        // is then retargeted to this row.
                        if (id != item.s("dev_id")) {
                            id = item.s("dev_id")
                            name = item.s("name")
                            phone = item.s("mobilephone")
                            address = "$accurate_address$accurate_name$buliding_no_address"
                            unFocus()
                            unFocus = {
                                checkBox.isChecked = false
                            }
                            checkBox.isChecked = true
                        }

                    }
                } else {
                    root.setOnClickListener {
                    }
                    cannotSelect.visibility = View.VISIBLE
                }

            }.build()



        ok.setOnClickListener {
            // With no prior selection, newAddress is 0 when a row was picked and 1 when none was.
            if (selectedID == "") {
                // add a new one
                if (id != "") {
                    setResult(AppEvent().msg, Intent()
                        .putExtra("newAddress", 0)
                        .putExtra("addressID", id)
                        .putExtra("name", name)
                        .putExtra("phone", phone)
                        .putExtra("address", address))
                } else {
                    setResult(AppEvent().msg, Intent().putExtra("newAddress", 1))
                }
            } else if (id != selectedID) {
                // changed
                setResult(AppEvent().msg, Intent()
                    .putExtra("addressID", id)
                    .putExtra("name", name)
                    .putExtra("phone", phone)
                    .putExtra("address", address))
            }
            // Closes the screen, which keeps whatever result was set last.
            onBackPressed()
        }

        build = { _ ->
            showLoading()
            EasyPost(self, "/api_app/client/get_address")
                .post { ok, text ->
                    if (ok) {
                        // The list is cleared first so that a reload after an edit does not append
                        // duplicates.
                        address_list.clear()

                        val data = SafeJson().load(text).o("data").a("address_list")
                        // Two passes keep the server order within each group, with the market's
                        // addresses first and then the rest. An empty array gives the range 0..-1,
                        // which runs no iterations.
                        for (i in 0..data.size - 1) {
                            if (market == data[i].s("user_id")) {
                                address_list.add(data[i])
                            }
                        }

                        for (i in 0..data.size - 1) {
                            if (market != data[i].s("user_id")) {
                                address_list.add(data[i])
                            }
                        }
                        // Refreshing re-runs bindData, which checks the row matching id again.
                        controller.refresh()
                        showContainer()
                    } else {
                        // On failure the response text is shown with a retry option.
                        showRetry(text)
                    }
                }
        }
        update(container)

    }

    override fun update(container: FrameLayout) {
        // Runs whichever lambda build currently holds: the setup on the first call, and the loader
        // after that.
        build(container)
    }

    internal fun layoutID() = R.layout.new_address

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The loader ignores its container argument, so a throwaway FrameLayout is enough to start
        // a reload.
        if (requestCode == AppEvent().event && resultCode == AppEvent().update) {
            // reload the address list
            update(FrameLayout(this))
        }
    }
}
