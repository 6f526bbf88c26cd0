/*
 * Carries out a page-facing action on the activity's WebView from a string argument. Action 0
 * plays haptic feedback chosen by a keyword, action 1 loads the argument as a URL, and any other
 * action evaluates it as JavaScript and discards the result. Each action does nothing once the
 * activity is destroyed or while webView is null.
 */
package app.bridge;

import android.view.View;
import android.webkit.WebView;

import com.shuiyinya.app.MainActivity;

import java.util.Locale;

public final class WebViewTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String argument;

    public WebViewTask(MainActivity activity, String argument, int action) {
        this.action = action;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                if (!activity.destroyed.get()) {
                    View view = activity.webView;
                    if (view != null) {
                        // Trimmed and lowercased with Locale.ROOT so keyword matching does not
                        // depend on the device locale. A null mode matches no keyword.
                        String k = this.argument == null ? "" : this.argument.trim().toLowerCase(Locale.ROOT);
                        // Keyword groups map to HapticFeedbackConstants. Error, fail or reject
                        // give LONG_PRESS (0); success, complete or confirm give VIRTUAL_KEY (1);
                        // selection, paste or copy give CONTEXT_CLICK (6); anything else gives
                        // CLOCK_TICK (4). Example: the argument " Copy " gives 6.
                        view.performHapticFeedback(!"error".equals(k) && !"fail".equals(k) && !"reject".equals(k) ? (!"success".equals(k) && !"complete".equals(k) && !"confirm".equals(k) ? (!"selection".equals(k) && !"paste".equals(k) && !"copy".equals(k) ? 4 : 6) : 1) : 0);
                    }
                }
                break;
            }
            case 1: {
                if (!activity.destroyed.get()) {
                    WebView w = activity.webView;
                    if (w != null) {
                        w.loadUrl(this.argument);
                    }
                }
                break;
            }
            default: {
                if (!activity.destroyed.get()) {
                    WebView w = activity.webView;
                    if (w != null) {
                        w.evaluateJavascript(this.argument, null);
                    }
                }
                break;
            }
        }
    }
}
