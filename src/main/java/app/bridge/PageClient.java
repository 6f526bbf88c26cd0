/*
 * Controls navigation and startup signalling for the app's WebView. When the main page first
 * becomes visible, it requests a visual-state callback, and that callback's VisualStateListener
 * later marks startup done; other pages are ignored. Links load inside the WebView only when they
 * point to bundled asset pages.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.shuiyinya.app.MainActivity;

// WebViewClient：主页可见提交后登记视觉状态回调；外部 http(s) 链接交给系统 Intent 打开。
public final class PageClient extends WebViewClient {
    public final MainActivity activity;

    public PageClient(MainActivity activity) {
        this.activity = activity;
    }
        @Override
        public final void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            if (!"file:///android_asset/index.html".equals(url)) {
                return;
            }
            view.postVisualStateCallback(System.nanoTime(), new VisualStateListener(this));
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request == null ? null : request.getUrl();
            String url = uri == null ? null : uri.toString();
            if (url != null && url.startsWith("file:///android_asset/")) {
                return false;
            }
            if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
            // Returning true for every other URL, including null and non-web schemes, cancels the
            // navigation. Web URLs have already been handed to an external app by then.
            return true;
        }

    }
