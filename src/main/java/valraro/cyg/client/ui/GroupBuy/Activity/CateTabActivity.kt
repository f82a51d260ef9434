/*
 * Shows group-buy goods through a two-level category browser: a list of first-level categories, a
 * three-column grid of their second-level children and a three-column grid of goods. update() runs
 * the build lambda, which builds views and adapters once and then calls loadCategory. loadCategory
 * fills mList and selects a category, then calls loadData, which fetches goods for that selection.
 * The selection lives both in mLeftPosition/mTopPosition and in the beans' status flags, so each
 * click handler clears the old flags before it moves an index. A failed request calls showRetry.
 */
package valraro.cyg.client.ui.GroupBuy.Activity

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.GroupBuy.Bean.AllCategoryBean
import valraro.cyg.client.ui.GroupBuy.Bean.CateTabBean
import valraro.cyg.client.ui.GroupBuy.adapter.CtButtomAdapter
import valraro.cyg.client.ui.GroupBuy.adapter.CtLeftAdapter
import valraro.cyg.client.ui.GroupBuy.adapter.CtTopAdapter
import valraro.cyg.client.ui.index.Goods

class CateTabActivity : WebActivity() {
    /**
     * Index into mList of the selected first-level category; it is reset to 0 in loadCategory when
     * it lies past the list.
     */
    private  var mLeftPosition : Int = 0
    /**
     * Index into the selected category's level_2; it can point past an empty level_2, which is why
     * most reads use getOrNull.
     */
    private  var mTopPosition : Int = 0
    /**
     * Assigned only when the category request succeeds; loadData and both click handlers index it,
     * so none of them may run before that.
     */
    private  lateinit var mList : List<AllCategoryBean>
    private lateinit var  mCtLeftAdapter : CtLeftAdapter
    private lateinit var   mCtTopAdapter : CtTopAdapter
    private lateinit var mCtButtomAdapter : CtButtomAdapter
    fun layoutID() = R.layout.activity_cate_tab
    /**
     * These getters search the view tree on every access and find the views only after build has
     * added the layout to the container.
     */
    private val mCtLeftRv get() = findViewById<RecyclerView>(R.id.mCtLeftRv)
    private val mCtTopRv get() = findViewById<RecyclerView>(R.id.mCtTopRv)
    private val mCtBottomRv get() = findViewById<RecyclerView>(R.id.mCtBottomRv)
    private val mCateTabLl get() = findViewById<LinearLayout>(R.id.mCateTabLl)

    override fun update(container: FrameLayout) {
        build(container)
    }

    /**
     * update() may run more than once, but this lambda swaps itself for the category load on its
     * first run, so the views and adapters are built only once and a retry reloads.
     */
    private var build: (FrameLayout) -> Unit = { container: FrameLayout ->
        build = { showContainer(); loadCategory() } //只构建一次 init
        // The group home's nav entry position picks the first-level category.
        mLeftPosition = intent.getIntExtra("childCount", 0)
        val confirm = View.inflate(this, R.layout.confirm, null) as FrameLayout
        confirm.visibility = View.GONE
        addFitEvent { top:Int , bottom : Int ->
            confirm.setPadding(0 , top , 0 , bottom)
        }
        findViewById<FrameLayout>(R.id.main).addView(confirm)
        container.addView( View.inflate(this, layoutID(), null ))
        showContainer()

        mCtLeftRv.layoutManager = LinearLayoutManager(this)
        mCtLeftAdapter = CtLeftAdapter(null)
        mCtLeftRv.adapter = mCtLeftAdapter
        mCtTopRv.layoutManager = GridLayoutManager(this , 3)
        mCtTopAdapter = CtTopAdapter(null)
        mCtTopRv.adapter = mCtTopAdapter

        mCtBottomRv.layoutManager = GridLayoutManager(this , 3)
        mCtButtomAdapter = CtButtomAdapter(null)
        mCtBottomRv.adapter = mCtButtomAdapter
        mCtButtomAdapter.emptyView = LayoutInflater.from(this).inflate(R.layout.item_no_good , null)
        mCateTabLl.setOnClickListener { _->
            Pages(this , SearchActivity::class.java).open()
        }

        mCtLeftAdapter.setOnItemClickListener { _ , _ , position ->
            mList[mLeftPosition].status = false
            // If the clicked row is already selected, the line above clears its flag and this line
            // sets it again, so it stays selected.
            mList[position].status = true
            // This must run before mLeftPosition changes, because it clears the selected child of
            // the category being left.
            mList[mLeftPosition].level_2.getOrNull(mTopPosition)?.status = false
            mLeftPosition = position
            // Each new first-level category starts on its first child, if it has any.
            mTopPosition = 0
            mList[mLeftPosition].level_2.getOrNull(mTopPosition)?.status = true
            // The child grid is switched to the new category's children, with their flags already
            // set just above.
            mCtTopAdapter.setNewData(mList[ position ].level_2)
            // The left list is redrawn so that both the old row and the new row show their changed
            // status.
            mCtLeftAdapter.notifyDataSetChanged()
            loadData()
        }

        mCtTopAdapter.setOnItemClickListener{ _, _ , position ->
            mList[mLeftPosition].level_2[mTopPosition].status = false
            // The flag at the old mTopPosition was cleared just above, so a click on the selected
            // child leaves it selected.
            mList[mLeftPosition].level_2[position].status = true
            mTopPosition = position
            // Only the child grid is redrawn, because the first-level selection does not change
            // here.
            mCtTopAdapter.notifyDataSetChanged()
            loadData()
        }

        loadCategory()
    }

