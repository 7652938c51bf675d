// Stand-in for the Google Mobile Ads SDK's MobileAds (an ad service, not rebuilt): makes no network call.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * appId is ignored, unlike the SDK.
     */
    public static void initialize(Context context, String appId) {
    }
}
