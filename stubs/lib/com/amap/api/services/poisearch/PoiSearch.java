// Replacement of AMap's place search (com.amap.api:search), whose hosts are fixed and can't be
// pointed elsewhere: with the members the app calls, it asks the app's backend (AppInfo.path) at
// /place/search for places, those within the bound nearest first, or those whose name or address
// holds the keyword, pageSize rows a page. The listener hears on the main thread: code 1000 with
// the result, or another code with null.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import valraro.cyg.client.support.base.AppInfo;

public class PoiSearch {
    private static final int OK = 1000, FAILED = 1802;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }

    /** A keyword search; type and city narrow nothing here. pageNum counts from 1. */
    public static class Query {
        private final String keyword;
        private int pageSize = 20;
        private int pageNum = 1;

        public Query(String keyword, String type) {
            this(keyword, type, "");
        }

        public Query(String keyword, String type, String city) {
            this.keyword = keyword == null ? "" : keyword;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    /** A circle of radius metres around center. */
    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radius) {
            this.center = center;
            this.radius = radius;
        }
    }

    private final Context context;
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.context = context;
        this.query = query;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        FormBody.Builder form = new FormBody.Builder().add("keyword", query.keyword)
                .add("page_size", String.valueOf(query.pageSize)).add("page_num", String.valueOf(query.pageNum));
        if (bound != null)
            form.add("latitude", String.valueOf(bound.center.getLatitude())).add("longitude", String.valueOf(bound.center.getLongitude()))
                    .add("radius", String.valueOf(bound.radius));
        Request request = new Request.Builder().url(new AppInfo().path(context) + "/place/search").post(form.build()).build();
        Handler main = new Handler(Looper.getMainLooper());
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> answer(null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ArrayList<PoiItem> pois = null;
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getInt("errorCode") == 0) {
                        pois = new ArrayList<>();
                        JSONArray rows = json.getJSONObject("data").getJSONArray("pois");
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject p = rows.getJSONObject(i);
                            PoiItem item = new PoiItem(p.getString("place_id"), new LatLonPoint(p.getDouble("latitude"), p.getDouble("longitude")),
                                    p.getString("name"), p.getString("address"));
                            item.setProvinceName(p.getString("province"));
                            item.setCityName(p.getString("city"));
                            item.setAdName(p.getString("ad_name"));
                            pois.add(item);
                        }
                    }
                } catch (JSONException e) {
                    pois = null;
                }
                ArrayList<PoiItem> found = pois;
                main.post(() -> answer(found == null ? null : new PoiResult(found)));
            }
        });
    }

    private void answer(PoiResult result) {
        // Any failure (network error, unreadable JSON or a non-zero errorCode) gives a null result
        // with the one code FAILED, unlike AMap's search, which reports a distinct error code for
        // each cause.
        if (listener != null) listener.onPoiSearched(result, result == null ? FAILED : OK);
    }
}
