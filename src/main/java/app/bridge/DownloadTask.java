/*
 * Runs one of four jobs selected by action, casting target and data to the types that action
 * expects, so a mismatched pair fails with ClassCastException. Action 0 resolves download
 * candidates for a video, rewrites their headers by host keywords, saves the video and reports to
 * the page. Action 1 applies a remote update decision, action 2 removes the loading overlay, and
 * any other action applies an analytics config to a tracker.
 */
package app.bridge;

import app.analytics.AnalyticsConfig;
import app.analytics.AnalyticsTracker;
import app.export.ExportResult;
import app.export.MediaExporter;
import app.media.MediaCandidate;
import app.media.PageJson;
import app.remoteconfig.UpdateDecision;

import com.shuiyinya.app.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadTask implements Runnable {
    public final int action;
    public final Object target;
    public final Object data;

    public DownloadTask(Object target, Object data, int action) {
        this.action = action;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0 -> {
                MainActivity activity = (MainActivity) this.target;
                VideoInfo video = (VideoInfo) this.data;
                activity.evaluateScript(MainActivity.progressScript(false, 0, 0, "\u51C6\u5907\u4FDD\u5B58\u2026"));
                List<MediaCandidate> candidates = video.candidates;
                // Candidates fall back in order: the video's own list, then sourceCache keyed by
                // sourceUrl, then a single primary candidate built from sourceUrl and tagged
                // bridge-download. A null sourceUrl is looked up under the empty key.
                if (candidates.isEmpty()) {
                    String sourceUrl = video.sourceUrl;
                    candidates = activity.sourceCache.get(sourceUrl != null ? sourceUrl : "");
                    if (candidates == null || candidates.isEmpty()) {
                        Map<String, String> map = activity.headerCache.get(sourceUrl != null ? sourceUrl : "");
                        Map<String, String> h = map != null ? new LinkedHashMap<String, String>(map) : new LinkedHashMap<String, String>();
                        candidates = Collections.singletonList(new MediaCandidate(sourceUrl, "bridge-download", h, true));
                    }
                }

                if (candidates.isEmpty() && !video.sourceUrl.isEmpty()) {
                    candidates = Collections.singletonList(new MediaCandidate(video.sourceUrl, "bridge-download", video.headers, true));
                }

                // 微博视频：Referer 带 weibo.com
                String weiboContext = (video.author + " " + video.sourceUrl + " " + video.fallbackUrl + " " + video.primaryUrl).toLowerCase(Locale.ROOT);
                // The three host checks are exclusive and tried in order, so only the first
                // keyword set that matches rewrites the candidates. With no match, the list is
                // saved as resolved. The second check also searches coverUrl.
                if (weiboContext.contains("微博") || weiboContext.contains("weibo") || weiboContext.contains("sinaimg") || weiboContext.contains("sina.cn")) {
                    List<MediaCandidate> weiboList = new ArrayList<MediaCandidate>();
                    for (MediaCandidate one : candidates) {
                        Map<String, String> h = new LinkedHashMap<String, String>(one.requestHeaders);
                        // Each candidate keeps its URL, tag and primary flag but gets copied
                        // headers with Referer, User-Agent and Accept overridden. Referer is the
                        // play URL, or the weibo.com home page when the play URL is empty.
                        h.put("Referer", video.playUrl().isEmpty() ? "https://weibo.com/" : video.playUrl());
                        h.put("User-Agent", "Mozilla/5.0 (Linux; Android 13; WatermarkDuck) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0 Mobile Safari/537.36");
                        h.put("Accept", "*/*");
                        weiboList.add(new MediaCandidate(one.url, one.sourceField, h, one.primary));
                    }

                    if (!weiboList.isEmpty()) candidates = weiboList;
                } else {
                    // 微信公众号
                    String context = (video.author + " " + video.sourceUrl + " " + video.fallbackUrl + " " + video.primaryUrl + " " + video.coverUrl).toLowerCase(Locale.ROOT);
                    if (context.contains("公众号") || context.contains("贴图号") || context.contains("wechat_mp") || context.contains("mp.weixin.qq.com") || context.contains("mmbiz.qpic.cn") || context.contains("mmecoa.qpic.cn") || context.contains("mpvideo") || context.contains("vweixinf")) {
                        List<MediaCandidate> wechatList = new ArrayList<MediaCandidate>();
                        for (MediaCandidate one : candidates) {
                            // add no range request video
                            if (PageJson.isVideoUrl(one.url)) {
                                // A URL that PageJson.isVideoUrl accepts becomes two entries: one
                                // built with videoHeaders(..., true) that keeps the primary flag,
                                // then a non-primary one built with false and tagged
                                // :wechat-mp-no-range. Example: one video and one image candidate
                                // give three entries.
                                wechatList.add(new MediaCandidate(one.url, one.sourceField, MainActivity.videoHeaders(one.requestHeaders, video.playUrl(), true), one.primary));
                                wechatList.add(new MediaCandidate(one.url, one.sourceField + ":wechat-mp-no-range", MainActivity.videoHeaders(one.requestHeaders, video.playUrl(), false), false));
                            } else {
                                wechatList.add(new MediaCandidate(one.url, one.sourceField, MainActivity.videoHeaders(one.requestHeaders, video.playUrl(), true), one.primary));
                            }
                        }

                        if (!wechatList.isEmpty())
                            candidates = wechatList;
                    } else {
                        // opt Douyin Referer list: douyin host
                        String douyinContext = (video.author + " " + video.sourceUrl + " " + video.fallbackUrl + " " + video.primaryUrl).toLowerCase(Locale.ROOT);
                        if (douyinContext.contains("抖音") || douyinContext.contains("douyin")
                                || douyinContext.contains("iesdouyin") || douyinContext.contains("amemv")
                                || douyinContext.contains("douyinvod") || douyinContext.contains("douyincdn")
                                || douyinContext.contains("bytedance") || douyinContext.contains("bytetos")
                                || douyinContext.contains("tos-cn")) {
                            List<MediaCandidate> cdnList = new ArrayList<MediaCandidate>();
                            for (MediaCandidate one : candidates) {
                                // Referers are gathered per candidate in order: the play URL, a
                                // video page built from the first run of 12 or more digits in
                                // description plus fallbackUrl, then two fixed home pages.
                                List<String> refs = new ArrayList<String>();
                                MainActivity.addUnique(refs, video.playUrl());
                                String all = video.description + " " + video.fallbackUrl;
                                Matcher m = Pattern.compile("(\\d{12,})").matcher(all);
                                String vid = m.find() ? m.group(1) : "";
                                MainActivity.addUnique(refs, vid.isEmpty() ? "" : "https://www.douyin.com/video/" + vid);
                                MainActivity.addUnique(refs, "https://www.douyin.com/");
                                MainActivity.addUnique(refs, "https://www.iesdouyin.com/");
                                for (String r : refs) {
                                    // Each referer kept in refs yields a pair, the entry built
                                    // with true first and the non-primary :no-range entry second.
                                    // Four referers turn one candidate into eight, in referer
                                    // order.
                                    cdnList.add(new MediaCandidate(one.url, one.sourceField, MainActivity.videoHeaders(one.requestHeaders, r, true), one.primary));
                                    cdnList.add(new MediaCandidate(one.url, one.sourceField + ":no-range", MainActivity.videoHeaders(one.requestHeaders, r, false), false));
                                }
                            }

                            if (!cdnList.isEmpty()) candidates = cdnList;
                        }
                    }
                }

                ExportResult exportResult = MediaExporter.saveVideo(activity, candidates, video.title, new ProgressReporter(activity));
                // Page updates after the save are skipped once the activity is destroyed. On
                // success, the progress script reports bytes of bytes, a full bar, before the
                // status script. On failure, only the status is sent, carrying the exporter's
                // message.
                if (activity.destroyed.get()) break;
                if (exportResult.success)
                    activity.evaluateScript(MainActivity.progressScript(true, exportResult.bytes, exportResult.bytes, "\u4FDD\u5B58\u5B8C\u6210"));
                activity.evaluateScript(MainActivity.statusScript(exportResult.success ? "\u4FDD\u5B58\u5B8C\u6210" : exportResult.message, exportResult.success));
            }
            case 1 -> {
                MainActivity activity = (MainActivity) this.target;
                // A decision that arrives after destruction is dropped. Otherwise it is applied at
                // once and stored as pendingUpdate only while no update request has started. It is
                // handled here if configuration has already loaded, and otherwise ActivityTask
                // action 1 handles the stored one later.
                if (activity.destroyed.get()) break;
                UpdateDecision decision = (UpdateDecision) this.data;
                activity.applyRemoteUpdate(decision);
                if (!activity.updateRequested.get()) {
                    activity.pendingUpdate = decision;
                }
                if (activity.configLoaded) {
                    activity.handleUpdateInfo(decision);
                }
            }
            case 2 -> {
                MainActivity activity = (MainActivity) this.target;
                WatermarkView overlay = (WatermarkView) this.data;
                // The animation is stopped before removal. overlayView is cleared only if it still
                // holds this overlay, so a newer overlay set in the meantime is kept.
                overlay.stopAnimation();
                if (activity.rootLayout != null) {
                    activity.rootLayout.removeView(overlay);
                }
                if (activity.overlayView == overlay) {
                    activity.overlayView = null;
                }
            }
            default -> {
                AnalyticsTracker tracker = (AnalyticsTracker) this.target;
                AnalyticsConfig config = (AnalyticsConfig) this.data;
                // A null config falls back to AnalyticsConfig.DISABLED. Tracking is marked paused
                // and the dispatcher gets the config with the resolved instance id. If an app-open
                // was already sent, the flag is cleared and trackSession runs again under the new
                // config.
                if (config == null) {
                    config = AnalyticsConfig.DISABLED;
                }
                tracker.config = config;
                tracker.trackingPaused = true;
                tracker.dispatcher.applyConfig(tracker.config, tracker.resolveInstanceId());
                if (!tracker.appOpenSent) break;
                tracker.appOpenSent = false;
                tracker.trackSession();
            }
        }
    }
}
