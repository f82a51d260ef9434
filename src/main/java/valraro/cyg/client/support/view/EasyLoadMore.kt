/*
 * Builds a load-more list inside a FrameLayout: it inflates a shell holding loading, retry and
 * content views, and stores actions that switch between those states in a string-keyed map. The
 * map, a retry callback and a list factory go to LoadMoreHelper, which runs requests through the
 * Loader and calls them. The same map is returned so callers can trigger the states themselves.
 */
package valraro.cyg.client.support.view

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import valraro.cyg.client.R
import valraro.cyg.client.support.base.SafeJson

class EasyLoadMore {

    fun build(box: FrameLayout, itemLayout: Int, viewBind: ViewMapper.() -> Unit, dataBind: (DataList<SafeJson>, ViewMapper) -> Unit, dataHandler: (SafeJson) -> SafeJson, request: Loader<SafeJson>, fit: (Array<View>) -> Unit): HashMap<String, () -> Unit> {
        val ctx = box.context
        box.addView(View.inflate(ctx, R.layout.loadmore_content, null))
        val events = HashMap<String, () -> Unit>()
        // Fallback for events that have not been registered yet
        val nilAction = fun() {}
        val loading = box.findViewById<View>(R.id.loading)
        val retry = box.findViewById<View>(R.id.retry)
        val retryTip = box.findViewById<TextView>(R.id.retryTip)
        val retryBtn = box.findViewById<TextView>(R.id.retryBtn)
        val container = box.findViewById<FrameLayout>(R.id.box)
        events["showLoading"] = {
            loading.visibility = View.VISIBLE
            retry.visibility = View.GONE
        }
        // Keys are looked up at click time, so "update" only needs to be in the map before the
        // first click, not before this listener is set.
        retryBtn.setOnClickListener {
            events["showLoading"]?.invoke() ?: nilAction()
            events["update"]?.invoke() ?: nilAction()
        }
        events["showNothing"] = {
            retryTip.text = ctx.getString(R.string.nothing)
            retryBtn.text = ctx.getString(R.string.refresh)
            loading.visibility = View.GONE
            retry.visibility = View.VISIBLE
            container.visibility = View.GONE
        }
        // An empty msg shows the plain error text; any other msg is formatted into the errorWith
        // string.
        val showRetry = fun(msg: String) {
            retryBtn.text = ctx.getString(R.string.retry)
            if (msg == "") retryTip.text = ctx.getString(R.string.error)
            else retryTip.text = ctx.getString(R.string.errorWith, msg)
            loading.visibility = View.GONE
            retry.visibility = View.VISIBLE
            container.visibility = View.GONE
        }
        events["showContainer"] = {
            loading.visibility = View.GONE
            retry.visibility = View.GONE
            container.visibility = View.VISIBLE
        }
        val helper = LoadMoreHelper()
        // buildFoot is handed two actions for the footer: the first shows its spinner, the second
        // swaps the spinner for the end-of-list tip.
        val buildList = fun(data: DataList<SafeJson>, buildFoot: (() -> Unit, () -> Unit) -> Unit): LbController {
            val list = ListBuilder().complex().draw(container)
                    .head(R.layout.none) {}
                    .onLayout(itemLayout).onSize { data.size }
                    .bindView(viewBind).bindData { dataBind(data, this) }
                    .foot(R.layout.easyloadmore) {
                        // These names shadow the outer loading view and refer to the footer's own
                        // views.
                        val loading = it.findViewById<View>(R.id.loading)
                        val endTip = it.findViewById<View>(R.id.endLoad)
                        buildFoot(fun() {
                            loading.visibility = View.VISIBLE
                            endTip.visibility = View.GONE
                        }, fun() {
                            loading.visibility = View.GONE
                            endTip.visibility = View.VISIBLE
                        })
                    }.build()
            // fit gets the loading view, the retry view and the new RecyclerView on every call to
            // buildList.
            fit(arrayOf<View>(loading, retry, list.recyclerView()))
            return list
        }

        helper.build(container, events, showRetry, buildList, dataHandler, request)
        return events
    }


}
