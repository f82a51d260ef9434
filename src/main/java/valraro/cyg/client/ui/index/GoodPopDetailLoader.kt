/*
 * Loads goods details into the pop and picks one of four builders from the reported good_type. It
 * shows the pop with a loading view, then posts either to the plain detail endpoint or, when a
 * group id is given, to the commander detail endpoint. The JSON result picks build0 to build3 by
 * data.good_type, and each builder gets a close callback. After any build, canBuyOrNot is run on
 * the same result. On failure the pop is closed if still showing, and an error is toasted.
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.view.View

import kotlin.jvm.internal.Ref

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.BaseActivity
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost

/**
 * Implemented as a four-argument function type, so the pop can call this loader directly with
 * (goodID, storeID, id, groupId).
 */
internal class GoodPopDetailLoader(private val pop: GoodPop, private val loadingView: View, private val show: () -> Unit, private val context: Context, private val isShowing: Ref.BooleanRef, private val activity: BaseActivity) : (String, String, String, String) -> Unit {
    override fun invoke(goodID: String, storeID: String, id: String, groupId: String) {
        loadingView.visibility = View.VISIBLE
        // show() runs before the request, so the pop is already visible with its loading view
        // while the details load.
        show()
        // An empty groupId selects the plain detail endpoint, where id and groupId are not sent.
        // Any non-empty groupId selects the commander endpoint.
        if (groupId.isEmpty()) {
            EasyPost(context, "/api_app/goods_admin/goods_detail")
                    .add("store_id", storeID)
                    .add("goods_id", goodID)
                    .post { success, result ->
                        if (success) {
                            // A good_type outside "0" to "3" calls no builder, but canBuyOrNot
                            // still runs on the result below.
                            when (SafeJson().load(result).o("data").s("good_type")) {
                                "0" -> pop.build0(result, goodID, storeID) {
                                    // The close callback checks isShowing so that a back press is
                                    // only issued while the pop is up. Otherwise it could pop
                                    // something else, such as the activity itself.
                                    if (isShowing.element) {
                                        activity.onBackPressed()
                                    }
                                }
                                "1" -> pop.build1(result, goodID, storeID) {
                                    if (isShowing.element) {
                                        activity.onBackPressed()
                                    }
                                }
                                "2" -> pop.build2(result, goodID, storeID) {
                                    if (isShowing.element) {
                                        activity.onBackPressed()
                                    }
                                }
                                "3" -> pop.build3(result, goodID, storeID) {
                                    if (isShowing.element) {
                                        activity.onBackPressed()
                                    }
                                }

                            }

                            // This runs after the builder for every successful response, so the
                            // buy state is applied to whichever layout was just built.
                            pop.canBuyOrNot(result)
                        } else {
                            // On failure the pop, if still showing, is closed first, then the error
                            // is toasted. An empty result gets the generic message.
                            if (isShowing.element) activity.onBackPressed()

                            (result.isEmpty()).let {
                                when (it) {
                                    // An empty result shows the generic error text. A non-empty
                                    // one is put into the message with errorWith.
                                    true -> MyUtil().toast(context, context.getString(R.string.error))
                                    else -> MyUtil().toast(context, context.getString(R.string.errorWith, result))
                                }
                            }

                        }

                    }
        } else {
            // The commander request sends id, groupId, the user's market value and is_commander =
            // "2". goodID is not sent here and is only passed on to the builders.
            EasyPost(context, "/api_app/goods_admin/commander_goods_detail_")
                    .add("id", id)
                    .add("is_commander", "2")
                    .add("user_id", UserInfo(context).market)
                    .add("store_id", storeID)
                    .add("group_id", groupId)
                    .post { success, result ->
                        if (success) {
                            // Only the type "0" builder receives id and groupId on this branch.
                            // Types "1" to "3" are built with the same arguments as the plain
                            // branch.
                            when (SafeJson().load(result).o("data").s("good_type")) {
                                "0" -> pop.build0(result, goodID, storeID, id, groupId) {
                                    if (isShowing.element) {
                                        activity.onBackPressed()
                                    }
                                }
                                "1" -> pop.build1(result, goodID, storeID) {
                                    if (isShowing.element) {
                                        activity.onBackPressed()
                                    }
                                }
                                "2" -> pop.build2(result, goodID, storeID) {
                                    if (isShowing.element) {
                                        activity.onBackPressed()
                                    }
                                }
                                "3" -> pop.build3(result, goodID, storeID) {
                                    if (isShowing.element) {
                                        activity.onBackPressed()
                                    }
                                }

                            }

                            // As in the plain branch, this runs after whichever builder was
                            // picked, or on its own when the type matched none.
                            pop.canBuyOrNot(result)
                        } else {
                            // Same failure handling as the plain branch: close first if showing, then toast.
                            if (isShowing.element) activity.onBackPressed()

                            (result.isEmpty()).let {
                                when (it) {
                                    true -> MyUtil().toast(context, context.getString(R.string.error))
                                    else -> MyUtil().toast(context, context.getString(R.string.errorWith, result))
                                }
                            }

                        }

                    }
        }

    }

}
