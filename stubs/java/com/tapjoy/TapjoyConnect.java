// Stand-in for the Tapjoy SDK's TapjoyConnect (not served here): the ad network is not reached, so
// the connect request is only logged.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        Log.d("TapjoyConnect", "stand-in: no ad network here, app id " + appId);
    }
}
