/*
 * Receives the WebView's visual-state completion for the main page and posts ReportRunnable mode 0
 * to the main thread.
 */
package app.bridge;

import android.webkit.WebView;

public final class VisualStateListener extends WebView.VisualStateCallback {
    public final PageClient owner;

    public VisualStateListener(PageClient owner) {
        this.owner = owner;
    }

    @Override
    public final void onComplete(long requestId) {
        owner.activity.mainHandler.post(new ReportRunnable(this, 0));
    }
}
