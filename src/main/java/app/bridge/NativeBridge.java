/*
 * Serves as the JavaScript interface object that pages in the WebView call, and each bridge method
 * carries @JavascriptInterface. Methods that return a String answer at once with JSON text, mostly
 * built by MainActivity's okJson, errorJson and notImplementedJson helpers. Void methods that
 * report back do it either by emitEvent with the caller's callback id or through tasks submitted
 * to the activity's ioExecutor or posted to its mainHandler. Analytics methods first reduce each
 * page value to a small fixed vocabulary, then pass an ordered details map to the activity's
 * tracker, and do nothing when that tracker is null. All state lives on the shared MainActivity.
 */
package app.bridge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.shuiyinya.app.MainActivity;

import app.analytics.AnalyticsTracker;
import app.analytics.AnalyticsConfig;
import app.remoteconfig.CachedConfig;
import app.remoteconfig.ConfigFetcher;
import app.remoteconfig.DownloadChannel;
import app.remoteconfig.UpdateDecision;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// 供 WebView 内 JS 调用的原生桥接方法；耗时操作提交到 ioExecutor，界面操作 post 到 mainHandler。
public final class NativeBridge {
    /**
     * The shared activity that most bridge methods use for their executor, handler, tracker,
     * config loaders and JSON helpers.
     */
    public final MainActivity activity;

    public NativeBridge(MainActivity activity) {
        this.activity = activity;
    }
        /**
         * Builds the version JSON by concatenating fixed release values. quote escapes and wraps
         * each text value, while versionCode and debug are written as a bare JSON number and
         * boolean.
         */
        @JavascriptInterface
        public String getAppVersion() {
            return "{\"ok\":true,\"versionName\":" + JSONObject.quote("2.0")
                    + ",\"versionCode\":201"
                    + ",\"applicationId\":" + JSONObject.quote("com.shuiyinya.app")
                    + ",\"buildType\":" + JSONObject.quote("release")
                    + ",\"debug\":false"
                    + ",\"updateConfigUrl\":" + JSONObject.quote("https://raw.githubusercontent.com/sample-dev/shuiyinya-config-pages/main/version.json") + "}";
        }

        @JavascriptInterface
        public String getCachedUpdateConfig() {
            UpdateConfigLoader updateManager = activity.updateManager;
            // now is read once, so the age test compares against a single instant. For example, a
            // cache fetched 25 hours earlier is 90,000,000 ms old, which is above the limit, so it
            // is treated like no cache.
            long now = System.currentTimeMillis();
            // A missing cache and a stale one both pass null to cachedIfFresh. The age limit
            // 86400000 ms is 24 × 60 × 60 × 1000, one day.
            CachedConfig cached = ((ConfigFetcher) updateManager.store).getCached();
            // 缓存超过一天视为过期
            UpdateDecision decision = updateManager.cachedIfFresh(cached == null || now - cached.fetchedAt > 86400000L ? null : cached);
            // When cachedIfFresh yields null, an UPDATE_CACHE_MISS error carrying the config URL
            // is returned instead, so the caller always gets JSON.
            return (decision == null
                    ? UpdateDecision.fallback("UPDATE_CACHE_MISS", "暂无缓存更新配置", "update:cache:miss",
                    (String) ((ConfigFetcher) updateManager.source).configSource)
                    : decision).toJson();
        }

        @JavascriptInterface
        public String getParserConfig() {
            return "{\"endpoint\":" + JSONObject.quote("") + ",\"username\":\"\",\"password\":\"\"}";
        }

        /**
         * Returns at once and gives the caller no value, because BridgeTask mode 1 handles the
         * code and callback id later on ioExecutor.
         */
        @JavascriptInterface
        public void saveSupportRewardCode(final String code, final String callbackId) {
            activity.ioExecutor.submit(new BridgeTask(activity, code, callbackId, 1));
        }

        @JavascriptInterface
        public String saveParserConfig(String endpoint, String username, String password) {
            return MainActivity.notImplementedJson("saveParserConfig");
        }

        @JavascriptInterface
        public void testParserService(final String callbackId) {
            final String result = MainActivity.notImplementedJson("testParserService");
            activity.emitEvent("onServiceTest", callbackId, result);
        }

        /**
         * Submits BridgeTask mode 0 with the URL first and the callback id second, so nothing
         * blocks the calling thread.
         */
        @JavascriptInterface
        public void parseVideo(final String url, final String callbackId) {
            activity.ioExecutor.submit(new BridgeTask(activity, url, callbackId, 0));
        }

