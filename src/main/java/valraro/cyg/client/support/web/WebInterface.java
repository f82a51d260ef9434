/*
 * Declares a staged call chain: url, any number of add calls, doError, doSucc, and then one of
 * post, get or postWithoutCookie. Each step's return type allows only the next step.
 */
package valraro.cyg.client.support.web;

import android.content.Context;

public class WebInterface {
    public interface Url{
        WebInterface.DoError url(String api);
    }
    public interface DoError{
        WebInterface.DoError add(String k,String v);
        WebInterface.DoSucc doError(WebInterface.Callback call);
    }
    public interface DoSucc{
        WebInterface.Next doSucc(WebInterface.Callback call);
    }
    public interface Callback{
        void back(String docs);
    }
    public interface Next{
        void post(Context context);
        void get(Context context);
        void postWithoutCookie(Context context);
    }
}
