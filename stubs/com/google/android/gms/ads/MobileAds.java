package com.google.android.gms.ads;

import android.content.Context;

// Stand-in for Google Mobile Ads (not served here), not an ad service: there is nothing to start.
public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