        /**
         * Submits the same BridgeTask mode 0 as parseVideo, with the same argument order.
         */
        @JavascriptInterface
        public void parseContent(final String url, final String callbackId) {
            activity.ioExecutor.submit(new BridgeTask(activity, url, callbackId, 0));
        }

        /**
         * Answers synchronously that diagnostics are unavailable for the release build type, and
         * nothing is collected.
         */
        @JavascriptInterface
        public String getAnalyticsDiagnosticsSnapshot() {
            return "{\"ok\":false,\"available\":false,\"buildType\":" + JSONObject.quote("release") + ",\"reason\":\"release build\"}";
        }

        @JavascriptInterface
        public void getAnalyticsDiagnosticsAsync(final String callbackId) {
            activity.emitEvent("onAnalyticsDiagnostics", callbackId, MainActivity.notImplementedJson("getAnalyticsDiagnosticsAsync"));
        }

        @JavascriptInterface
        public void testAnalyticsHealth(final String callbackId) {
            activity.emitEvent("onAnalyticsHealthResult", callbackId, MainActivity.notImplementedJson("testAnalyticsHealth"));
        }

        @JavascriptInterface
        public void sendAnalyticsTestEvent(final String callbackId) {
            activity.emitEvent("onAnalyticsTestResult", callbackId, MainActivity.notImplementedJson("sendAnalyticsTestEvent"));
        }

        @JavascriptInterface
        public void clearAnalyticsQueue(final String callbackId) {
            activity.emitEvent("onAnalyticsQueueClearResult", callbackId, MainActivity.notImplementedJson("clearAnalyticsQueue"));
        }

        /**
         * Returns silently when the activity has no tracker. The raw platform string is never
         * recorded; only the value detectPlatform returns for it is.
         */
        @JavascriptInterface
        public void trackParseStart(String platform) {
            AnalyticsTracker tracker = activity.analyticsTracker;
            if (tracker != null) {
                // LinkedHashMap keeps insertion order, so the tracker receives the detail keys in
                // the order they are put.
                LinkedHashMap<String, Object> details = new LinkedHashMap<String, Object>();
                details.put("platform", AnalyticsTracker.detectPlatform(platform));
                tracker.track("parse_start", details);
            }
        }

        /**
         * Sends the same parse_start event as trackParseStart. addLinkMetadata then writes entries
         * derived from sourceUrl and parserHost into the map, after platform.
         */
        @JavascriptInterface
        public void trackParseStartWithContext(String platform, String sourceUrl, String parserHost) {
            AnalyticsTracker tracker = activity.analyticsTracker;
            if (tracker != null) {
                LinkedHashMap<String, Object> details = new LinkedHashMap<String, Object>();
                details.put("platform", AnalyticsTracker.detectPlatform(platform));
                AnalyticsTracker.addLinkMetadata(sourceUrl, parserHost, details);
                tracker.track("parse_start", details);
            }
        }

        @JavascriptInterface
        public void trackParseSuccess(String platform, String mediaType) {
            AnalyticsTracker tracker = activity.analyticsTracker;
            if (tracker != null) {
                LinkedHashMap<String, Object> details = new LinkedHashMap<String, Object>();
                details.put("platform", AnalyticsTracker.detectPlatform(platform));
                String type = AnalyticsTracker.clean(mediaType).toLowerCase(Locale.ROOT);
                // Any cleaned type other than image, gallery or live is recorded as video. For
                // example, "IMAGE" lower-cases to image and is kept, while "audio" becomes video.
                if (!"image".equals(type) && !"gallery".equals(type) && !"live".equals(type)) type = "video";
                details.put("mediaType", type);
                tracker.track("parse_success", details);
            }
        }

        @JavascriptInterface
        public void trackLiveEnhance(String platform, String outcome) {
            AnalyticsTracker tracker = activity.analyticsTracker;
            if (tracker != null) {
                LinkedHashMap<String, Object> details = new LinkedHashMap<String, Object>();
                details.put("platform", AnalyticsTracker.detectPlatform(platform));
                String safeOutcome = AnalyticsTracker.clean(outcome).toLowerCase(Locale.ROOT);
                // Outcomes outside these four names collapse to fail. For example, "Timeout"
                // becomes fail, while "SUCCESS" lower-cases to success and is kept.
                if (!"start".equals(safeOutcome) && !"success".equals(safeOutcome)
                        && !"original_only".equals(safeOutcome) && !"provider_disabled".equals(safeOutcome)) {
                    safeOutcome = "fail";
                }
                details.put("outcome", safeOutcome);
                tracker.track("live_enhance", details);
            }
        }

