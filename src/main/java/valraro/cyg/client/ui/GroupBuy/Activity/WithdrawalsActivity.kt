/*
 * Lets the user withdraw commission to one of three account kinds and submit the request to the
 * server. The screen is built on the first update call through the one-shot build lambda, which
 * inflates the layout, wires the clicks and loads the available balance with getWxInfo. Picking an
 * account kind on WithdrawalsTypeActivity (request 101) sets mType and decides which input group
 * is visible. The confirm button checks the fields for the current mType and posts Submit_audit.
 * On success it opens WithdrawalsingActivity with request 102, and when that returns this activity
 * finishes.
 */
package valraro.cyg.client.ui.GroupBuy.Activity

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.GroupBuy.Bean.BankNameBean
import valraro.cyg.client.ui.GroupBuy.Dialog.ChooseBankDialog

class WithdrawalsActivity : WebActivity() {
    /**
     * Picks which confirm branch runs and which acc_type is sent; it starts at 3 and changes only
     * when request 101 returns.
     */
    var mType = 3
    /**
     * mName and mPhone come from getWxInfo's commission_info and are sent only by the type 3
     * branch; they stay empty until that request succeeds.
     */
    var mName = ""
    var mPhone = ""
    /**
     * Set only by the bank-name dialog callback; the type 1 branch refuses to submit while it is
     * empty.
     */
    var mBankName = ""

