// Stand-in for the InMobi SDK's InMobi (not served here): keeps the interests the app sets, which
// the ad stand-in (IMNative) logs with its request.
package com.inmobi.commons;

public class InMobi {
    public static String interests;

    public static void setInterests(String interests) {
        InMobi.interests = interests;
    }
}
