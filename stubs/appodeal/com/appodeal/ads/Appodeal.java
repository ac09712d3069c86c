// Stand-in for the Appodeal ad SDK (an ad service, not rebuilt here). It keeps placeholder ads in
// memory, fires the SDK's callbacks and logs every call at the level set; no network.
package com.appodeal.ads;

import android.app.Activity;
import android.view.View;

import com.appodeal.ads.utils.Log;

import java.util.Map;
import java.util.WeakHashMap;

public class Appodeal {
    public static final int INTERSTITIAL = 1;
    public static final int BANNER = 4;
    public static final int BANNER_BOTTOM = 8;
    public static final int BANNER_TOP = 16;
    public static final int BANNER_VIEW = 64;

    private static final int ANY_BANNER = BANNER | BANNER_BOTTOM | BANNER_TOP | BANNER_VIEW;
    private static final String TAG = "Appodeal";

    private static BannerCallbacks bannerCallbacks;
    private static InterstitialCallbacks interstitialCallbacks;
    private static Log.LogLevel logLevel = Log.LogLevel.none;
    private static int autoCacheOff;
    private static int loadedTypes;
    private static final Map<Activity, BannerView> bannerViews = new WeakHashMap<>();

    /** Reduces a set of ad types to INTERSTITIAL and BANNER, which all banner kinds count as. */
    private static int baseTypes(int adTypes) {
        return (adTypes & INTERSTITIAL) | ((adTypes & ANY_BANNER) != 0 ? BANNER : 0);
    }

    private static void log(String message) {
        if (logLevel == Log.LogLevel.debug) {
            android.util.Log.d(TAG, message);
        } else if (logLevel == Log.LogLevel.verbose) {
            android.util.Log.v(TAG, message);
        }
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
        log("setBannerCallbacks");
        bannerCallbacks = callbacks;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        log("setInterstitialCallbacks");
        interstitialCallbacks = callbacks;
    }

    public static void initialize(Activity activity, String appKey, int adTypes, boolean hasConsent) {
        log("initialize " + appKey + " adTypes=" + adTypes + " hasConsent=" + hasConsent);
        // Every requested base type that has not been turned off counts as loaded at once, and its
        // loaded callback fires synchronously inside initialize, the banner's before the
        // interstitial's.
        int cached = baseTypes(adTypes) & ~autoCacheOff;
        loadedTypes = cached;
        if ((cached & BANNER) != 0 && bannerCallbacks != null) {
            bannerCallbacks.onBannerLoaded(BannerView.HEIGHT_DP, false);
        }
        if ((cached & INTERSTITIAL) != 0 && interstitialCallbacks != null) {
            interstitialCallbacks.onInterstitialLoaded(false);
        }
    }

    public static void setLogLevel(Log.LogLevel level) {
        logLevel = level;
        log("setLogLevel " + level);
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
        log("setAutoCache adTypes=" + adTypes + " " + autoCache);
        int types = baseTypes(adTypes);
        autoCacheOff = autoCache ? autoCacheOff & ~types : autoCacheOff | types;
    }

    public static boolean canShow(int adType) {
        log("canShow adType=" + adType);
        return (loadedTypes & baseTypes(adType)) != 0;
    }

    public static boolean canShow(int adType, String placement) {
        log("canShow placement=" + placement);
        // The placement is only logged; it never affects the result.
        return canShow(adType);
    }

    public static boolean show(Activity activity, int adType) {
        log("show adType=" + adType);
        boolean banner = baseTypes(adType) == BANNER;
        if (!canShow(adType)) {
            if (banner && bannerCallbacks != null) {
                bannerCallbacks.onBannerShowFailed();
            } else if (!banner && interstitialCallbacks != null) {
                interstitialCallbacks.onInterstitialShowFailed();
            }
            return false;
        }
        if (banner) {
            getBannerView(activity).setVisibility(View.VISIBLE);
            if (bannerCallbacks != null) {
                bannerCallbacks.onBannerShown();
            }
        } else if (interstitialCallbacks != null) {
            // No interstitial is displayed; only the callback fires, and the type stays loaded.
            interstitialCallbacks.onInterstitialShown();
        }
        return true;
    }

    public static boolean show(Activity activity, int adType, String placement) {
        log("show placement=" + placement);
        return show(activity, adType);
    }

    public static void hide(Activity activity, int adType) {
        log("hide adType=" + adType);
        if (baseTypes(adType) == BANNER) {
            getBannerView(activity).setVisibility(View.GONE);
        }
    }

    public static BannerView getBannerView(Activity activity) {
        BannerView view = bannerViews.get(activity);
        if (view == null) {
            view = new BannerView(activity);
            bannerViews.put(activity, view);
        }
        return view;
    }

    public static void setSegmentFilter(String name, boolean value) {
        // Only logs; no filter is stored or applied.
        log("setSegmentFilter " + name + "=" + value);
    }
}
