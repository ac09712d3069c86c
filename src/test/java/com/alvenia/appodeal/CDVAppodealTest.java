/*
 * Drives the Cordova plugin registered as "Appodeal" the way cordova.exec reaches it, inside a
 * real CordovaWebViewImpl configured from plugin.xml and shown in a Robolectric activity. Every
 * PluginResult the plugin sends is captured in a map keyed by callback id rather than going to
 * JavaScript. Each test goes through exec or call: a fresh callback id is made, the arguments are
 * JSON-encoded for the plugin manager, the main looper is drained, and the results collected for
 * that id are read. The After method switches auto-cache back on for both ad types, so a test that
 * turns it off does not affect later ones.
 */
package com.alvenia.appodeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerView;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runs the plugin in Cordova's own host, called the way cordova.exec reaches it. */
@RunWith(RobolectricTestRunner.class)
public class CDVAppodealTest {
    /**
     * Cordova JSON-encodes string messages, so getMessage returns an OK result's text in quotes,
     * while boolean results come back as the bare words true or false.
     */
    private static final String SUCCESS = "\"OK\"";
    private static final int ALL = Appodeal.INTERSTITIAL | Appodeal.BANNER;

    /**
     * Holds each result in the order it was sent. Results that keep their callback keep arriving
     * after exec has returned, and they go into the same list object exec handed out.
     */
    private final Map<String, List<PluginResult>> results = new HashMap<>();
    private Activity activity;
    private CordovaWebViewImpl webView;
    /**
     * Gives each exec a new id (Appodeal0, Appodeal1, and so on), so results from different calls
     * never share a list.
     */
    private int callbackIds;

