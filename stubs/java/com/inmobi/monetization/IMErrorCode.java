// Stand-in for the InMobi SDK's IMErrorCode (not served here): why an ad request failed.
package com.inmobi.monetization;

public enum IMErrorCode {
    NO_FILL
}