        /**
         * Records the error only as the category that classifyVideoError returns, under the key
         * reason.
         */
        @JavascriptInterface
        public void trackParseFail(String platform, String error) {
            AnalyticsTracker tracker = activity.analyticsTracker;
            if (tracker != null) {
                LinkedHashMap<String, Object> details = new LinkedHashMap<String, Object>();
                details.put("platform", AnalyticsTracker.detectPlatform(platform));
                details.put("reason", AnalyticsTracker.classifyVideoError(error));
                tracker.track("parse_fail", details);
            }
        }

        /**
         * Works like trackParseFail, plus link metadata, which is added after reason.
         */
        @JavascriptInterface
        public void trackParseFailWithContext(String platform, String error, String sourceUrl, String parserHost) {
            AnalyticsTracker tracker = activity.analyticsTracker;
            if (tracker != null) {
                LinkedHashMap<String, Object> details = new LinkedHashMap<String, Object>();
                details.put("platform", AnalyticsTracker.detectPlatform(platform));
                details.put("reason", AnalyticsTracker.classifyVideoError(error));
                AnalyticsTracker.addLinkMetadata(sourceUrl, parserHost, details);
                tracker.track("parse_fail", details);
            }
        }

        /**
         * Download failures use classifyFailure under the key error, whereas parse failures use
         * classifyVideoError under reason.
         */
        @JavascriptInterface
        public void trackDownloadFail(String platform, String error) {
            AnalyticsTracker tracker = activity.analyticsTracker;
            if (tracker != null) {
                LinkedHashMap<String, Object> details = new LinkedHashMap<String, Object>();
                details.put("platform", AnalyticsTracker.detectPlatform(platform));
                details.put("error", AnalyticsTracker.classifyFailure(error));
                tracker.track("download_fail", details);
            }
        }

        @JavascriptInterface
        public void trackDownloadFailWithContext(String platform, String error, String sourceUrl, String parserHost) {
            AnalyticsTracker tracker = activity.analyticsTracker;
            if (tracker != null) {
                LinkedHashMap<String, Object> details = new LinkedHashMap<String, Object>();
                details.put("platform", AnalyticsTracker.detectPlatform(platform));
                details.put("error", AnalyticsTracker.classifyFailure(error));
                AnalyticsTracker.addLinkMetadata(sourceUrl, parserHost, details);
                tracker.track("download_fail", details);
            }
        }

        /**
         * Records the version codes as given and maps the decision and mode strings to fixed
         * labels.
         */
        @JavascriptInterface
        public void trackUpdatePromptShown(int current, int latest, String decision, String updateMode) {
            AnalyticsTracker tracker = activity.analyticsTracker;
            if (tracker != null) {
                LinkedHashMap<String, Object> details = new LinkedHashMap<String, Object>();
                details.put("currentVersionCode", current);
                details.put("latestVersionCode", latest);
                String safeDecision = AnalyticsTracker.clean(decision).toLowerCase(Locale.ROOT);
                // The tests run in order (force, then maintenance, then optional), and the first
                // match wins. For example, "FORCE" gives force_update, "scheduled_maintenance"
                // gives maintenance, "force_update_maintenance" still gives force_update, and
                // "later" gives unknown.
                details.put("decision", "force_update".equals(safeDecision) || "force".equals(safeDecision) || safeDecision.contains("force_update") ? "force_update" : "maintenance".equals(safeDecision) || safeDecision.contains("maintenance") ? "maintenance" : "optional_update".equals(safeDecision) || "optional".equals(safeDecision) || safeDecision.contains("optional_update") ? "optional_update" : "unknown");
                String safeMode = AnalyticsTracker.clean(updateMode).toLowerCase(Locale.ROOT);
                // Only force, optional and none pass through. For example, "Optional" lower-cases
                // to optional and is kept, while "auto" becomes unknown.
                details.put("updateMode", "force".equals(safeMode) || "optional".equals(safeMode) || "none".equals(safeMode) ? safeMode : "unknown");
                tracker.track("update_prompt_shown", details);
            }
        }

