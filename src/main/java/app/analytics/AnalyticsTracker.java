/*
 * Records app analytics events and hands them to the dispatcher. trackEvent takes a sampled
 * per-install id from the PreferenceStore and pushes the current config and that id into the
 * dispatcher. It then builds an AnalyticsEvent and, under the dispatcher's lock, enqueues it and
 * flushes. trackSession sends the install, app_open, daily_active and version events; stored flags
 * mark the one-time events, and each flag is set only after its event was queued. The static
 * helpers turn free text and links into short category codes for event properties, and track hands
 * work to the executor through runAsync.
 */
package app.analytics;

import app.bridge.BridgeTask;
import app.bridge.ReportRunnable;
import app.export.MediaStoreSink;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;

public final class AnalyticsTracker {
    /**
     * A random UUID for each tracker instance, added to every event as its sessionId.
     */
    public final String sessionId;
    public final PreferenceStore store;
    public final AnalyticsDispatcher dispatcher;
    public final Clock clock;
    public final MediaStoreSink appInfo;
    public final Executor executor;
    /**
     * Starts as DISABLED, under which resolveInstanceId returns "" and no event is queued.
     */
    public volatile AnalyticsConfig config;
    /**
     * Set only once app_open has been queued, so a session whose app_open failed runs the whole
     * sequence again on the next trackSession call.
     */
    public volatile boolean sessionStarted;
    public volatile boolean appOpenSent;
    public volatile boolean trackingPaused;

    public AnalyticsTracker(PreferenceStore store, AnalyticsDispatcher dispatcher, Clock clock, MediaStoreSink appInfo, Executor executor) {
        this.sessionId = UUID.randomUUID().toString();
        this.config = AnalyticsConfig.DISABLED;
        this.store = store;
        this.dispatcher = dispatcher;
        this.clock = clock;
        this.appInfo = appInfo;
        this.executor = executor;
    }

    public static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    public static String classifyFailure(String message) {
        String primaryText = clean(message).toLowerCase(Locale.ROOT);
        // Checks run in a fixed order on trimmed, lowercased text, and the first match wins. A
        // message containing both "403" and "timeout" becomes "http_403". Besides the English
        // keywords, the listed non-ASCII keywords also match. Null or unmatched text gives
        // "unknown".
        return !"http_403".equals(primaryText) && !primaryText.contains("403") ? (!"http_404".equals(primaryText) && !primaryText.contains("404") ? (!"timeout".equals(primaryText) && !primaryText.contains("timeout") && !primaryText.contains("\u8d85\u65f6") ? (!"network".equals(primaryText) && !primaryText.contains("network") && !primaryText.contains("\u7f51\u7edc") && !primaryText.contains("\u8fde\u63a5") ? "unknown" : "network") : "timeout") : "http_404") : "http_403";
    }

    public static String classifyVideoError(String errorMsg) {
        String primaryText = clean(errorMsg).toLowerCase(Locale.ROOT);
        // Checks run in the same first-match order: no_video, then unsupported, then expired.
        // Anything else, empty text included, is "parse_error".
        return !"no_video".equals(primaryText) && !primaryText.contains("no video") && !primaryText.contains("\u6ca1\u6709\u53ef\u4fdd\u5b58") && !primaryText.contains("\u65e0\u53ef\u4fdd\u5b58") ? (!"unsupported".equals(primaryText) && !primaryText.contains("unsupported") && !primaryText.contains("\u4e0d\u652f\u6301") ? (!"expired".equals(primaryText) && !primaryText.contains("expired") && !primaryText.contains("\u8fc7\u671f") && !primaryText.contains("\u5931\u6548") ? "parse_error" : "expired") : "unsupported") : "no_video";
    }

