/*
 * Covers start-up: the page loading under an overlay that is then removed, the update dialog
 * driven by the served version config, the update calls on NativeBridge, and analytics and
 * feedback posts. Tests that need a forced update or maintenance write an edited copy of that
 * config into the fixture folder before AppHarness.start. dropConfigOverride deletes it after
 * every test, so the rest see the default optional update. Dialog buttons are found by their text,
 * and collector posts are filtered by the current session id.
 */
package com.shuiyinya.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.analytics.AnalyticsConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private static final String CONFIG = "config.example/version.json";

    /**
     * Runs after every test because the fixture folder lasts for the whole JVM; delete just
     * returns false when no override was written.
     */
    @After
    public void dropConfigOverride() throws Exception {
        new java.io.File(AppHarness.serve(), CONFIG).delete();
    }

    @Test
    public void startLoadsThePageUnderTheOverlayAndRemovesIt() throws Exception {
        MainActivity activity = AppHarness.start();
        assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("NativeBridge"));
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("LocalPageBridge"));
        // Once start has run past the splash, the overlay is gone and the WebView is the root's
        // only child.
        assertNull(activity.overlayView);
        assertEquals(1, activity.rootLayout.getChildCount());
        // Clearing the config and then cycling through restart shows that coming back to the
        // foreground loads the analytics config again.
        activity.analyticsConfig = null;
        AppHarness.controller.pause().stop().restart().start().resume();
        AppHarness.settle(activity);
        assertEquals("https://collect.example/v1/events", activity.analyticsConfig.endpoint);
    }

    @Test
    public void startShowsTheOptionalUpdateAndItsChannelOpensTheChannelUrl() throws Exception {
        MainActivity activity = AppHarness.start();
        // The default config offers an optional update, so start leaves a dialog open.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("水印鸭 2.1 可以更新了", shadowOf(dialog).getTitle().toString());
        button(dialog, "官网下载").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://config.example/download/watermark-duck-2.1.apk", opened.getDataString());
        // settle lets the analytics executor post the channel-click event before the collector log
        // is read.
        AppHarness.settle(activity);
        assertTrue(sessionEvents(activity).contains("\"channelName\":\"官网下载\""));
    }

    @Test
    public void laterAndBackDismissTheOptionalUpdate() throws Exception {
        MainActivity activity = AppHarness.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        button(dialog, "稍后").performClick();
        assertFalse(dialog.isShowing());
        // Shown again to test back: key down alone leaves it open, key up dismisses it, and the
        // activity keeps running.
        dialog.show();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void forceUpdateOffersExitAndExitAndBackCloseTheApp() throws Exception {
        // Rewrites the served config text so its optional mode becomes force.
        AppHarness.fixture(CONFIG, new String(AppHarness.stubFile(CONFIG), "UTF-8").replace("\"optional\"", "\"force\""));
        MainActivity activity = AppHarness.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A forced update offers no later button, only exit.
        assertNull(button(dialog, "稍后"));
        button(dialog, "退出").performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());

        // A second start reads the same override, so back on the new forced dialog must also
        // finish the activity.
        activity = AppHarness.start();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void maintenanceShowsItsNoticeWithoutChannels() throws Exception {
        // The replaced text must match the default config exactly; String.replace leaves the text
        // unchanged when nothing matches, and maintenance would then stay off.
        AppHarness.fixture(CONFIG, new String(AppHarness.stubFile(CONFIG), "UTF-8")
                .replace("\"maintenance\": {\"enabled\": false, \"title\": \"\", \"message\": \"\"}",
                        "\"maintenance\": {\"enabled\": true, \"title\": \"维护\", \"message\": \"今晚维护\"}"));
        AppHarness.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("维护", shadowOf(dialog).getTitle().toString());
        // Maintenance shows no channel buttons, but exit remains.
        assertNull(button(dialog, "官网下载"));
        assertNotNull(button(dialog, "退出"));
    }

    @Test
    public void checkUpdateAnswersTheFreshDecisionToItsMode() throws Exception {
        MainActivity activity = AppHarness.start();
        // The mode doubles as the callback id of the reply, and a fresh check reports cached as
        // false.
        AppHarness.call(activity, "NativeBridge.checkUpdate", "manual_check");
        assertEquals("manual_check", AppHarness.lastEvent().getString(1));
        JSONObject decision = AppHarness.lastEvent("onUpdateResult");
        assertEquals("OPTIONAL_UPDATE", decision.getString("decision"));
        assertEquals(202, decision.getInt("latestVersionCode"));
        assertFalse(decision.getBoolean("cached"));
    }

    @Test
    public void getCachedUpdateConfigAnswersTheStoredDecisionOrACacheMiss() throws Exception {
        MainActivity activity = AppHarness.start();
        // The decision stored during start is answered with cached set to true.
        JSONObject cached = new JSONObject((String) AppHarness.call(activity, "NativeBridge.getCachedUpdateConfig"));
        assertTrue(cached.getBoolean("cached"));
        assertEquals("OPTIONAL_UPDATE", cached.getString("decision"));
        // Clearing the app's preferences removes that store, so the next call is a miss that names
        // the config URL.
        activity.getSharedPreferences("watermark_duck", 0).edit().clear().commit();
        JSONObject miss = new JSONObject((String) AppHarness.call(activity, "NativeBridge.getCachedUpdateConfig"));
        assertEquals("UPDATE_CACHE_MISS", miss.getString("code"));
        assertEquals("https://config.example/version.json", miss.getString("configUrl"));
    }

    @Test
    public void openUpdateUrlOpensHttpLinksOnly() throws Exception {
        MainActivity activity = AppHarness.start();
        // An https link starts a viewer, while a market: link is answered UPDATE_URL_INVALID and
        // starts nothing.
        assertTrue(((String) AppHarness.call(activity, "NativeBridge.openUpdateUrl", "https://config.example/a.apk")).contains("\"ok\":true"));
        assertEquals("https://config.example/a.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(((String) AppHarness.call(activity, "NativeBridge.openUpdateUrl", "market://details")).contains("UPDATE_URL_INVALID"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sessionAndTrackedEventsReachTheCollector() throws Exception {
        MainActivity activity = AppHarness.start();
        // The platform label and the upper-case media type are sent as given; the posted
        // properties show both mapped to lowercase codes.
        AppHarness.call(activity, "NativeBridge.trackParseSuccess", "抖音", "GALLERY");
        String events = sessionEvents(activity);
        // Lifecycle events posted during start belong to the same session as the tracked event.
        for (String name : new String[] {"install", "app_open", "daily_active", "version_seen"}) {
            assertTrue(name, events.contains("\"eventName\":\"" + name + "\""));
        }
        assertTrue(events.contains("\"properties\":{\"platform\":\"douyin\",\"mediaType\":\"gallery\"}"));
    }

    @Test
    public void submitFailureFeedbackPostsTheNormalizedPayload() throws Exception {
        MainActivity activity = AppHarness.start();
        // The diagnostic embeds the activity hash, so the assertion finds this run's post among
        // log lines shared by every test.
        JSONObject answer = new JSONObject((String) AppHarness.call(activity, "NativeBridge.submitFailureFeedback",
                "{\"scene\":\"parse_fail\",\"code\":\"PARSE_NO_MEDIA\",\"diagnostic\":\"douyin:item-missing:" + activity.hashCode() + "\"}"));
        assertEquals("失败样本已提交，感谢帮助修复", answer.getString("message"));
        assertTrue(String.join("\n", AppHarness.posts("collect.example/v1/events")).contains("douyin:item-missing:" + activity.hashCode()));
        // An empty object is accepted with the generic thanks, while a JSON array is refused as an
        // invalid payload.
        answer = new JSONObject((String) AppHarness.call(activity, "NativeBridge.submitFailureFeedback", "{}"));
        assertEquals("反馈已提交，感谢你告诉我们", answer.getString("message"));
        assertEquals("FEEDBACK_PAYLOAD_INVALID", new JSONObject((String) AppHarness.call(activity, "NativeBridge.submitFailureFeedback", "[1]")).getString("code"));

        // An endpoint that always answers 500 surfaces as an http diagnostic, and a blank key
        // turns feedback unavailable.
        activity.analyticsConfig = new AnalyticsConfig(true, AppHarness.answering(new ArrayList<>(), 500), 1, "key");
        assertEquals("feedback:http:500", new JSONObject((String) AppHarness.call(activity, "NativeBridge.submitFailureFeedback", "{}")).getString("diagnostic"));
        activity.analyticsConfig = new AnalyticsConfig(true, "https://collect.example/v1/events", 1, " ");
        assertEquals("FEEDBACK_UNAVAILABLE", new JSONObject((String) AppHarness.call(activity, "NativeBridge.submitFailureFeedback", "{}")).getString("code"));
    }

    /**
     * The collector log is shared by every test in the JVM, so only lines carrying this activity's
     * session id are kept.
     */
    private static String sessionEvents(MainActivity activity) throws Exception {
        StringBuilder events = new StringBuilder();
        for (String line : AppHarness.posts("collect.example/v1/events")) {
            if (line.contains(activity.analyticsTracker.sessionId)) {
                events.append(line).append('\n');
            }
        }
        return events.toString();
    }

    /**
     * Walks the dialog window's views breadth first, appending children to the list while
     * iterating it; it returns null when no button has that text, which tests use to assert
     * absence.
     */
    private static Button button(AlertDialog dialog, String text) {
        List<View> views = new ArrayList<>();
        views.add(dialog.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
                return (Button) view;
            }
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        return null;
    }
}
