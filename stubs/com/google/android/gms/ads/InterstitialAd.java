package com.google.android.gms.ads;

import android.content.Context;

// Stand-in for Google Mobile Ads' interstitial (not served here), not an ad service: it is
// loaded once loadAd was called, and show() closes it at once through its listener.
public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        // Loaded at once; the real ad only becomes loaded after an asynchronous load.
        loaded = true;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
