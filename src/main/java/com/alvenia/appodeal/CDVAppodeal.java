/*
 * Bridges Cordova JavaScript actions to the Appodeal ad SDK. execute reads each action's arguments
 * on the calling thread, then queues the SDK work on the UI thread and answers through the given
 * callback context. "initialize" must come first: it installs banner and interstitial listeners
 * that turn SDK events into JSON payloads, and it sets mIsInitialized, which the canShow, show and
 * hide actions and their placement variants check before touching the SDK. Events reach JavaScript
 * only through the long-lived callback stored by "notificationChannel", which is guarded by a
 * lock. Banners are shown by wrapping the web view and the banner in a vertical layout, which
 * destroy later unwinds.
 */
package com.alvenia.appodeal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.BannerView;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.utils.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that exposes the Appodeal SDK to JavaScript.
 */
public class CDVAppodeal extends CordovaPlugin {
    /**
     * Error messages
     */
    private static final String UNINITIALIZED = "Uninitialized";

    /**
     * Notification channel for the events of the banner and interstitial ads
     */
    private final Object mNotificationChannelLock = new Object(); //Locking object for mNotificationChannel
    /**
     * Results are sent with keepCallback set, so one stored callback carries every later event; a
     * second "notificationChannel" call replaces it, and only the latest JavaScript listener then
     * receives events.
     */
    private CallbackContext mNotificationChannel; //Set when JS calls "notificationChannel"

    /**
     * Null when no banner is attached; destroy uses it to find the wrapper layout built by
     * showBanner and take it apart.
     */
    private BannerView mBannerView;

    private BannerCallbacks bannerCallbacks;
    private InterstitialCallbacks interstitialCallbacks;

    /**
     * Set once initialization has run; ad calls fail with an error until then.
     */
    private boolean mIsInitialized = false;

