// Stand-in for Google Mobile Ads' InterstitialAd: a load succeeds unless there is no ad unit id; show() opens the
// ad and closes it again. Events arrive on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        final boolean ok = adUnitId != null && !adUnitId.isEmpty();
        handler.post(() -> {
            loaded = ok;
            if (listener == null)
                return;
            if (ok)
                listener.onAdLoaded();
            else
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        // An interstitial is shown once.
        loaded = false;
        handler.post(() -> {
            if (listener != null)
                listener.onAdOpened();
        });
        handler.post(() -> {
            if (listener != null)
                listener.onAdClosed();
        });
    }
}
