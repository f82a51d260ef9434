/*
 * Builds a paged list that loads page 1, fetches page 2 straight away, and then asks for one more
 * page each time the user scrolls to the bottom. build wraps the caller's request so that each
 * good response is parsed by handleData and appended to a shared list, and it wires
 * pull-to-refresh. buildLoadMore holds the page number and the loading flag, and uses each page's
 * item count to choose between showing the container, showing the empty state or ending loading.
 * The lambda it returns restarts from page 1 and is stored as events["update"].
 */
package valraro.cyg.client.support.view

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import valraro.cyg.client.R
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson

class LoadMoreHelper {

    fun build(
        container: FrameLayout, events: HashMap<String, () -> Unit>,
        showRetry: (String) -> Unit,
        buildList: (items: ArrayList<SafeJson>, nextPageCB: (meLoadMore: () -> Unit, meEndLoadMore: () -> Unit) -> Unit) -> LbController,
        handleData: (items: SafeJson) -> SafeJson,
        request: (page: Int, requestCB: (statusOK: Boolean, data: String) -> Unit) -> Unit
    ) {
        val context = container.context
        var meLoadMore = {}

        var doEndLoadMore = false
        // Until the controller hands over its real end-of-list event, a call only records the flag
        // so the event can be replayed once the events arrive.
        var meEndLoadMore = { doEndLoadMore = true }
        val nilEvent = {}
        val showLoadingEvent = events["showLoading"] ?: nilEvent
        val showContainerEvent = events["showContainer"] ?: nilEvent
        val showNothingEvent = events["showNothing"] ?: nilEvent

        val list = arrayListOf<SafeJson>()
        val controller = buildList(list) { loadMoreEvent: () -> Unit, endLoadMoreEvent: () -> Unit ->
            meLoadMore = loadMoreEvent
            meEndLoadMore = endLoadMoreEvent
            // The end of the list may have been reached before the controller handed over its events
            if (doEndLoadMore) {
                meEndLoadMore()
            }
        }
        // events["update"] is looked up when the refresh fires, so it runs the restart lambda
        // stored at the end of build.
        SpringBackView().bindWithRefresh(controller.recyclerView()) {
            it.isRefreshing = false
            showLoadingEvent()
            events["update"]?.invoke()
        }

        val beforeRequest = {
            controller.refresh()
            showContainerEvent()
        }

        // Passed as endLoadMore: it runs when a page after the first returns no items, so it shows
        // the container and marks the end of the list.
        val firstRequest = {
            controller.refresh()
            showContainerEvent()
            meEndLoadMore()
        }

        val requestCB = { page: Int, nextPageCB: (Int) -> Unit ->
            request(page) { statusOK: Boolean, data: String ->
                if (statusOK) run {
                    // A fresh page 1 drops the old rows and calls the controller's load-more event
                    // again, so an earlier end of list does not carry over.
                    if (page == 1) {
                        list.clear()
                        meLoadMore()
                    }
                    val items = handleData(SafeJson().load(data))
                    val size = items.size

                    if (size != 0) {
                        for (i in 0 until size) {
                            list.add(items[i])
                        }
                    }
                    nextPageCB(size)
                } else {
                    // The container is only shown once page 2 answers, so if page 1 or page 2
                    // fails the retry view is shown instead of a toast.
                    if (page == 1 || page == 2) {
                        showRetry(data)
                    } else {
                        // -1 matches no branch in handlerRequest, which then only clears isLoading,
                        // so the page is asked for again on the next scroll.
                        nextPageCB(-1)
                        MyUtil().toast(context, context.getString(R.string.requestError))
                    }
                }
            }
        }

        val requestEvent = buildLoadMore(
            controller.recyclerView(),
            beforeRequest,
            showNothingEvent,
            firstRequest, requestCB
        )

        events["update"] = {
            (events["showLoading"] ?: nilEvent)()
            requestEvent()
        }
    }

    private fun buildLoadMore(
        view: RecyclerView, show: () -> Unit, nothing: () -> Unit,
        endLoadMore: () -> Unit, request: (page: Int, nextPageCB: (Int) -> Unit) -> Unit
    ): () -> Unit {
        var page = 1
        var isLoading = false

        var requestNextPage = {}
        // i is the item count, or -1 on failure, and page only advances on success. For example,
        // page 1 returns 10 items, so page 2 is requested at once; if page 2 then returns 0 items,
        // page becomes 2 and endLoadMore runs.
        val handlerRequest = { requestedPage: Int, i: Int ->
            if (i >= 0) page = requestedPage
            isLoading = false

            if (page == 1 && i == 0) {
                nothing()
            } else if (page == 1 && i > 0) {
                requestNextPage()
            } else if (page != 1 && i == 0) {
                endLoadMore()
            } else if (page != 1 && i > 0) {
                show()
            }
        }
        requestNextPage = {
            isLoading = true
            request(page + 1) { i: Int -> handlerRequest(page + 1, i) }
        }
        view.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                super.onScrollStateChanged(recyclerView, newState)

                // canScrollVertically(1) is false once the list is at its bottom, and isLoading
                // blocks a second request until handlerRequest clears it.
                if (!view.canScrollVertically(1) && !isLoading) {
                    isLoading = true
                    requestNextPage()
                }
            }
        })
        // The first load starts as soon as the helper is built.
        request(page) { i: Int -> handlerRequest(page, i) }
        return {
            // Resetting the counter makes the next response count as page 1 again, which clears
            // the list before new rows are added.
            page = 1
            request(page) { i: Int -> handlerRequest(page, i) }
        }
    }
}