    public static String detectPlatform(String text) {
        String stringValue = clean(text).toLowerCase(Locale.ROOT);
        return !stringValue.contains("douyin") && !stringValue.contains("\u6296\u97f3") ? (!stringValue.contains("xiaohongshu") && !stringValue.contains("xhs") && !stringValue.contains("\u5c0f\u7ea2\u4e66") ? (!stringValue.contains("bilibili") && !stringValue.contains("b23") && !stringValue.contains("bili22") && !stringValue.contains("bili23") && !stringValue.contains("bili2233") && !stringValue.contains("b\u7ad9") ? (!stringValue.contains("kuaishou") && !stringValue.contains("gifshow") && !stringValue.contains("chenzhongtech") && !stringValue.contains("\u5feb\u624b") ? (!stringValue.contains("weibo") && !stringValue.contains("t.cn") && !stringValue.contains("\u5fae\u535a") ? (!stringValue.contains("zuiyou") && !stringValue.contains("xiaochuankeji") && !stringValue.contains("\u6700\u53f3") ? (!stringValue.contains("pipix") && !stringValue.contains("pipixia") && !stringValue.contains("\u76ae\u76ae\u867e") ? (!"x".equals(stringValue) && !stringValue.contains("://x.com") && !stringValue.contains("://www.x.com") && !stringValue.contains("://mobile.x.com") && !stringValue.startsWith("x.com") && !stringValue.startsWith("www.x.com") && !stringValue.startsWith("mobile.x.com") && !stringValue.contains("twitter.com") && !stringValue.contains("\u63a8\u7279") && !stringValue.contains("\u67d0\u63a8") ? (!stringValue.contains("xiaomi") && !stringValue.contains("miui") && !stringValue.contains("\u5c0f\u7c73\u793e\u533a") ? (!stringValue.contains("ixigua") && !stringValue.contains("\u897f\u74dc\u89c6\u9891") ? (!stringValue.contains("pd.qq.com") && !stringValue.contains("qq\u9891\u9053") && !stringValue.contains("\u817e\u8baf\u9891\u9053") ? (!stringValue.contains("youtube") && !stringValue.contains("youtu.be") && !stringValue.contains("\u6cb9\u7ba1") ? (!stringValue.contains("channels.weixin") && !stringValue.contains("weixin.qq.com/sph") && !stringValue.contains("\u89c6\u9891\u53f7") ? (!stringValue.contains("search.weixin.qq.com") && !stringValue.contains("\u5fae\u4fe1\u641c\u7d22") && !stringValue.contains("\u95ee\u4e00\u95ee") ? (!stringValue.contains("mp.weixin.qq.com") && !stringValue.contains("\u516c\u4f17\u53f7") && !stringValue.contains("\u8d34\u56fe\u53f7") ? (!stringValue.contains("instagram") && !stringValue.contains("instagr.am") ? (!stringValue.contains("tiktok") && !stringValue.contains("vm.tiktok") ? (!stringValue.contains("tieba.baidu") && !stringValue.contains("\u8d34\u5427") ? (!stringValue.contains("zhihu") && !stringValue.contains("\u77e5\u4e4e") ? "unknown" : "zhihu") : "tieba") : "tiktok") : "instagram") : "wechat_mp") : "wechat_search") : "wechat_video") : "youtube") : "qq_channel") : "xigua") : "xiaomi") : "x") : "pipixia") : "zuiyou") : "weibo") : "kuaishou") : "bilibili") : "xiaohongshu") : "douyin";
    }

    public static void addLinkMetadata(String linkUrl, String originalText, LinkedHashMap<String, Object> properties) {
        String host = clean(linkUrl).toLowerCase(Locale.ROOT);
        // Text without a scheme is handled as a bare host: the path is cut at the first slash and
        // the port at the first colon, so "example.com:8080/a" becomes "example.com".
        if (!host.startsWith("http://") && !host.startsWith("https://")) {
            // Bare host: cut off any path and port
            int slashIndex = host.indexOf('/');
            if (slashIndex >= 0) {
                host = host.substring(0, slashIndex);
            }

            int colonIndex = host.indexOf(':');
            if (colonIndex >= 0) {
                host = host.substring(0, colonIndex);
            }
        } else {
            try {
                // getHost can return null, and a malformed URI throws IllegalArgumentException,
                // which becomes "". Both cases then fail the check below.
                host = URI.create(host).getHost();
            } catch (IllegalArgumentException e) {
                host = "";
            }
        }

        String linkHost;
        // Only lowercase letters, digits, dots and hyphens are accepted, with at least one dot,
        // and the host is cut to 120 characters.
        if (host != null && host.matches("[a-z0-9.-]+") && host.contains(".")) {
            linkHost = host.length() > 120 ? host.substring(0, 120) : host;
        } else {
            linkHost = "";
        }

        if (!linkHost.isEmpty()) {
            properties.put("linkHost", linkHost);
        }

        // The platform comes from the original text, not from the link; "unknown" is left out of
        // the properties.
        String platform = detectPlatform(originalText);
        if (!platform.isEmpty() && !"unknown".equals(platform)) {
            properties.put("platformCandidate", platform);
        }
    }

    /**
     * Returns "" when the config is inactive or the id is not sampled. A new id is saved whether
     * or not it is sampled, so an install keeps one id and its sampling. A stored but unsampled id
     * is kept, not replaced.
     */
    public String resolveInstanceId() {
        if (!this.config.isActive()) {
            return "";
        }
        String storedId = this.store.preferences.getString("app_instance_id", "");
        String instanceId = storedId == null ? "" : storedId.trim();
        if (!instanceId.isEmpty()) {
            return this.config.isSampled(instanceId) ? instanceId : "";
        }
        String newId = UUID.randomUUID().toString();
        this.store.saveString("app_instance_id", newId);
        if (!this.config.isSampled(newId)) {
            return "";
        }
        return newId;
    }

