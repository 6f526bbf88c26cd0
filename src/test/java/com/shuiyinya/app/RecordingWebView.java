/*
 * Shadows WebView under Robolectric. It records in static lists every script evaluated on the page
 * and every visual-state callback posted. AppHarness reads the lists to see what the activity
 * sent, and completes the callbacks itself.
 */
package com.shuiyinya.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, keeping every script sent to the page and the visual-state callbacks a
 * drawn page would complete.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Kept in order of evaluation, so the last entry is the latest script; AppHarness.start clears
     * both lists for each test.
     */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    public static final List<WebView.VisualStateCallback> visualCallbacks = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Recorded before delegating, so the base shadow still handles the script and its
        // callback.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        // Not passed on, so a callback completes only when AppHarness.start calls onComplete on
        // it.
        visualCallbacks.add(callback);
    }
}
