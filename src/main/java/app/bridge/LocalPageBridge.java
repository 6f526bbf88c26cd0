/*
 * Gives the page one JavaScript-callable close action, which posts a WebViewTask in mode 1 for the
 * main page asset to the main thread.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import com.shuiyinya.app.MainActivity;

public final class LocalPageBridge {
    public final MainActivity activity;

    public LocalPageBridge(MainActivity activity) {
        this.activity = activity;
    }
        @JavascriptInterface
        public void close() {
            activity.mainHandler.post(new WebViewTask(activity, "file:///android_asset/index.html", 1));
        }
}