    /**
     * Runs the page setup once. It replaces itself with the loader first, so later update calls
     * (the retry) reload and the overlay and listeners are not added twice.
     */
    private var build: (FrameLayout) -> Unit = { bg: FrameLayout ->
        this.build = { getWxInfo() }

        // hidden confirm overlay, its padding follows the fit events
        val confirmView = View.inflate(this, R.layout.confirm, null) as FrameLayout
        confirmView.visibility = View.GONE
        addFitEvent { top, bottom ->
            confirmView.setPadding(0, top, 0, bottom)
        }
        findViewById<FrameLayout>(R.id.main).addView(confirmView)

        bg.addView(View.inflate(this, layoutID(), null))

        findViewById<View>(R.id.mWithdrawalsView).setOnClickListener {
            // Request code 101 is matched in onActivityResult, which applies the chosen account
            // kind.
            val intent = Intent(this, WithdrawalsTypeActivity::class.java)
            startActivityForResult(intent, 101)
            // Passing 0 for both animations turns off the transition into the picker.
            overridePendingTransition(0, 0)
        }

        findViewById<TextView>(R.id.mWithdrawalsRecordTv).setOnClickListener {
            Pages(this, WithdrawalsRecordActivity::class.java).open()
        }

        findViewById<TextView>(R.id.mWithdrawalsAccTv).setOnClickListener {
            showLoading();
            // The bank list is fetched again on every tap and is not cached.
            EasyPost(this,"/api_app/client/get_bank_name")
                .post { b, r ->
                    if (b) {
                        showContainer()
                        // The "data" field is read as JSON text and parsed by Gson; the TypeToken
                        // keeps the list's element type, which erasure would otherwise lose.
                        val jsonStr = SafeJson().load(r).o("data").s()

                        val nameList:ArrayList<BankNameBean> = Gson()
                            .fromJson(jsonStr,object : TypeToken<ArrayList<BankNameBean>>(){}
                                .type)

                        // The callback both stores the chosen name and shows it on the tapped
                        // view, so a later choice replaces the earlier one.
                        ChooseBankDialog()
                            .showDialog(
                                this,
                                nameList
                            ) { str ->
                                mBankName = str
                                findViewById<TextView>(R.id.mWithdrawalsAccTv).text = str
                            }
                    }else{
                        // A retry calls update, which after the first build only reruns getWxInfo
                        // and does not reopen the bank dialog.
                        showRetry(r)
                    }
                }
        }

        showContainer()
        getWxInfo()

        findViewById<TextView>(R.id.mWithdrawalsSureTv).setOnClickListener {
            // The amount is trimmed text and is never parsed as a number; for example " 12.5 " is
            // sent as kcommission "12.5".
            val amount = findViewById<EditText>(R.id.mWithdrawalsMoneyEdt).text.toString()
                .trim()
            // Built before validation but launched only after a post succeeds.
            val intent = Intent(this, WithdrawalsingActivity::class.java)
            // Any mType other than 1, 2 or 3 makes the button do nothing.
            when(mType){
                1 -> {
                    val name = findViewById<EditText>(R.id.mWithdrawalsNameEdt).text
                        .toString().trim()
                    val phone = findViewById<EditText>(R.id.mWithdrawalsPhoneEdt).text.toString()
                        .trim()
                    val branch = findViewById<EditText>(R.id.mWithdrawalsAccBranchEdt).text
                        .toString().trim()
                    val account = findViewById<EditText>(R.id.mWithdrawalsAccCodeEdt).text
                        .toString().trim()
                    // The amount is checked first, so a missing amount gets its own toast even
                    // when other fields are also empty.
                    if (amount.isEmpty()) {
                        Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // All four typed fields and the bank name picked in the dialog must be
                    // non-empty.
                    if (name.isEmpty() || phone.isEmpty() || branch.isEmpty() ||
                        account.isEmpty() || mBankName.isEmpty()) {
                        Toast.makeText(this, "请检查信息是否填写完整", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    showLoading()
                    // This is the only branch that sends acc_name and acc_branch.
                    EasyPost(this,"/api_app/client/Submit_audit")
                        .add("user_id", UserInfo(this).market)
                        .add("is_commander","2")
                        .add("acc_type","1")//1=银行卡 2=支付宝 3=微信
                        .add("name",name)
                        .add("phone",phone)
                        .add("acc_name",mBankName)
                        .add("acc_branch",branch)
                        .add("acc_code",account)
                        .add("kcommission",amount)
                        .post { b, r ->
                            if (b) {
                                // Request 102 makes onActivityResult finish this screen when the
                                // next screen returns.
                                startActivityForResult(intent,102)
                            }else{
                                showRetry(r)
                            }
                        }

                }
                2 ->{
                    val aliName = findViewById<EditText>(R.id.mWithdrawalsAliNameEdt).text
                        .toString()
                        .trim()
                    val aliCode = findViewById<EditText>(R.id.mWithdrawalsAliNumEdt).text
                        .toString()
                        .trim()
                    val aliPhone = findViewById<EditText>(R.id.mWithdrawalsAliPhoneEdt).text
                        .toString()
                        .trim()

                    if (amount.isEmpty()) {
                        Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // All three Alipay fields must be non-empty before anything is sent.
                    if (aliName.isEmpty() || aliCode.isEmpty() || aliPhone.isEmpty()) {
                        Toast.makeText(this, "请检查信息是否完整", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }


                    showLoading()
                    // No bank name or branch is sent, only name, phone and account code.
                    EasyPost(this,"/api_app/client/Submit_audit")
                        .add("user_id", UserInfo(this).market)
                        .add("is_commander","2")
                        .add("acc_type","2")//1=银行卡 2=支付宝 3=微信
                        .add("name",aliName)
                        .add("phone",aliPhone)
                        .add("acc_code",aliCode)
                        .add("kcommission",amount)
                        .post { b, r ->
                            if (b) {
                                startActivityForResult(intent,102)
                            }else{
                                showRetry(r)
                            }
                        }

                }
                // The user types only the amount here; name and phone are the values getWxInfo
                // stored.
                3 ->{
                    if (amount.isEmpty()) {
                        Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    showLoading()
                    // mName and mPhone are sent as loaded, even if still empty.
                    EasyPost(this,"/api_app/client/Submit_audit")
                        .add("user_id", UserInfo(this).market)
                        .add("is_commander","2")
                        .add("acc_type","3")//1=银行卡 2=支付宝 3=微信
                        .add("name",mName)
                        .add("phone",mPhone)
                        .add("kcommission",amount)
                        .post { b, r ->
                            if (b) {
                                startActivityForResult(intent,102)
                            }else{
                                showRetry(r)
                            }
                        }
                }
            }
        }
    }

    /**
     * The first call runs the full setup; later calls run the replacement lambda, which only
     * reloads through getWxInfo.
     */
    override fun update(bg: FrameLayout) {
        build(bg)
    }

    /**
     * Always asks with acc_type 3, whatever mType is, and fills in the balance, name and phone
     * from the reply.
     */
    fun getWxInfo(){
        EasyPost(this,"/api_app/client/wx_Initiate_withdrawal")
            .add("user_id", UserInfo(this).market)
            .add("is_commander","2")
            .add("acc_type","3")//1=银行卡 2=支付宝 3=微信
            .post { b, r ->
                if (b) {
                    // The fields are nested under data.commission_info.
                    val json = SafeJson().load(r).o("data").o("commission_info")
                    // For kcommission "25.00" the amount hint becomes "￥25.00" and the balance
                    // label ends in "￥25.00".
                    findViewById<EditText>(R.id.mWithdrawalsMoneyEdt).hint = "￥"+json.s("kcommission")
                    findViewById<TextView>(R.id.mWithdrawalsMoneyTv).text = "可提现佣金：￥"+json.s("kcommission")


                    // These are kept for the type 3 branch of the confirm click.
                    mName =  json.s("name")
                    mPhone =  json.s("phone")

                    // The content is shown only after a successful load; a failure shows the retry
                    // view instead.
                    showContainer()
                }else{
                    // A retry reaches update again, which calls this method.
                    showRetry(r)
                }
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101) {
            // If there is no data, the result is null; if the extra is missing, it is 0. In both
            // cases no branch runs and mType keeps its value.
            when (data?.getIntExtra("type",0)) {
                // Each branch sets mType, the tip text, which input group is visible and the
                // confirm label; type 3 hides both groups because it needs no account fields.
                1 -> {
                    mType = 1
                    findViewById<TextView>(R.id.mWithdrawalsTipView).text = "佣金将提现到银行卡"
                    findViewById<RelativeLayout>(R.id.mWithdrawalsUnionRl).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.mWithdrawalsAlipayRl).visibility = View.GONE
                    findViewById<TextView>(R.id.mWithdrawalsSureTv).text = "提现到银行卡"
                }
                2 -> {
                    mType = 2
                    findViewById<TextView>(R.id.mWithdrawalsTipView).text = "佣金将提现到支付宝"
                    findViewById<RelativeLayout>(R.id.mWithdrawalsUnionRl).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.mWithdrawalsAlipayRl).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.mWithdrawalsSureTv).text = "提现到支付宝"
                }
                3 -> {
                    mType = 3
                    findViewById<TextView>(R.id.mWithdrawalsTipView).text = "佣金将提现到微信"
                    findViewById<RelativeLayout>(R.id.mWithdrawalsUnionRl).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.mWithdrawalsAlipayRl).visibility = View.GONE
                    findViewById<TextView>(R.id.mWithdrawalsSureTv).text = "提现到微信"
              }
            }
        } else if (requestCode == 102) {
            // Finishes for any result code, including when the user backs out of the progress
            // screen.
            finish()
        }
    }
    /**
     * The layout that build inflates into the container passed to update.
     */
    fun layoutID(): Int = R.layout.activity_withdrawals
}
