/*
 * Drives MainActivity's page-facing bridge calls through AppHarness. Each test starts a fresh
 * activity, then invokes a NativeBridge or LocalPageBridge method on a bridge thread, as the
 * page's script would. It then checks the JSON string returned, the scripts pushed back to the
 * page, or the effect on the shadow WebView, the clipboard or the started intents. The request
 * helper at the end builds a main-frame GET, so the page client's URL routing can be called
 * directly without loading anything.
 */
package com.shuiyinya.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric, so the activity, its WebView and system services such as the clipboard
 * are shadowed inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    @Test
    public void getAppVersionAnswersTheBuild() throws Exception {
        // The bridge answers a JSON string rather than an object, so it is cast and parsed; the
        // expected name and code must follow the build's version values.
        JSONObject version = new JSONObject((String) AppHarness.call(AppHarness.start(), "NativeBridge.getAppVersion"));
        assertEquals("2.0", version.getString("versionName"));
        assertEquals(201, version.getInt("versionCode"));
    }

    @Test
    public void copyTextAndGetClipboardTextShareTheClipboard() throws Exception {
        MainActivity activity = AppHarness.start();
        // A clipboard nobody has written to reads back as an empty string, not null.
        assertEquals("", AppHarness.call(activity, "NativeBridge.getClipboardText"));
        // The ok flag is checked by substring, so the test still holds if copyText adds other
        // fields to its answer.
        assertTrue(((String) AppHarness.call(activity, "NativeBridge.copyText", "https://v.douyin.com/iAbCdEf/")).contains("\"ok\":true"));
        assertEquals("https://v.douyin.com/iAbCdEf/", AppHarness.call(activity, "NativeBridge.getClipboardText"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Writing the clip straight to the system clipboard shows that getClipboardText reads the
        // shared clipboard rather than recalling what copyText was given.
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "复制打开抖音"));
        assertEquals("复制打开抖音", AppHarness.call(activity, "NativeBridge.getClipboardText"));
    }

    @Test
    public void hapticFeedbackMapsTheModeToAFeedbackConstant() throws Exception {
        MainActivity activity = AppHarness.start();
        // Expected constants pair with the modes below by index; the first mode is padded and
        // capitalized, so the mapping must accept that form too.
        int[] expected = {1, 0, 6, 4};
        String[] modes = {" Success ", "reject", "paste", "tap"};
        for (int i = 0; i < modes.length; i++) {
            AppHarness.call(activity, "NativeBridge.hapticFeedback", modes[i]);
            // Each call overwrites the shadow's last performed feedback, so the check sits inside
            // the loop, with the mode as the failure message.
            assertEquals(modes[i], expected[i], shadowOf(activity.webView).lastHapticFeedbackPerformed());
        }
    }

    @Test
    public void openPrivacyLoadsThePrivacyPageAndCloseReturns() throws Exception {
        MainActivity activity = AppHarness.start();
        assertTrue(((String) AppHarness.call(activity, "NativeBridge.openPrivacy")).contains("\"ok\":true"));
        // openPrivacy swaps the page inside the same WebView instead of starting another activity.
        assertEquals("file:///android_asset/privacy.html", shadowOf(activity.webView).getLastLoadedUrl());
        // The asset is read directly to prove the privacy page calls LocalPageBridge.close, the
        // way back that the next call exercises.
        assertTrue(new String(MainActivity.readBytes(activity.getAssets().open("privacy.html")), "UTF-8").contains("LocalPageBridge.close()"));
        AppHarness.call(activity, "LocalPageBridge.close");
        assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void pageClientKeepsAssetsAndOpensWebLinksOutside() throws Exception {
        MainActivity activity = AppHarness.start();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Returning false lets the WebView load packaged assets itself, and no activity is started
        // for them.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("file:///android_asset/privacy.html")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An intent: scheme link is consumed, yet nothing is opened for it.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("intent://scan/#Intent;end")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An https link is consumed and handed to the system as an ACTION_VIEW intent carrying the
        // same URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://www.douyin.com/")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.douyin.com/", opened.getDataString());
    }

    @Test
    public void openAlipayRewardUrlOpensAlipayForItsQrHostOnly() throws Exception {
        MainActivity activity = AppHarness.start();
        String url = "https://qr.alipay.com/fkx1?t=1";
        assertTrue(((String) AppHarness.call(activity, "NativeBridge.openAlipayRewardUrl", url)).contains("\"ok\":true"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.eg.android.AlipayGphone", opened.getPackage());
        // The whole valid URL is encoded into the qrcode parameter of the deep link, and the
        // intent is pinned to one package.
        assertEquals("alipays://platformapi/startapp?saId=10000007&qrcode=" + Uri.encode(url), opened.getDataString());
        // The rejected inputs are plain http, a host that only begins with the expected one, and
        // null; each must answer ALIPAY_URL_INVALID.
        for (String wrong : new String[] {"http://qr.alipay.com/fkx1", "https://qr.alipay.com.evil/fkx1", null}) {
            assertTrue(String.valueOf(wrong), ((String) AppHarness.call(activity, "NativeBridge.openAlipayRewardUrl", wrong)).contains("ALIPAY_URL_INVALID"));
        }
    }

    @Test
    public void releaseBuildCallsAnswerTheirFixedAnswers() throws Exception {
        MainActivity activity = AppHarness.start();
        // The exact string is compared, so both the field order and the empty values are pinned.
        assertEquals("{\"endpoint\":\"\",\"username\":\"\",\"password\":\"\"}", AppHarness.call(activity, "NativeBridge.getParserConfig"));
        // notImplementedJson serves as the expected value, so the test follows whatever shape
        // MainActivity gives that answer.
        assertEquals(MainActivity.notImplementedJson("saveParserConfig"), AppHarness.call(activity, "NativeBridge.saveParserConfig", "e", "u", "p"));
        assertEquals(MainActivity.notImplementedJson("openResourceCenter"), AppHarness.call(activity, "NativeBridge.openResourceCenter"));
        assertFalse(new JSONObject((String) AppHarness.call(activity, "NativeBridge.getAnalyticsDiagnosticsSnapshot")).getBoolean("available"));
        // Maps each call to the page event its reply arrives on; every call takes a callback id
        // and reports a not-implemented diagnostic named after itself.
        Map<String, String> events = Map.of("testParserService", "onServiceTest", "getAnalyticsDiagnosticsAsync", "onAnalyticsDiagnostics",
                "testAnalyticsHealth", "onAnalyticsHealthResult", "sendAnalyticsTestEvent", "onAnalyticsTestResult",
                "clearAnalyticsQueue", "onAnalyticsQueueClearResult");
        for (Map.Entry<String, String> call : events.entrySet()) {
            AppHarness.call(activity, "NativeBridge." + call.getKey(), "c1");
            // lastEvent also checks the event name, so a reply sent on the wrong event fails here.
            assertEquals(call.getKey(), "release:not-implemented:" + call.getKey(), AppHarness.lastEvent(call.getValue()).getString("diagnostic"));
        }
    }

    @Test
    public void saveCallsRejectAnEmptyOrUnreadableAddressUpFront() throws Exception {
        MainActivity activity = AppHarness.start();
        // The three bad inputs are a blank address, truncated JSON and a null context; clearing
        // scripts first means exactly one status script must follow each call.
        for (Object[] call : new Object[][] {{"NativeBridge.downloadVideo", " ", "x"}, {"NativeBridge.downloadVideoWithContext", "{\"url\":"},
                {"NativeBridge.downloadVideoWithContext", null}}) {
            RecordingWebView.scripts.clear();
            // copyOfRange drops the method name, so the remaining elements, including a null,
            // become the reflected arguments.
            AppHarness.call(activity, (String) call[0], java.util.Arrays.copyOfRange(call, 1, call.length));
            assertEquals(java.util.List.of("window.onSaveStatus(\"视频地址无效\",false)"), RecordingWebView.scripts);
        }
        // An empty list ends the batch at once, with zero counts and the nothing-to-save message.
        AppHarness.call(activity, "NativeBridge.downloadImages", "[]", "p", "b1");
        assertEquals("window.onBatchProgress(\"b1\",true,0,0,0,0,\"没有可保存的内容\")", AppHarness.lastScript());
    }

    /**
     * Only getUrl matters to the routing checks; the other answers describe a plain main-frame GET
     * with a gesture and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
