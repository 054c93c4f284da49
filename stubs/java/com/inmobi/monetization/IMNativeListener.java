// Stand-in for the InMobi SDK's IMNativeListener (not served here): told how a native ad request
// ended.
package com.inmobi.monetization;

public interface IMNativeListener {
    void onNativeRequestSucceeded(IMNative nativeAd);

    void onNativeRequestFailed(IMErrorCode errorCode);
}
