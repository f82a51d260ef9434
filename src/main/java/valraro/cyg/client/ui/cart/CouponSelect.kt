/*
 * Shows the coupons from the JSON array in the "data" extra and lets the user pick at most one,
 * starting from the "index" extra. The row click handlers and the OK button share the local index,
 * select, name and value variables. OK returns those values in a result Intent under the AppEvent
 * msg code, then closes the page. The cancel lambda unchecks the previously chosen row when
 * another row is picked.
 */
package valraro.cyg.client.ui.cart

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView

import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.view.SpringBackView

class CouponSelect : PageActivity() {

	override fun layout(): Int {
		return R.layout.coupon_select
	}

	override fun initial() {
		val data = intent.getStringExtra("data") ?: ""
		var selectIndex = intent.getIntExtra("index", -1)
		MyUtil().log("position $selectIndex")
		findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
		val margin = MyUtil().dp2px(this, 48f)
		val container = findViewById<FrameLayout>(R.id.listBox)
		addFitEvent { top, bottom ->
			findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
			findViewById<View>(R.id.foot).setPadding(0, 0, 0, bottom)
		}
		val json = SafeJson().load(data).a("data")
		var index = selectIndex
		var select = json[index].s("coupon_record_id")
		var name = json[index].s("coupon_name")
		// An amount that cannot be parsed as a float falls back to 0.
		var value = try {
			json[index].s("real_reduce_amount").toFloat()
		} catch (ex: Exception) {
			// ignore
			0f
		}
		// Holds a closure that unchecks the currently chosen row's box. It starts empty, so the
		// first pick has nothing to uncheck.
		var cancel: () -> Unit = {}
		val actions = ListBuilder()
			.simple()
			.drawOn(container)
			.onLayout(R.layout.coupon_item)
			.onSize { json.size }
			.bindView {
				this["select"] = (this["root"] as View).findViewById<View>(R.id.select)
				this["name"] = (this["root"] as View).findViewById<View>(R.id.name)
				this["money"] = (this["root"] as View).findViewById<View>(R.id.money)
			}
			.bindData {
				val p = this["index"] as Int
				val item = json[p]
				(this["name"] as TextView).setText(item.s("coupon_name"))
				(this["money"] as TextView).setText(item.s("reduce_amount"))
				val cb = this["select"] as CheckBox
				// The checked state is set from the shared index on every bind, so a reused row
				// view never keeps a stale tick.
				cb.setChecked(p == index)
				val selectAction: () -> Unit = {
					if (index != p) {
						MyUtil().log("$p $index select")
						index = p
						name = item.s("coupon_name")
						select = item.s("coupon_record_id")
						value = try {
							item.s("real_reduce_amount").toFloat()
						} catch (ex: Exception) {
							// ignore
							0f
						}
						// For example, with row 2 chosen, tapping row 5 makes cancel uncheck row
						// 2. Cancel is then replaced so it will uncheck row 5.
						cancel()
						cancel = { cb.setChecked(false) }
						cb.setChecked(true)
					} else {
						MyUtil().log("$p $index none")
						index = -1
						select = ""
						name = ""
						value = 0f
						cb.setChecked(false)
					}
				}
				cb.setOnClickListener { selectAction() }
				// Rebinding the chosen row points cancel at its current checkbox view.
				if (p == index) {
					cancel = { cb.setChecked(false) }
				}
				(this["root"] as View).setOnClickListener { selectAction() }
			}
			.build()
		SpringBackView().bind(actions.recyclerView())
		findViewById<View>(R.id.ok).setOnClickListener {
			setResult(
				AppEvent().msg,
				Intent()
					.putExtra("index", index)
					.putExtra("value", value)
					.putExtra("select", select)
					.putExtra("name", name)
			)
			onBackPressed()
		}
		// The top padding adds 48dp to the top inset to clear the header.
		addFitEvent { top, bottom ->
			actions.recyclerView().setPadding(0, top + margin, 0, bottom)
		}
	}
}
