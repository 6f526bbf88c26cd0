/*
 * Downloads a preview image for the page and answers with one onPreviewImage event carrying a JSON
 * result under callbackId. The URL is normalised and must be http or https, the page-supplied
 * headers are parsed and given referer headers, and redirects are followed one hop at a time. A
 * decoded image is scaled, re-encoded as JPEG, stored through the activity, and returned as
 * base64, as a data URL and as a local URL. Each failure becomes an errorJson object with its own
 * code.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import app.media.LinkUtils;
import com.shuiyinya.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class FetchPreviewTask implements Runnable {
    public final MainActivity activity;
            public final String callbackId;
            public final String url;
            public final String headersJson;
            
            public FetchPreviewTask(MainActivity activity, String callbackId, String url, String headersJson) {
                this.activity = activity;
                this.callbackId = callbackId;
                this.url = url;
                this.headersJson = headersJson;
            }
    @Override public void run() {
                String result;
                HttpURLConnection connection = null;
                try {
                    // A null url becomes empty, which fails the scheme check below rather than
                    // throwing.
                    String previewUrl = LinkUtils.normalizeUrl(url == null ? "" : url);
                    if (!previewUrl.startsWith("https://") && !previewUrl.startsWith("http://")) {
                        result = MainActivity.errorJson("FETCH_PREVIEW_INVALID_URL", "预览图片地址无效", "bridge:preview:invalid-url");
                    } else {
                        LinkedHashMap<String, String> headers =
                                VideoInfo.parseHeaders(new JSONObject(headersJson == null ? "{}" : headersJson));
                        MainActivity.addRefererHeaders(previewUrl, headers);
                        String currentUrl = previewUrl;
                        // Redirects are followed by hand so the headers can be refreshed for every hop.
                        for (int redirect = 0; ; redirect++) {
                            // The counter is 0 for the first request, so up to five redirects are
                            // followed. A sixth redirect response brings redirect to 6 and is
                            // reported as too many.
                            if (redirect > 5) {
                                result = MainActivity.errorJson("FETCH_PREVIEW_REDIRECT_ERROR", "预览图片跳转过多", "bridge:preview:redirects");
                                break;
                            }
                            connection = (HttpURLConnection) new URL(currentUrl).openConnection();
                            // Automatic following is off so that each hop passes the redirect
                            // check below and gets headers built for its own URL.
                            connection.setInstanceFollowRedirects(false);
                            connection.setConnectTimeout(18_000);
                            connection.setReadTimeout(18_000);
                            connection.setRequestMethod("GET");
                            for (Map.Entry<String, String> header : headers.entrySet()) {
                                connection.setRequestProperty(header.getKey(), header.getValue());
                            }
                            int status = connection.getResponseCode();
                            if (MainActivity.isRedirectCode(status)) {
                                String location = connection.getHeaderField("Location");
                                connection.disconnect();
                                // A redirect without a usable Location cannot continue. The
                                // connection is cleared here because it was already disconnected
                                // above.
                                if (location == null || location.trim().isEmpty()) {
                                    result = MainActivity.errorJson("FETCH_PREVIEW_REDIRECT_ERROR", "预览图片跳转异常", "bridge:preview:redirect-empty");
                                    connection = null;
                                    break;
                                }
                                currentUrl = new URL(new URL(currentUrl), location).toString();
                                MainActivity.addRefererHeaders(currentUrl, headers);
                                connection = null;
                                continue;
                            }
                            // Statuses below 400 that are not redirects fall through to reading
                            // the body.
                            if (status >= 400) {
                                result = MainActivity.errorJson("FETCH_PREVIEW_HTTP_ERROR", "预览图片请求失败：HTTP " + status, "bridge:preview:http-" + status);
                                break;
                            }
                            byte[] source = MainActivity.readBytes(connection.getInputStream());
                            Bitmap original = BitmapFactory.decodeByteArray(source, 0, source.length);
                            // decodeByteArray returns null for bytes it cannot decode, such as an
                            // HTML page.
                            if (original == null || original.getWidth() <= 0 || original.getHeight() <= 0) {
                                result = MainActivity.errorJson("FETCH_PREVIEW_DECODE_ERROR", "预览图片解码失败", "bridge:preview:decode");
                                break;
                            }
                            Bitmap scaled = MainActivity.scaleBitmap(original);
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            scaled.compress(Bitmap.CompressFormat.JPEG, 68, output);
                            // scaleBitmap may hand back the same object, so the scaled copy is
                            // recycled only when it is a distinct bitmap, and the original is
                            // recycled last.
                            if (scaled != original) scaled.recycle();
                            original.recycle();
                            byte[] jpeg = output.toByteArray();
                            // NO_WRAP keeps the base64 text on one line, so it fits directly into
                            // the data URL and the JSON string.
                            String base64 = Base64.encodeToString(jpeg, Base64.NO_WRAP);
                            String dataUrl = "data:image/jpeg;base64," + base64;
                            // The URL passed here is the final one after redirects, not the one
                            // first requested.
                            String localUrl = activity.savePreviewImage(currentUrl, jpeg);
                            result = "{\"ok\":true,"
                                    + "\"mime\":\"image/jpeg\","
                                    + "\"base64\":" + JSONObject.quote(base64) + ','
                                    + "\"dataUrl\":" + JSONObject.quote(dataUrl) + ','
                                    + "\"localUrl\":" + JSONObject.quote(localUrl) + "}";
                            break;
                        }
                        // The error and success breaks leave the last connection open. It is
                        // closed here and nulled so the finally block does not disconnect it
                        // again.
                        if (connection != null) {
                            connection.disconnect();
                            connection = null;
                        }
                    }
                } catch (Exception | OutOfMemoryError e) {
                    // Any exception, including timeouts and malformed Location URLs, and running
                    // out of memory on a large image, is reported with the simple class name as
                    // the diagnostic.
                    result = MainActivity.errorJson("FETCH_PREVIEW_ERROR", "预览图片加载失败", "bridge:preview:" + e.getClass().getSimpleName());
                }finally {
                    // This only finds a live connection when an exception escaped mid-request.
                    if (connection != null) connection.disconnect();
                }
                // The event is emitted outside the try, so the page gets a reply on every path.
                activity.emitEvent("onPreviewImage", callbackId, result);
            }
}
