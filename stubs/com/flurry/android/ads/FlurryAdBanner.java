package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service's banner (not served): it fetches and shows nothing, and tells its
 * listener on the main thread, as the service would, that there is no ad.
 */
public class FlurryAdBanner {
    private FlurryAdBannerListener listener;

    public FlurryAdBanner(Context context, ViewGroup container, String adSpace) {
    }

    public void setListener(FlurryAdBannerListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onError(this, FlurryAdErrorType.FETCH, 0);
            }
        });
    }

    /**
     * The library's displayAd shows an ad already fetched; here it and fetchAndDisplayAd only
     * refetch, so each call brings one more onError.
     */
    public void displayAd() {
        fetchAd();
    }

    public void fetchAndDisplayAd() {
        fetchAd();
    }

    public void destroy() {
        listener = null;
    }
}
