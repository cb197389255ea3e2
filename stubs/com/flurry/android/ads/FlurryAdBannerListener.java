package com.flurry.android.ads;

/**
 * Stand-in for the ad service's banner listener (not served); FlurryAdBanner tells it that there is
 * no ad.
 */
public interface FlurryAdBannerListener {
    void onFetched(FlurryAdBanner banner);

    void onRendered(FlurryAdBanner banner);

    void onShowFullscreen(FlurryAdBanner banner);

    void onCloseFullscreen(FlurryAdBanner banner);

    void onAppExit(FlurryAdBanner banner);

    void onClicked(FlurryAdBanner banner);

    void onError(FlurryAdBanner banner, FlurryAdErrorType type, int code);

    void onVideoCompleted(FlurryAdBanner banner);
}
