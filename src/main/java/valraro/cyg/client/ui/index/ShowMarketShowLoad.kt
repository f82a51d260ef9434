/*
 * Loads a user's home data and rebuilds the market view inside box. It fires the "loading" event,
 * then posts the request. On success it updates the cart count and builds a fresh view on a
 * background thread, which is swapped into box. On failure it fires the "retry" event with the
 * server message and either the login or the update action. Any event missing from events falls
 * back to nil.
 */
package valraro.cyg.client.ui.index

import android.os.Handler
import android.view.View
import android.widget.FrameLayout

import kotlin.jvm.internal.Ref

import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.web.EasyPost

internal class ShowMarketShowLoad(
        private val market : ShowMarket,
        private val events : HashMap<String , (String , ()->Unit)->Unit> ,
        private val nil : (String , ()->Unit)->Unit ,
        private val userId : String ,
        private val box : FrameLayout ,
        private val fit : ((Int, Int)->Unit)->Unit  ,
        private val update : Ref.ObjectRef<()->Unit> ,
        private val login : Ref.ObjectRef<()->Unit> ) : ()->Unit {
    /**
     * The loading event receives an empty message and an empty callback, since it has nothing to
     * retry.
     */
    override fun invoke() {
        (events.get("loading") ?: nil)("" , {})

                    // The retry actions are read from the Refs when the response arrives, not when
                    // this action was built.
                    EasyPost(market.context, "/api_app/user/get_home_by_user_id")
                        .add("user_id", userId).post { state: Boolean , content: String ->
                            if(state){
                                // Handler() binds to the looper of the thread running this
                                // callback, so that thread must have one. build receives the
                                // handler along with the view.
                                val send = Handler();
                                // Any failure to read goods_amount gives 0: a missing value makes
                                // !! throw, and text such as "abc" fails toInt. "12" gives 12.
                                val num = try{
                                    SafeJson().load(content).o("data").o("client_info").s("goods_amount")!!.toInt()
                                }catch (e : Exception){
                                    0;
                                }

                                market.mainEvent.setCartNum(num);

                                // build runs off the thread that created send. The final lambda is
                                // the step that puts the new view on screen.
                                Thread({
                                    // Fills box, whether or not box has been laid out yet.
                                    var actv = FrameLayout(market.context);
                                    actv.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT , FrameLayout.LayoutParams.MATCH_PARENT);
                                    market.build(actv,content,fit,events,update.element,send,{
                                        // Clearing box first keeps repeated loads from stacking
                                        // views.
                                        box.removeAllViews();
                                        box.addView(actv);
                                    });
                                }).start();
                            }else if("登陆过期,请重新登录" == content){
                                // session expired: retry through the login page
                                (events.get("retry") ?: nil)(content , login.element)
                            }else{
                                (events.get("retry") ?: nil)(content , update.element)
                            }
                        }
                // This runs as soon as the request is sent, before any response, so the message
                // count is set to 1 on every load.
                market.mainEvent.setMsgNum(1);
    }
}