    /**
     * Returns true for every known action even though the reply arrives later from the UI thread.
     * Arguments are parsed here, so a missing or wrongly typed argument throws JSONException
     * before any UI work is queued.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("initialize")) {
            final Activity activity = cordova.getActivity();
            final String appKey = args.getString(0);
            final int adTypes = args.getInt(1);
            // Arguments are positional: index 0 is the app key, 1 the ad type mask passed straight
            // to Appodeal.initialize, and 2 the consent flag.
            final boolean hasConsent = args.getBoolean(2);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each callback maps one SDK event to a fixed event name under ad type
                    // Appodeal.BANNER; the interstitial set below does the same under
                    // Appodeal.INTERSTITIAL and adds "adclosed".
                    bannerCallbacks = new BannerCallbacks() {
                        @Override
                        public void onBannerLoaded(int height, boolean isPrecache) {
                            sendNotification(createPayload(Appodeal.BANNER, "adloaded"));
                        }

                        @Override
                        public void onBannerFailedToLoad() {
                            sendNotification(createPayload(Appodeal.BANNER, "adfailedtoload"));
                        }

                        @Override
                        public void onBannerShown() {
                            sendNotification(createPayload(Appodeal.BANNER, "adshown"));
                        }

                        @Override
                        public void onBannerShowFailed() {
                            sendNotification(createPayload(Appodeal.BANNER, "adshowfailed"));
                        }

                        @Override
                        public void onBannerClicked() {
                            sendNotification(createPayload(Appodeal.BANNER, "adclicked"));
                        }

                        @Override
                        public void onBannerExpired() {
                            sendNotification(createPayload(Appodeal.BANNER, "adexpired"));
                        }
                    };

                    interstitialCallbacks = new InterstitialCallbacks() {
                        @Override
                        public void onInterstitialLoaded(boolean isPrecache) {
                            sendNotification(createPayload(Appodeal.INTERSTITIAL, "adloaded"));
                        }

                        @Override
                        public void onInterstitialFailedToLoad() {
                            sendNotification(createPayload(Appodeal.INTERSTITIAL, "adfailedtoload"));
                        }

                        @Override
                        public void onInterstitialShown() {
                            sendNotification(createPayload(Appodeal.INTERSTITIAL, "adshown"));
                        }

                        @Override
                        public void onInterstitialShowFailed() {
                            sendNotification(createPayload(Appodeal.INTERSTITIAL, "adshowfailed"));
                        }

                        @Override
                        public void onInterstitialClicked() {
                            sendNotification(createPayload(Appodeal.INTERSTITIAL, "adclicked"));
                        }

                        @Override
                        public void onInterstitialClosed() {
                            sendNotification(createPayload(Appodeal.INTERSTITIAL, "adclosed"));
                        }

                        @Override
                        public void onInterstitialExpired() {
                            sendNotification(createPayload(Appodeal.INTERSTITIAL, "adexpired"));
                        }
                    };

                    // The listeners are registered before Appodeal.initialize, so they are in
                    // place when initialization starts.
                    Appodeal.setBannerCallbacks(bannerCallbacks);
                    Appodeal.setInterstitialCallbacks(interstitialCallbacks);

                    Appodeal.initialize(activity, appKey, adTypes, hasConsent);
                    callbackContext.success();
                    // Set in the same UI-thread runnable as initialization; other actions read the
                    // flag in their own UI-thread runnables, so any of them queued after this one
                    // sees true, while one queued earlier still sees false.
                    mIsInitialized = true;
                }
            });

            return true;
        } else if (action.equals("isInitialized")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Answers OK with the flag's value rather than an error, so a call made before
                    // initialization resolves with false.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, mIsInitialized));
                }
            });
            return true;
        } else if (action.equals("setLogLevel")) {
            final int logLevel = args.getInt(0);
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The mapping is 0 → none, 1 → debug, 2 → verbose. Any other value, e.g. 3,
                    // leaves the level unchanged and resolves OK with false, not with an error.
                    boolean isCorrectLevel = true;
                    switch (logLevel) {
                        case 0:
                            Appodeal.setLogLevel(Log.LogLevel.none);
                            break;
                        case 1:
                            Appodeal.setLogLevel(Log.LogLevel.debug);
                            break;
                        case 2:
                            Appodeal.setLogLevel(Log.LogLevel.verbose);
                            break;
                        default:
                            isCorrectLevel = false;
                    }
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isCorrectLevel));
                }
            });
            return true;
        } else if (action.equals("setAutoCache")) {
            final int adTypes = args.getInt(0);
            final boolean shouldAutoCache = args.getBoolean(1);
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs whether or not initialize has run; it has no mIsInitialized check.
                    Appodeal.setAutoCache(adTypes, shouldAutoCache);
                    callbackContext.success();
                }
            });
            return true;
        } else if (action.equals("canShow")) {
            final int adType = args.getInt(0);
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Before initialization the call fails with "Uninitialized" instead of
                    // resolving with false.
                    if (!mIsInitialized) {
                        callbackContext.error(UNINITIALIZED);
                        return;
                    }
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, Appodeal.canShow(adType)));
                }
            });
            return true;
        } else if (action.equals("canShowWithPlacement")) {
            final int adType = args.getInt(0);
            final String placement = args.getString(1);
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mIsInitialized) {
                        callbackContext.error(UNINITIALIZED);
                        return;
                    }
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, Appodeal.canShow(adType, placement)));
                }
            });
            return true;
        } else if (action.equals("show")) {
            final int adType = args.getInt(0);
            final Activity activity = cordova.getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mIsInitialized) {
                        callbackContext.error(UNINITIALIZED);
                        return;
                    }
                    boolean isShown = false;
                    // All three banner types go through showBanner, which places the banner view
                    // itself; other types, such as Appodeal.INTERSTITIAL, go straight to
                    // Appodeal.show.
                    if (adType == Appodeal.BANNER || adType == Appodeal.BANNER_TOP || adType == Appodeal.BANNER_BOTTOM) {
                        // A null placement makes showBanner use the Appodeal.show overload that
                        // takes no placement.
                        isShown = showBanner(activity, adType, null);
                    } else {
                        isShown = Appodeal.show(activity, adType);
                    }
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isShown));
                }
            });
            return true;
        } else if (action.equals("showWithPlacement")) {
            final int adType = args.getInt(0);
            final String placement = args.getString(1);
            final Activity activity = cordova.getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mIsInitialized) {
                        callbackContext.error(UNINITIALIZED);
                        return;
                    }
                    boolean isShown = false;
                    if (adType == Appodeal.BANNER || adType == Appodeal.BANNER_TOP || adType == Appodeal.BANNER_BOTTOM) {
                        isShown = showBanner(activity, adType, placement);
                    } else {
                        isShown = Appodeal.show(activity, adType, placement);
                    }
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isShown));
                }
            });
            return true;
        } else if (action.equals("hide")) {
            final int adType = args.getInt(0);
            final Activity activity = cordova.getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mIsInitialized) {
                        callbackContext.error(UNINITIALIZED);
                        return;
                    }
                    // The wrapper layout built by showBanner stays in the view tree here; only the
                    // next showBanner call unwinds it, through destroy.
                    Appodeal.hide(activity, adType);
                    callbackContext.success();
                }
            });
            return true;
        } else if (action.equals("setSegmentFilter")) {
            final String name = args.getString(0);
            final boolean value = args.getBoolean(1);
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Appodeal.setSegmentFilter(name, value);
                    callbackContext.success();
                }
            });
            return true;
        } else if (action.equals("notificationChannel")) {
            // Shares the lock with sendNotification, so storing a new channel and sending an event
            // never interleave.
            synchronized (mNotificationChannelLock) {
                mNotificationChannel = callbackContext;
            }
            // No result is sent now; the callback stays pending so that sendNotification can
            // deliver events on it.
            return true;
        }

        // False tells Cordova that the action is unknown.
        return false;
    }

    /**
     * Wraps the web view and a banner view into a vertical layout and shows the banner.
     * A previously attached banner is removed first.
     *
     * @param activity  activity the banner is shown in
     * @param adType    banner ad type; BANNER_TOP places the banner above the web view
     * @param placement placement name, or null for none
     */
    private boolean showBanner(Activity activity, int adType, String placement) {
        // Restores the web view to its original parent first, so that repeated show calls replace
        // the wrapper instead of nesting wrappers.
        destroy();
        View cordovaView = webView.getView();
        //Create parent wrapper with the layout params of cordovaView
        LinearLayout linearLayout = new LinearLayout(cordovaView.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The wrapper takes the web view's layout params, so it fills the web view's old slot;
        // destroy later copies these params back to the web view.
        linearLayout.setLayoutParams(cordovaView.getLayoutParams());
        //replace cordovaView in parent by the wrapper
        ViewGroup parent = (ViewGroup) cordovaView.getParent();
        int index = parent.indexOfChild(cordovaView);
        // Adding the wrapper at the web view's index pushes the web view one slot down; removing
        // it then leaves the wrapper exactly where the web view was among its siblings.
        parent.addView(linearLayout, index);
        parent.removeView(cordovaView);
        //Let cordovaView take all the space the banner leaves.
        cordovaView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1));
        //attaching banner view
        mBannerView = Appodeal.getBannerView(activity);
        // Only BANNER_TOP puts the banner first; BANNER and BANNER_BOTTOM both put it below the
        // web view.
        if (adType == Appodeal.BANNER_TOP) {
            linearLayout.addView(mBannerView);
            linearLayout.addView(cordovaView);
        } else {
            linearLayout.addView(cordovaView);
            linearLayout.addView(mBannerView);
        }
        linearLayout.bringToFront();
        linearLayout.requestLayout();
        linearLayout.requestFocus();
        // Always shows BANNER_VIEW, because this method has already placed the banner view in the
        // layout.
        if (placement == null) {
            return Appodeal.show(activity, Appodeal.BANNER_VIEW);
        }
        return Appodeal.show(activity, Appodeal.BANNER_VIEW, placement);
    }

    private void destroy() {
        if (mBannerView == null) {
            return;
        }
        // Relies on the structure built by showBanner: the banner's parent is the wrapper, and the
        // wrapper's parent is the web view's original container.
        ViewGroup bannerContainer = (ViewGroup) mBannerView.getParent();
        ViewGroup rootViewContainer = (ViewGroup) bannerContainer.getParent();
        //unpacking banner from bannerContainer
        bannerContainer.removeView(mBannerView);
        mBannerView = null;
        //unpacking cordovaView from bannerContainer
        View cordovaView = webView.getView();
        bannerContainer.removeView(cordovaView);
        //Setting cordovaView's layout params (original)
        cordovaView.setLayoutParams(bannerContainer.getLayoutParams());
        //Returning cordovaView into root container
        int cordovaIndex = rootViewContainer.indexOfChild(bannerContainer);
        // Inserting at the wrapper's index and then removing the wrapper puts the web view back in
        // its original position.
        rootViewContainer.addView(cordovaView, cordovaIndex);
        //Removing container
        rootViewContainer.removeView(bannerContainer);
    }


    /**
     * Notification payload creation
     */
    private JSONObject createPayload(int adType, String eventType) {
        JSONObject payload = new JSONObject();
        // If put throws, the stack trace is printed and the possibly incomplete payload is still
        // returned, so a notification is always sent.
        try {
            payload
                    .put("adType", adType)
                    .put("_eventType", eventType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    private void sendNotification(JSONObject payload) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, payload);
        // Keeps the JavaScript callback registered after this result, so later events can use the
        // same channel.
        pluginResult.setKeepCallback(true);
        synchronized (mNotificationChannelLock) {
            // Events before JS opens the channel have no listener and are dropped.
            if (mNotificationChannel != null) {
                mNotificationChannel.sendPluginResult(pluginResult);
            }
        }
    }
}