        @JavascriptInterface
        public void trackUpdateChannelClick(String channelName, int latestVersionCode) {
            AnalyticsTracker tracker = activity.analyticsTracker;
            if (tracker != null) {
                LinkedHashMap<String, Object> details = new LinkedHashMap<String, Object>();
                // The channel name is cleaned but not restricted to a fixed set.
                details.put("channelName", AnalyticsTracker.clean(channelName));
                details.put("latestVersionCode", latestVersionCode);
                tracker.track("update_channel_click", details);
            }
        }

        @JavascriptInterface
        public String openAlipayRewardUrl(String url) {
            // Accepts only an https URL on the expected QR host. The host match ignores case but
            // must be exact, so a subdomain fails. Anything that throws here, such as a null url
            // in Uri.parse, gets the same invalid-URL error.
            try {
                Uri uri = Uri.parse(url);
                if (!"https".equalsIgnoreCase(uri.getScheme())
                        || !"qr.alipay.com".equalsIgnoreCase(uri.getHost())) {
                    return MainActivity.errorJson("ALIPAY_URL_INVALID", "支付宝赞赏地址无效", "alipay:url:invalid");
                }
            } catch (Exception e) {
                return MainActivity.errorJson("ALIPAY_URL_INVALID", "支付宝赞赏地址无效", "alipay:url:invalid");
            }
            try {
                // The whole validated URL is percent-encoded by Uri.encode and placed as the
                // qrcode query value of the payment app's deep link. This keeps its own ? and &
                // characters from splitting into extra parameters.
                String alipayUrl = "alipays://platformapi/startapp?saId=10000007&qrcode=" + Uri.encode(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(alipayUrl));
                // setPackage limits the intent to that one app. If no activity there can handle
                // it, startActivity throws and ALIPAY_OPEN_FAILED is returned instead of okJson.
                intent.setPackage("com.eg.android.AlipayGphone");
                activity.startActivity(intent);
            } catch (Exception e) {
                return MainActivity.errorJson("ALIPAY_OPEN_FAILED", "无法打开支付宝", "alipay:open-failed");
            }
            return MainActivity.okJson("opened");
        }

        @JavascriptInterface
        public String openResourceCenter() {
            return MainActivity.notImplementedJson("openResourceCenter");
        }

        @JavascriptInterface
        public String openUpdateUrl(String downloadUrl) {
            // Any URL that DownloadChannel.isHttpUrl refuses is rejected before an intent is
            // built. No package is set, so any app that handles the URL may open it, and a
            // startActivity failure maps to UPDATE_OPEN_FAILED.
            if (!DownloadChannel.isHttpUrl(downloadUrl)) {
                return MainActivity.errorJson("UPDATE_URL_INVALID", "更新下载地址无效", "update:url:invalid");
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                activity.startActivity(intent);
            } catch (Exception e) {
                return MainActivity.errorJson("UPDATE_OPEN_FAILED", "无法打开更新地址", "update:url:open-failed");
            }
            return MainActivity.okJson("opened");
        }

        @JavascriptInterface
        public void fetchPreviewImage(String url, String headersJson, String callbackId) {
            // Hands the URL, raw headers JSON and callback id to FetchPreviewTask on ioExecutor.
            // Its constructor takes callbackId before url.
            activity.ioExecutor.submit(new FetchPreviewTask(activity, callbackId, url, headersJson));
        }

        @JavascriptInterface
        public void checkUpdate(final String mode) {
            // The flag is true only for a non-null mode that starts with manual_ or policy_. For
            // example, manual_check gives true, while startup or null gives false. The mode itself
            // is also passed on unchanged.
            activity.ioExecutor.submit(new UpdateResultTask(activity, mode != null && (mode.startsWith("manual_") || mode.startsWith("policy_")), mode));
        }

