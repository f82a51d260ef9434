/*
 * Sends one form-encoded POST or one plain GET with OkHttp, set up through the WebInterface chain
 * that fills in the URL, the form fields and the two callbacks on this object. post and
 * postWithoutCookie pass the request to WebCheck.check as a Runnable, and get runs it on a new
 * thread. Each method builds its own client and blocks on execute. A response with a body goes to
 * the success callback as text, and an exception goes to the error callback. post also reads and
 * writes a cookie list that all instances share.
 */
package valraro.cyg.client.support.web;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WebSend implements WebInterface.Url, WebInterface.DoError, WebInterface.DoSucc,WebInterface.Next {
    private String path = "";
    /**
     * This field is static, so cookies stored by one instance's post are sent by every later post
     * from any instance.
     */
    static List<Cookie> cookies=new ArrayList<>();
    /**
     * Fields passed to add are collected here for the POST body; args keeps a copy that is used
     * only for logging.
     */
    private FormBody.Builder builder = new FormBody.Builder();
    private HashMap<String, String> args = new HashMap<String, String>();
    private WebInterface.Callback doError = (s) -> {
    };
    private WebInterface.Callback doSucc = (s) -> {
    };
    private final String requestError;

    public WebSend() {
        this.requestError = "网络请求出错";
    }

    @Override
    public WebInterface.DoError url(String url) {
        this.path = url;
        return this;
    }

    @Override
    public WebInterface.DoError add(String k, String v) {
        builder.add(k, v);
        args.put(k, v);
        return this;
    }

    @Override
    public WebInterface.DoSucc doError(WebInterface.Callback call) {
        this.doError = call;
        return this;
    }

    @Override
    public WebInterface.Next doSucc(WebInterface.Callback call) {
        this.doSucc = call;
        return this;
    }

    public void post(Context context) {

        WebCheck webCheck = new WebCheck();
        webCheck.check(context, new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient().newBuilder().cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                        // A response's cookies replace the stored ones of the same name, domain and
                        // path; the others are kept.
                        List<Cookie> kept = new ArrayList<>(list);
                        for (Cookie old : cookies) {
                            boolean replaced = false;
                            for (Cookie c : list)
                                replaced |= c.name().equals(old.name()) && c.domain().equals(old.domain()) && c.path().equals(old.path());
                            if (!replaced) kept.add(old);
                        }
                        // Assigning a fresh list instead of changing the old one leaves any list
                        // already returned by loadForRequest untouched. For example, if a and b
                        // are stored and a response brings a new a with the same name, domain and
                        // path, the result is the new a followed by b.
                        cookies=kept;
                    }
                    @Override
                    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                        // Returns every stored cookie for any URL, without matching the host or
                        // path.
                        return cookies;
                    }
                })
                        .retryOnConnectionFailure(true)
                        .connectTimeout(6, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(4, TimeUnit.SECONDS)
                        .build();
                // The Connection: close header asks the server to drop the connection after this
                // reply.
                Request request = new Request.Builder()
                        .addHeader("Connection", "close")
                        .url(path)
                        .post(builder.build())
                        .build();
                Log.e("lsz", path + " 入参:" + args.toString());
                try {
                    // This is a blocking call, so both callbacks run on the thread that calls
                    // run().
                    Response response = client.newCall(request).execute();
                    ResponseBody b = response.body();
                    // With a null context neither callback fires, even when the server has
                    // answered.
                    if (context != null)
                        if (b != null) {
                            String temp = b.string();
                            Log.e("lsz", path + " 出参:" + new StringUtils().unicodeToUTF_8(temp));
                            // If the success callback itself throws, the catch below reports that
                            // exception through the error callback as well.
                            doSucc.back(temp);
                        } else {
                            doError.back("null on response");
                        }
                } catch (Exception e) {
                    log(String.valueOf(e.getMessage()));
                    // The error callback receives the fixed requestError text, and the exception
                    // message goes only to the log.
                    if (context != null)
                        doError.back(requestError);
                }
            }
        });
    }

    public void postWithoutCookie(Context context) {
        WebCheck webCheck = new WebCheck();
        webCheck.check(context, new Runnable() {
            @Override
            public void run() {
                // This client has no cookie jar, so the shared cookies are neither sent nor
                // updated.
                OkHttpClient client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .connectTimeout(6, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(4, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .addHeader("Connection", "close")
                        .url(path)
                        .post(builder.build())
                        .build();
                Log.e("lsz", path + " 入参:" + args.toString());
                try {
                    Response response = client.newCall(request).execute();
                    ResponseBody b = response.body();
                    if (context != null)
                        if (b != null) {
                            String temp = b.string();
                            Log.e("lsz", path + " 出参:" + new StringUtils().unicodeToUTF_8(temp));
                            doSucc.back(temp);
                        } else {
                            doError.back("null on response");
                        }
                } catch (Exception e) {
                    log(String.valueOf(e.getMessage()));
                    if (context != null)
                        doError.back(requestError);
                }
            }
        });
    }
   public void get(final Context context){
       new Thread(() -> {
           OkHttpClient client = new OkHttpClient.Builder()
                   .retryOnConnectionFailure(true)
                   .connectTimeout(6, TimeUnit.SECONDS)
                   .readTimeout(5, TimeUnit.SECONDS)
                   .writeTimeout(4, TimeUnit.SECONDS)
                   .build();
           // Fields passed to add are not sent with a GET; they appear only in the log line.
           Request request = new Request.Builder()
                   .addHeader("Connection", "close")
                   .url(path).get()
                   .build();
           Log.e("lsz", path + " 入参:" + args.toString());
           // try-with-resources closes the response once the body has been read or an exception
           // has been thrown.
           try (Response response = client.newCall(request).execute()) {
               ResponseBody b = response.body();
               if (context != null)
                   if (b != null) {
                       String temp = b.string();
                       Log.e("lsz", path + " 出参:" + new StringUtils().unicodeToUTF_8(temp));
                       // The callbacks run on this background thread, not on the main thread.
                       doSucc.back(temp);
                   } else {
                       doError.back("null on response");
                   }
           } catch (Exception e) {
               log(String.valueOf(e.getMessage()));
               if (context != null)
                   doError.back(requestError);
           }
       }).start();
    }

    private void log(String message) {
        Log.i("TagX", message);
    }
}