    @Before
    public void setUp() throws Exception {
        // setup() runs the activity through create, start and resume, so it has a content view
        // that the web view can be placed in.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative, so plugin.xml is read from the working directory and FileReader
        // throws if the test is run from elsewhere. Parsing it supplies both the plugin entries
        // and the preferences used below.
        try (FileReader reader = new FileReader("plugin.xml")) {
            xml.setInput(reader);
            config.parse(xml);
        }
        // Overriding sendPluginResult captures every result per callback id instead of passing it
        // to the JavaScript bridge.
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.computeIfAbsent(callbackId, id -> new ArrayList<>()).add(result);
            }
        };
        // Registers the plugin entries from plugin.xml; exec can only reach the plugin after this.
        webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), config.getPreferences());
        // Puts the web view under android.R.id.content, the layout that the banner tests expect to
        // be rewrapped.
        activity.setContentView(webView.getView());
    }

    @After
    public void restoreAutoCache() {
        Appodeal.setAutoCache(ALL, true);
    }

    private List<PluginResult> exec(String action, Object... args) {
        String callbackId = "Appodeal" + callbackIds++;
        webView.getPluginManager().exec("Appodeal", action, callbackId, new JSONArray(Arrays.asList(args)).toString());
        // Runs the tasks posted to the main looper, so results sent from the main thread are in
        // the list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns an empty list when nothing has been sent yet, and it is the same list that later
        // results are added to.
        return results.computeIfAbsent(callbackId, id -> new ArrayList<>());
    }

    private PluginResult call(String action, Object... args) {
        List<PluginResult> sent = exec(action, args);
        // The action name serves as the assertion message, so a call that sent no result or
        // several results fails with that name.
        assertEquals(action, 1, sent.size());
        return sent.get(0);
    }

    private void assertOk(String message, PluginResult result) {
        // getStatus returns the status ordinal as an int, so it is compared against the enum's
        // ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals(message, result.getMessage());
    }

    private void initialize() {
        // Initializes with both ad types and consent, and expects the quoted OK reply.
        assertOk(SUCCESS, call("initialize", "app-key", ALL, true));
    }

    @Test
    public void notificationChannelReceivesAdEvents() throws Exception {
        // Opening the channel before initialize sends nothing at once. Its list only fills later,
        // once initialize and show produce events.
        List<PluginResult> events = exec("notificationChannel");
        assertTrue(events.isEmpty());
        initialize();
        call("show", Appodeal.INTERSTITIAL);
        List<String> received = new ArrayList<>();
        for (PluginResult event : events) {
            assertTrue(event.getKeepCallback());
            JSONObject payload = new JSONObject(event.getMessage());
            received.add(payload.getInt("adType") + " " + payload.getString("_eventType"));
        }
        // Each event must keep the callback open. The banner's load event comes before the
        // interstitial's, and the shown event comes last.
        assertEquals(List.of(Appodeal.BANNER + " adloaded", Appodeal.INTERSTITIAL + " adloaded",
                Appodeal.INTERSTITIAL + " adshown"), received);
    }

    @Test
    public void isInitializedOnlyAfterInitializeEvenWithoutNotificationChannel() {
        assertOk("false", call("isInitialized"));
        initialize();
        assertOk("true", call("isInitialized"));
    }

    @Test
    public void adCallsFailUninitializedBeforeInitialize() {
        // Every ad call made before initialize must fail with the raw message Uninitialized.
        // getStrMessage gives the message without JSON quotes.
        for (PluginResult result : List.of(call("canShow", Appodeal.INTERSTITIAL),
                call("canShowWithPlacement", Appodeal.INTERSTITIAL, "menu"), call("show", Appodeal.INTERSTITIAL),
                call("showWithPlacement", Appodeal.BANNER, "menu"), call("hide", Appodeal.BANNER))) {
            assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
            assertEquals("Uninitialized", result.getStrMessage());
        }
        // After a failed banner show the web view is still a direct child of the content view, so
        // nothing was wrapped.
        assertEquals(activity.findViewById(android.R.id.content), webView.getView().getParent());
    }

    @Test
    public void setLogLevelMapsLevelsAndRejectsOthersWhileSegmentFilterReachesTheSdk() {
        // Gives the expected log type for each level, indexed by level. Level 0 logs nothing, so
        // its -1 is never compared; level 1 expects DEBUG and level 2 expects VERBOSE.
        int[] expected = {-1, Log.DEBUG, Log.VERBOSE};
        for (int level = 0; level < 3; level++) {
            ShadowLog.clear();
            assertOk("true", call("setLogLevel", level));
            assertOk(SUCCESS, call("setSegmentFilter", "vip", true));
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Appodeal");
            assertEquals(level == 0, logs.isEmpty());
            for (ShadowLog.LogItem item : logs) {
                assertEquals(expected[level], item.type);
            }
            // The last log line is the segment-filter message, which shows that the filter reached
            // the SDK.
            assertTrue(level == 0 || logs.get(logs.size() - 1).msg.equals("setSegmentFilter vip=true"));
        }
        // Level 3 is rejected with false. The clear and the call that follow show that VERBOSE,
        // the level set last, is still in effect.
        assertOk("false", call("setLogLevel", 3));
        ShadowLog.clear();
        call("setSegmentFilter", "vip", false);
        assertEquals(Log.VERBOSE, ShadowLog.getLogsForTag("Appodeal").get(0).type);
    }

    @Test
    public void setAutoCacheWorksBeforeInitialize() {
        exec("notificationChannel");
        assertOk(SUCCESS, call("setAutoCache", Appodeal.INTERSTITIAL, false));
        initialize();
        // With auto-cache off only for interstitials, they are not loaded after initialize, but
        // BANNER_BOTTOM still counts as a loaded banner.
        assertOk("false", call("canShow", Appodeal.INTERSTITIAL));
        assertOk("true", call("canShowWithPlacement", Appodeal.BANNER_BOTTOM, "menu"));
    }

    @Test
    public void showsInterstitial() {
        exec("notificationChannel");
        initialize();
        assertOk("true", call("canShow", Appodeal.INTERSTITIAL));
        assertOk("true", call("show", Appodeal.INTERSTITIAL));
        assertOk("true", call("showWithPlacement", Appodeal.INTERSTITIAL, "menu"));
    }

    /**
     * Checks that the web view's parent is a vertical two-child LinearLayout and that this wrapper
     * is the only child of the content view, so wrappers never nest.
     */
    private LinearLayout showBanner(String action, Object... args) {
        assertOk("true", call(action, args));
        View web = webView.getView();
        LinearLayout wrapper = (LinearLayout) web.getParent();
        assertEquals(LinearLayout.VERTICAL, wrapper.getOrientation());
        assertEquals(2, wrapper.getChildCount());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertSame(wrapper, content.getChildAt(0));
        return wrapper;
    }

    @Test
    public void bannerWrapsWebViewTopOrBottomWithoutNesting() {
        exec("notificationChannel");
        initialize();
        // The banner is taken before it is shown, to check that the same instance ends up inside
        // the wrapper.
        BannerView banner = Appodeal.getBannerView(activity);
        LinearLayout top = showBanner("show", Appodeal.BANNER_TOP);
        assertSame(banner, top.getChildAt(0));
        assertSame(webView.getView(), top.getChildAt(1));
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A bottom placement builds a new wrapper, with the web view first and the banner below
        // it.
        LinearLayout bottom = showBanner("showWithPlacement", Appodeal.BANNER_BOTTOM, "menu");
        assertNotEquals(top, bottom);
        assertSame(webView.getView(), bottom.getChildAt(0));
        assertSame(banner, bottom.getChildAt(1));
        // A plain BANNER places the web view first, the same order as the bottom placement.
        assertSame(webView.getView(), showBanner("show", Appodeal.BANNER).getChildAt(0));
    }

    @Test
    public void hideHidesBanner() {
        exec("notificationChannel");
        initialize();
        call("show", Appodeal.BANNER);
        assertOk(SUCCESS, call("hide", Appodeal.BANNER));
        assertEquals(View.GONE, Appodeal.getBannerView(activity).getVisibility());
    }

    @Test
    public void badCallsAreReportedByCordova() {
        // Cordova itself gives these messages: Invalid action when the plugin rejects an action,
        // and JSON error when an argument has the wrong type or is missing.
        assertEquals("Invalid action", call("unknown").getStrMessage());
        assertEquals("JSON error", call("canShow", "banner").getStrMessage());
        assertEquals("JSON error", call("initialize", "app-key").getStrMessage());
    }
}
