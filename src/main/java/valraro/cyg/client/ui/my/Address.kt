/*
 * Shows the signed-in user's saved addresses and lets them add, edit, delete or choose a default
 * one. The update call runs whatever the build lambda currently holds. The first run inflates the
 * page, wires the buttons and list adapter, then swaps build for a loader. The loader posts
 * get_address and puts address_list into the shared data variable that the list reads. Each row's
 * handlers post edit_address or delete_address. When the default row's user_id differs from the
 * stored market, it is saved to UserInfo and returned as the activity result.
 */
package valraro.cyg.client.ui.my

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.Confirm

@SuppressLint("SetTextI18n")
class Address : WebActivity() {

    /**
     * The layout inflated into the container on the first build, below the confirm overlay that is
     * added to R.id.main.
     */
    fun layoutID(): Int { return R.layout.address_page }
    /**
     * Holds the current page action. It is empty until init assigns the one-time setup, and the
     * setup then replaces it with the network reload.
     */
    private var build:(FrameLayout)->Unit={}

    /**
     * The first call builds the page into the given container. Every later call only refetches the
     * list, because the loader ignores its argument.
     */
    override fun update(container: FrameLayout) { build(container) }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads the list when a page opened from here reports AppEvent update. A new unattached
        // FrameLayout is enough because, after setup, build never uses the container.
        if (requestCode==AppEvent().event&&resultCode==AppEvent().update)update(FrameLayout(this@Address))
    }

    /**
     * Runs at construction, before any view exists, so it only stores the lambda. All findViewById
     * calls wait until update is first called.
     */
    init {
        // first call builds the page once, then replaces itself with the loader
        build={container->
            build={}

            val context:Context=this@Address
            val confirmView=View.inflate(this@Address, R.layout.confirm, null) as FrameLayout
            confirmView.visibility= View.GONE
            addFitEvent { top, bottom ->confirmView.setPadding(0,top,0,bottom)}
            findViewById<FrameLayout>(R.id.main).addView(confirmView)
            container.addView(View.inflate(this,layoutID(),null))
            val reChoose=findViewById<View>(R.id.reChoose)
            if (intent.getBooleanExtra("reChoose",false)){
                // Shown only when the caller passed reChoose=true.
                reChoose.visibility=View.VISIBLE
                reChoose.setOnClickListener {
                    // Returns the market value "select" to the caller instead of a user_id, then
                    // closes the page.
                    setResult(AppEvent().msg,Intent().putExtra("market","select"))
                    onBackPressed()
                }
            }
            findViewById<View>(R.id.add).setOnClickListener {
                // Both this button and the go button open the same add-address page.
                Pages(this,AddAddress::class.java).open()
            }
            findViewById<View>(R.id.go).setOnClickListener {
                Pages(this,AddAddress::class.java).open()
            }

            var jsonText=""
            var data=SafeJson()

            val listBox=findViewById<FrameLayout>(R.id.listBox)
            var unDefault:()->Unit={}
            var controller=ListBuilder().simple().drawOn(listBox).onLayout(R.layout.item9)
                    .onSize { data.size }
                    .bindView {
                        // Stores each child view in the row holder by name, so bindData can read
                        // them back without searching again.
                        val root=get("root") as View
                        this["name"]=root.findViewById<View>(R.id.name)
                        this["phone"]=root.findViewById<View>(R.id.phone)
                        this["address"]=root.findViewById<View>(R.id.address)
                        this["defaultAddress"]=root.findViewById<View>(R.id.defaultAddress)
                        this["edit"]=root.findViewById<View>(R.id.edit)
                        this["delete"]=root.findViewById<View>(R.id.delete)
                    }
                    .bindData {
                        val d:SafeJson
                        // The holder's index selects the entry in the current data, which the
                        // loader replaces on each fetch.
                        val i:Int=get("index")as Int
                        d=data.get(i)

                        var market=d.s("user_id")
                        var dev_id=d.s("dev_id")
                        var name=d.s("name")
                        var phone=d.s("mobilephone")
                        var dis=d.s("dis")
                        var accurate_address=d.s("accurate_address")
                        var accurate_name=d.s("accurate_name")
                        var buliding_no_address=d.s("buliding_no_address")
                        var latitude=0.0
                        var longitude=0.0

                        try{ latitude= d.s("latitude").toDouble()}catch(e:Exception){}
                        try{ longitude= d.s("longitude").toDouble()}catch(e:Exception){}

                        (this["name"]as TextView).text=name
                        (this["phone"]as TextView).text=phone

                        // The three parts are joined with no separator, so "A" + "B" + "1" becomes
                        // "AB1".
                        var a=accurate_address+accurate_name+buliding_no_address
                        (this["address"]as TextView).text=getString(R.string.text,a)

                        var v=(this["defaultAddress"] as TextView)
                        // Only the exact string "1" counts as default; any other value, even a
                        // missing one, shows the unchecked icon.
                        if (d.s("is_default")!="1"){
                            v.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.choose,null),null,null,null)

                        }else{
                            v.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.check,null),null,null,null)
                            // Binding the default row alone can change the stored market and the
                            // activity result, even if the user never taps it.
                            if (UserInfo(context).getMarket()!=market){
                                setResult(AppEvent().msg,Intent().putExtra("market",market))
                                UserInfo(context).setMarket(market)
                                MyUtil().log("market $market")
                            }
                            // Remembers how to uncheck this row. If several rows are default, the
                            // one bound last wins.
                            unDefault={
                                v.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.choose,null),null,null,null)
                            }
                        }
                        // Tapping resends all of the row's current fields with is_default=1. The
                        // coordinates go out as their raw strings, not the parsed doubles.
                        v.setOnClickListener {
                            showLoading()
                            EasyPost(context,"/api_app/client/edit_address")
                                    .add("id",dev_id).add("dis",dis)
                                    .add("accurate_address",accurate_address).add("accurate_name",accurate_name).add("buliding_no_address",buliding_no_address)
                                    .add("name",name).add("mobilephone",phone)
                                    .add("longitude",d.s("longitude")).add("latitude",d.s("latitude"))
                                    .add("is_default","1")
                                    .post { success, message ->
                                        if (success){
                                            // Same market sync as when binding, so the caller sees
                                            // the newly chosen default's user_id.
                                            if (UserInfo(context).getMarket()!=market){
                                                setResult(AppEvent().msg,Intent().putExtra("market",market))
                                                UserInfo(context).setMarket(market)
                                                MyUtil().log("market $market")
                                            }
                                            // Clears the icon of the row that was default before,
                                            // then checks this one. Reversing the order would
                                            // uncheck this row if it was already the default.
                                            unDefault()
                                            v.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.check,null),null,null,null)
                                            // From now on, choosing another default will uncheck
                                            // this view.
                                            unDefault={
                                                v.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.choose,null),null,null,null)
                                            }
                                            // The list is not refetched, so the other rows'
                                            // is_default values stay as they were until the next
                                            // reload.
                                            showContainer()
                                        }else
                                            showRetry(message)
                                    }
                        }
                        (this["edit"] as View).setOnClickListener {
                            // Passes the row's fields to the edit page, with latitude and
                            // longitude as the parsed doubles, which are 0.0 when parsing failed.
                            Pages(context,EditAddress::class.java).with("id",dev_id)
                                    .with("name",name).with("phone",phone).with("dis",dis)
                                    .with("accurate_address",accurate_address).with("accurate_name",accurate_name)
                                    .with("buliding_no_address",buliding_no_address)
                                    .with("latitude",latitude).with("longitude",longitude)
                                    .open()
                        }
                        (this["delete"] as View).setOnClickListener {
                            // Shows the question in the shared confirm overlay; the request runs
                            // only on confirm.
                            Confirm().show(confirmView,getString(R.string.deleteAddress)){
                                showLoading()
                                // The id is read from the row entry again at tap time; it is the
                                // same dev_id used for editing.
                                EasyPost(context,"/api_app/client/delete_address")
                                        .add("id",d.s("dev_id"))
                                        .post { success, message ->
                                            if (success){
                                                MyUtil().toast(context,getString(R.string.delSucc))
                                                // Calls the loader through update, which refetches
                                                // the whole list rather than removing the row
                                                // locally.
                                                update(container)
                                            }else
                                                showRetry(message)
                                        }
                            }
                        }


                    }
                    .build()

            val contentBox=findViewById<View>(R.id.contentBox)
            val noAddress=findViewById<View>(R.id.noAddress)
            val showContent= {
                contentBox.visibility=View.VISIBLE
                noAddress.visibility=View.GONE }
            val showNothing={
                contentBox.visibility=View.GONE
                noAddress.visibility=View.VISIBLE }

            build={
                showLoading()
                EasyPost(context,"/api_app/client/get_address")
                        .post { success, message ->
                            if (success){
                                // Keeps the raw response and replaces data with the address_list
                                // array found under data.
                                jsonText=message
                                data=SafeJson().load(jsonText).o("data").a("address_list")

                                // Needed after each replacement, because onSize and bindData read
                                // the data variable directly.
                                controller.refresh()
                                // An empty list hides contentBox and shows the noAddress view.
                                if (data.size==0) showNothing()
                                else showContent()
                                showContainer()
                            }else
                                showRetry(message)
                        }

            }
            build(container)
        }
    }



}