    public void trackSession() {
        if (this.sessionStarted) {
            return;
        }
        // With no sampled id, the dispatcher gets an empty key, so canUpload is false and nothing
        // is flushed; sessionStarted stays false.
        if (this.resolveInstanceId().isEmpty()) {
            this.dispatcher.applyConfig(this.config, "");
            return;
        }

        // Because of the short-circuit, trackEvent is not called once the flag is set. The flag is
        // written only if the install event was queued.
        if (!this.store.preferences.getBoolean("install_recorded", false) && this.trackEvent("install", new LinkedHashMap<>())) {
            this.store.preferences.edit().putBoolean("install_recorded", true).apply();
        }

        boolean appOpenQueued = this.trackEvent("app_open", new LinkedHashMap<>());
        // Calling getClass on the clock throws if it is null; the time itself comes from
        // System.currentTimeMillis, not from the clock.
        this.clock.getClass();
        long now = System.currentTimeMillis();
        this.clock.getClass();
        // The date uses the default time zone, and Locale.US keeps its digits ASCII. daily_active
        // goes out once per calendar day, and the date is saved only when the event was queued.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
        if (!today.equals(this.store.preferences.getString("last_daily_active_date", "")) && this.trackEvent("daily_active", new LinkedHashMap<>())) {
            this.store.saveString("last_daily_active_date", today);
        }

        MediaStoreSink appInfo = this.appInfo;
        // The flag key includes the version code, for example "version_seen_42", so each version
        // reports once.
        if (!this.store.preferences.getBoolean("version_seen_" + appInfo.mode, false) && this.trackEvent("version_seen", new LinkedHashMap<>())) {
            this.store.preferences.edit().putBoolean("version_seen_" + appInfo.mode, true).apply();
        }

        long lastSeenVersionCode = this.store.preferences.getLong("last_seen_version_code", 0L);
        // The event is sent only on an upgrade from a recorded code. For a stored 41 and a current
        // 42, it sends previous 41 and current 42. A first run (stored 0) and a downgrade send
        // nothing.
        if (lastSeenVersionCode > 0L && lastSeenVersionCode < appInfo.mode) {
            LinkedHashMap<String, Object> versionChange = new LinkedHashMap<>();
            versionChange.put("previousVersionCode", lastSeenVersionCode);
            versionChange.put("currentVersionCode", appInfo.mode);
            this.trackEvent("version_changed", versionChange);
        }

        // The stored code is updated whether or not version_changed was queued.
        if (lastSeenVersionCode != appInfo.mode) {
            this.store.preferences.edit().putLong("last_seen_version_code", appInfo.mode).apply();
        }

        this.sessionStarted = appOpenQueued;
    }

    public void runAsync(Runnable runnable) {
        try {
            // A RuntimeException from execute, such as a rejected task, is swallowed, so tracking
            // never throws to the caller.
            this.executor.execute(new ReportRunnable(runnable, 2));
        } catch (RuntimeException ignored) {
        }
    }

    public void track(String eventName, LinkedHashMap<String, Object> properties) {
        // Submitted through runAsync, so a submission the executor refuses is dropped without an
        // error.
        this.runAsync(new BridgeTask(this, eventName, properties, 3));
    }

    public boolean trackEvent(String eventName, LinkedHashMap<String, Object> properties) {
        String instanceId = this.resolveInstanceId();
        boolean queued = false;
        if (instanceId.isEmpty()) {
            // Passing an empty key makes canUpload false, so the pending queue is not flushed for
            // an unsampled or inactive install.
            this.dispatcher.applyConfig(this.config, "");
            return false;
        }
        // applyConfig also flushes any pending queue before this event is built.
        this.dispatcher.applyConfig(this.config, instanceId);
        this.clock.getClass();
        long now = System.currentTimeMillis();
        AnalyticsDispatcher dispatcher = this.dispatcher;
        String eventId = UUID.randomUUID().toString();
        this.clock.getClass();
        String localDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
        AnalyticsEvent event = new AnalyticsEvent(eventName, eventId, instanceId, this.sessionId, this.appInfo, now, localDate, properties);
        // Holding the dispatcher's lock makes the canUpload check, the enqueue and the flush one
        // step with respect to applyConfig and flushQueue, which lock the same object.
        synchronized (dispatcher) {
            if (dispatcher.canUpload()) {
                dispatcher.queue.enqueue(event.toJson());
                dispatcher.queue.refresh();
                dispatcher.flushQueue();
                // true means the event was enqueued, not that it was uploaded; a failed upload
                // leaves it in the queue.
                queued = true;
            }
        }
        return queued;
    }
}
