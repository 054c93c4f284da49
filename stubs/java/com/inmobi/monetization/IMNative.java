// Stand-in for the InMobi SDK's IMNative (not served here): the ad network is not reached. loadAd
// answers its listener on the main thread with the one ad this stand-in holds, as the JSON content
// string InMobi delivers (name, description, item_url, icon and banner as JSON strings with a url,
// rating); impressions and clicks are only logged.
package com.inmobi.monetization;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.inmobi.commons.InMobi;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class IMNative {
    private static final String TAG = "IMNative";
    private final IMNativeListener listener;
    private String content;

    public IMNative(IMNativeListener listener) {
        this.listener = listener;
    }

    static String heldAd() {
        try {
            JSONObject ad = new JSONObject();
            ad.put("name", "Trail Finder");
            ad.put("description", "Maps and guides for the hiking trails near you.");
            ad.put("item_url", "http://cdn.example/ads/trail-finder");
            ad.put("icon", new JSONObject().put("url", "http://cdn.example/ads/trail-finder-icon.png").toString());
            ad.put("banner", new JSONObject().put("url", "http://cdn.example/ads/trail-finder-banner.png").toString());
            ad.put("rating", "4.5");
            return ad.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void loadAd() {
        Log.d(TAG, "stand-in ad request, interests " + InMobi.interests);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                content = heldAd();
                listener.onNativeRequestSucceeded(IMNative.this);
            }
        });
    }

    public String getContent() {
        return content;
    }

    public void attachToView(ViewGroup view) {
        Log.d(TAG, "impression in " + view);
    }

    public void handleClick(HashMap<String, String> params) {
        Log.d(TAG, "click " + params);
    }
}