    fun loadCategory() {
        EasyPost(this , "/api_app/goods_admin/get_all_category")
                .add("user_id" ,  UserInfo(this).market)
                .post { flag , json ->
                    if (flag) {
                        // The data field is read as a JSON array of first-level categories, each
                        // with its own level_2 list.
                        mList = Gson().fromJson(SafeJson().load(json).o("data").s(),
                                object : TypeToken<List<AllCategoryBean>>(){
                        }.type)
                        // A position past the list takes the first category; with none the goods
                        // grid keeps its empty view.
                        if (mLeftPosition >= mList.size) mLeftPosition = 0
                        // The list is handed to the adapter before the empty check, so an empty
                        // result still replaces the old rows.
                        mCtLeftAdapter.setNewData(mList)
                        // With no categories, nothing below may index mList, and no goods request
                        // is made.
                        if (mList.isEmpty()) return@post
                        mList[mLeftPosition].status = true
                        // mTopPosition is kept from any earlier selection, so a reload restores
                        // the same child when it still exists.
                        mList[mLeftPosition].level_2.getOrNull(mTopPosition)?.status = true
                        mCtTopAdapter.setNewData(mList[mLeftPosition].level_2)
                        // Goods are fetched only after the flags and the child grid match the
                        // restored selection.
                        loadData()
                    }else { showRetry(json) }
                }
    }

    /**
     * Goods are filtered by the second-level category currently selected through mLeftPosition and
     * mTopPosition.
     */
    fun loadData () {
        // Called after each change of selection; the response replaces the whole goods grid.
        EasyPost(this , "/api_app/goods_admin/get_commander_goods")
                .add("user_id", UserInfo(this).market)
                .add("is_commander", "2")
                // A first-level category without children lists its own goods.
                .add("category_id", mList[mLeftPosition].level_2.getOrNull(mTopPosition)?.category_id ?: mList[mLeftPosition].category_id)
                .add("group_id" , intent.getStringExtra("group_id"))
                .post{ flag , json ->
                    if (flag) {
                        val bean = Gson().fromJson(SafeJson().load(json).o("data").s(), CateTabBean::class.java)
                        // An empty commander_goods list leaves the grid showing the no-goods empty
                        // view set in build.
                        mCtButtomAdapter.setNewData(bean.commander_goods)
                        // The listener is replaced on every response and captures this bean, so a
                        // click position indexes the same list the grid is showing.
                        mCtButtomAdapter.setOnItemClickListener { _, _, position ->
                            Pages(this, Goods::class.java)
                                    .with("id", bean.commander_goods[position].id)
                                    .with("goods_id", bean.commander_goods[position].goods_id)
                                    .with("group_id", bean.commander_goods[position].group_id)
                                    .with("store", bean.commander_goods[position].store_id)
                                    .openM()
                        }

                    }else {
                        // A failed goods load shows the retry state; a retry runs update, which
                        // reloads the categories and then the goods.
                        showRetry(json)
                    }
                }
    }
}
