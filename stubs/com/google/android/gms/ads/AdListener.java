package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads (not served here), not an ad service.
public abstract class AdListener {
    /**
     * The only callback here; the real AdListener also has onAdLoaded and others.
     */
    public void onAdClosed() {
    }
}