        /**
         * Returns an empty string, never null or an error JSON, whenever the clipboard service,
         * the primary clip or its first item is missing. Only the first item is read.
         */
        @JavascriptInterface
        public String getClipboardText() {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null || !clipboard.hasPrimaryClip()) return "";
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0) == null) return "";
            // coerceToText turns a non-text item, such as a URI or an intent, into text, using the
            // activity as the context.
            CharSequence text = clip.getItemAt(0).coerceToText(activity);
            return text == null ? "" : text.toString();
        }

        /**
         * Replaces the primary clip with plain text, storing a null text as an empty string rather
         * than rejecting it. Only a missing clipboard service yields an error JSON.
         */
        @JavascriptInterface
        public String copyText(String text) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return MainActivity.errorJson("CLIPBOARD_UNAVAILABLE", "Clipboard service unavailable", "bridge:clipboard:missing");
            }
            clipboard.setPrimaryClip(ClipData.newPlainText("watermark-duck", text == null ? "" : text));
            return MainActivity.okJson("copied");
        }

        @JavascriptInterface
        public void hapticFeedback(String mode) {
            // The page's mode string goes to WebViewTask mode 0 on the main thread, and nothing is
            // returned.
            activity.mainHandler.post(new WebViewTask(activity, mode, 0));
        }

        @JavascriptInterface
        public void downloadImages(String imageUrlsJson, String prefix, String callbackId) {
            // The mode slot, which downloadLive takes from the page, gets the literal "images"
            // here.
            activity.ioExecutor.submit(new SaveMediaTask(activity, imageUrlsJson, "images", callbackId, prefix));
        }

        @JavascriptInterface
        public void downloadLive(String mediaUrlsJson, String prefix, String mode, String callbackId) {
            // Passes the page-supplied mode to SaveMediaTask. As with downloadImages, the prefix
            // is the last constructor argument, although it comes second in the bridge signature.
            activity.ioExecutor.submit(new SaveMediaTask(activity, mediaUrlsJson, mode, callbackId, prefix));
        }

        @JavascriptInterface
        public void downloadVideo(final String url, final String filePrefix) {
            // A null or blank URL is reported at once through a status script, and no task is
            // queued.
            if (url == null || url.trim().isEmpty()) {
                activity.evaluateScript(MainActivity.statusScript("视频地址无效", false));
                return;
            }
            // filePrefix fills the second VideoInfo slot, which downloadVideoWithContext fills
            // from title. The other text slots are empty, and headers and candidates are null.
            activity.ioExecutor.submit(new DownloadTask(activity, new VideoInfo(url, filePrefix, "", "", "", "", "", null, null), 0));
        }

        @JavascriptInterface
        public void downloadVideoWithContext(String candidateJson) {
            VideoInfo video;
            try {
                // A null candidateJson is parsed as an empty object, and optString turns missing
                // keys into empty strings. The parsed headers are reused when mediaCandidates are
                // parsed.
                JSONObject object = new JSONObject(candidateJson == null ? "{}" : candidateJson);
                LinkedHashMap<String, String> headers = VideoInfo.parseHeaders(object.optJSONObject("requestHeaders"));
                video = new VideoInfo(
                        object.optString("url", ""),
                        object.optString("title", ""),
                        object.optString("platform", ""),
                        object.optString("sourceUrl", ""),
                        object.optString("referer", ""),
                        object.optString("mediaType", ""),
                        object.optString("diagnostic", ""),
                        headers,
                        VideoInfo.parseCandidates(object.optJSONArray("mediaCandidates"), headers)
                );
            } catch (Exception ignored) {
                // Malformed JSON, or any exception while parsing headers or candidates, leaves an
                // all-empty VideoInfo instead of failing the call.
                video = new VideoInfo("", "", "", "", "", "", "", null, null);
            }
            // When video.sourceUrl is empty, the failure status is shown and no DownloadTask is
            // queued.
            if (video.sourceUrl.isEmpty()) {
                activity.evaluateScript(MainActivity.statusScript("视频地址无效", false));
                return;
            }
            activity.ioExecutor.submit(new DownloadTask(activity, video, 0));
        }

        @JavascriptInterface
        public String openPrivacy() {
            // Returns okJson as soon as the task is posted, before the main thread has run it.
            activity.mainHandler.post(new WebViewTask(activity, "file:///android_asset/privacy.html", 1));
            return MainActivity.okJson("opened");
        }

        @JavascriptInterface
        public String fetchResource(String url) {
            // Synchronous pass-through to the static MainActivity.fetchResource, so the calling
            // JavaScript waits for its result.
            return MainActivity.fetchResource(url);
        }

        @JavascriptInterface
        public String fetchPage(String url, String referer) {
            // JavaScript interface calls normally arrive on a WebView background thread. If one
            // runs on the main looper, the request is refused with an error JSON, because Android
            // forbids network I/O on that thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return MainActivity.errorJson("NETWORK_ON_MAIN_THREAD", "页面请求不能在主线程执行", "bridge:fetch:main-thread");
            }
            try {
                // The request headers come from the activity's header helper, built from the same
                // url and referer.
                UpdateConfigLoader response = activity.pageFetcher.fetch(
                        url, referer, MainActivity.douyinHeaders(url, referer)
                );
                // response.source is reported as url and response.store as text.
                return "{\"ok\":true,\"url\":" + JSONObject.quote((String) response.source)
                        + ",\"text\":" + JSONObject.quote((String) response.store) + "}";
            } catch (Exception error) {
                // Any failure becomes FETCH_PAGE_ERROR, with the exception's simple class name in
                // the diagnostic. For example, an IOException gives bridge:fetch:IOException.
                return MainActivity.errorJson(
                        "FETCH_PAGE_ERROR",
                        "本机页面请求失败",
                        "bridge:fetch:" + error.getClass().getSimpleName()
                );
            }
        }

        @JavascriptInterface
        public void fetchResourceAsync(final String url, final String callbackId) {
            // The async form of fetchResource uses BridgeTask mode 2. Here callbackId is passed
            // before url, the reverse of the other BridgeTask calls in this class.
            activity.ioExecutor.submit(new BridgeTask(activity, callbackId, url, 2));
        }

        @JavascriptInterface
        public String submitFailureFeedback(String payloadJson) {
            // The config is read once. A null config is replaced by empty endpoint and key values
            // rather than dereferenced.
            final AnalyticsConfig config = activity.analyticsConfig;
            final long now = System.currentTimeMillis();
            try {
                String endpoint = MainActivity.diagnosticsEndpoint(config == null ? "" : config.endpoint);
                String collectorKey = config == null ? "" : config.collectorKey;
                // A blank collector key, or an empty endpoint from diagnosticsEndpoint, stops the
                // upload before any payload is built.
                if (endpoint.isEmpty() || collectorKey.trim().isEmpty()) {
                    return MainActivity.errorJson("FEEDBACK_UNAVAILABLE", "反馈暂不可用，请复制诊断信息", "feedback:config:missing");
                }
                JSONObject diagnostic = MainActivity.normalizeDiagnostics(payloadJson, now);
                // The thank-you text depends only on the normalized scene: general gets the
                // feedback message, and every other scene gets the failure-sample message.
                String message = "general".equals(diagnostic.optString("scene"))
                        ? "反馈已提交，感谢你告诉我们"
                        : "失败样本已提交，感谢帮助修复";
                // postJson runs synchronously on the calling thread, and its status decides the
                // result. 200, 201, 202 and 204 count as success. For example, 500 returns
                // FEEDBACK_UPLOAD_FAILED with diagnostic feedback:http:500 and httpStatus 500.
                int status = JsonPoster.postJson(endpoint, collectorKey, diagnostic.toString());
                if (status != HttpURLConnection.HTTP_OK
                        && status != HttpURLConnection.HTTP_CREATED
                        && status != HttpURLConnection.HTTP_ACCEPTED
                        && status != HttpURLConnection.HTTP_NO_CONTENT) {
                    return "{\"ok\":false,\"code\":\"FEEDBACK_UPLOAD_FAILED\",\"error\":\"反馈暂不可用，请复制诊断信息\",\"diagnostic\":\"feedback:http:"
                            + status + "\",\"httpStatus\":" + status + "}";
                }
                return "{\"ok\":true,\"message\":" + JSONObject.quote(message) + ",\"httpStatus\":" + status + "}";
            } catch (JSONException error) {
                // A JSONException from any step in the try maps to FEEDBACK_PAYLOAD_INVALID. This
                // catch and the IllegalArgumentException catch must stay ahead of the general
                // Exception branch to be reached.
                return MainActivity.errorJson("FEEDBACK_PAYLOAD_INVALID", "反馈内容格式错误", "feedback:invalid-json");
            } catch (IllegalArgumentException error) {
                // An IllegalArgumentException is reported as bad configuration, not as a network
                // failure.
                return MainActivity.errorJson("FEEDBACK_UNAVAILABLE", "反馈暂不可用，请复制诊断信息", "feedback:config:invalid");
            } catch (Exception error) {
                // Any other exception, such as an I/O failure while posting, is reported with its
                // class name. For example, an IOException gives feedback:network:IOException.
                return MainActivity.errorJson("FEEDBACK_UPLOAD_FAILED", "反馈暂不可用，请复制诊断信息", "feedback:network:" + error.getClass().getSimpleName());
            }
        }
}
