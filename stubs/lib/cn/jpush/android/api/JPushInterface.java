// Stand-in for the JPush client library (not served). A stand-in for a push service that is not
// rebuilt: it only has the static method the app calls, and that method only logs.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {

    /** Called after login and registration with the client id as the alias; only logged here. */
    public static void setAlias(Context context, int sequence, String alias) {
        Log.i("JPushInterface", "setAlias(" + sequence + ", " + alias + ") ignored: no push service");
    }
}
