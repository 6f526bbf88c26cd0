/*
 * Saves a batch of page-supplied media items to the device and reports progress to the page as
 * batch scripts under callbackId. The items JSON becomes MediaSource entries, and the work is
 * counted by which scopes mode selects. Each item then saves its image and, if present, its live
 * video, in order. Every attempt raises done and either success or failed, and a finished script
 * with those totals and a closing message ends the run.
 */
package app.bridge;

import android.os.Build;

import com.shuiyinya.app.MainActivity;

import app.export.ExportResult;
import app.export.FileSink;
import app.export.MediaExporter;
import app.export.MediaStoreSink;
import app.media.MediaCandidate;
import app.media.PageJson;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SaveMediaTask implements Runnable {
    public final MainActivity activity;
            public final String itemsJson;
            public final String callbackId;
            public final String mode;
            public final String labelPrefix;
            
            public SaveMediaTask(MainActivity activity, String itemsJson, String mode, String callbackId, String labelPrefix) {
                this.activity = activity;
                this.itemsJson = itemsJson;
                this.mode = mode;
                this.callbackId = callbackId;
                this.labelPrefix = labelPrefix;
            }
    @Override public void run() {
                ArrayList<MediaSource> items = new ArrayList<>();
                try {
                    // A null itemsJson means an empty batch. Because the catch wraps the whole
                    // loop, a parse error part way stops reading but keeps the items already
                    // added.
                    JSONArray array = new JSONArray(itemsJson == null ? "[]" : itemsJson);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        // Non-object entries are not added, so the numbering in labels follows the
                        // position in items, not the raw array index.
                        if (object == null) continue;
                        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
                        JSONObject requestHeaders = object.optJSONObject("requestHeaders");
                        if (requestHeaders != null) {
                            JSONArray keys = requestHeaders.names();
                            if (keys != null) for (int j = 0; j < keys.length(); j++) {
                                String key = keys.optString(j);
                                String value = requestHeaders.optString(key, "");
                                // Headers with an empty name or value, or that isSensitiveHeader
                                // flags, are dropped before they reach any request.
                                if (!key.isEmpty() && !value.isEmpty() && !MainActivity.isSensitiveHeader(key)) headers.put(key, value);
                            }
                        }
                        String imageUrl = object.optString("url", "");
                        String[] liveUrls = {object.optString("livePhotoUrl", ""), object.optString("live_photo_url", ""),
                                object.optString("video_url", ""), object.optString("motion_url", "")};
                        // The first non-blank live photo field wins.
                        String videoUrl = "";
                        for (String liveUrl : liveUrls) {
                            String trimmed = liveUrl == null ? "" : liveUrl.trim();
                            if (!trimmed.isEmpty()) {
                                videoUrl = trimmed;
                                break;
                            }
                        }
                        // The second argument is the item's live-video URL.
                        items.add(new MediaSource(imageUrl, videoUrl, headers));
                    }
                } catch (Exception ignored) {}
                // total uses the same tests as the save loop below, so done equals total once the
                // loop ends.
                int total = 0;
                for (MediaSource item : items) {
                    if (MainActivity.isImageScope(mode) && !item.url.isEmpty()) total++;
                    if (MainActivity.isVideoScope(mode) && !item.liveVideoUrl.isEmpty()) total++;
                }
                // With nothing to save, the page gets a single finished report of zeros and no
                // preparing message.
                if (total == 0) {
                    activity.evaluateScript(MainActivity.buildBatchScript(callbackId, true, 0, 0, 0, 0, "没有可保存的内容"));
                    return;
                }
                int done = 0, success = 0, failed = 0;
                activity.evaluateScript(MainActivity.buildBatchScript(callbackId, false, 0, total, 0, 0, "准备保存…"));
                for (int i = 0; i < items.size(); i++) {
                    MediaSource item = items.get(i);
                    if (MainActivity.isImageScope(mode) && !item.url.isEmpty()) {
                        String url = item.url;
                        LinkedHashMap<String, String> headers = item.headersFor(url);
                        List<MediaCandidate> candidates = Collections.singletonList(new MediaCandidate(url, "image", headers, true));
                        // Labels are 1-based: the third item with labelPrefix "Post" is labelled
                        // "Post 3".
                        String label = labelPrefix + " " + (i + 1);
                        ExportResult result;
                        // Once this thread is interrupted, each remaining image counts as a
                        // cancelled failure without being downloaded.
                        if (Thread.currentThread().isInterrupted()) {
                            result = ExportResult.failure("保存已取消", 0);
                        } else {
                            String extension;
                            // Take the extension from the first candidate URL that reveals a usable one, else "jpg".
                            findExtension:
                            {
                                if (candidates != null) {
                                    for (MediaCandidate candidate : candidates) {
                                        String candidateUrl = candidate == null ? "" : candidate.url;
                                        extension = "";
                                        try {
                                            String path = new URL(candidateUrl == null ? "" : candidateUrl).getPath();
                                            int dot = path.lastIndexOf('.');
                                            if (dot >= 0 && dot + 1 < path.length()) {
                                                extension = path.substring(dot + 1).toLowerCase(Locale.ROOT);
                                            }
                                        } catch (Exception malformed) {}
                                        if (!MediaExporter.isImageExtension(extension)) {
                                            String lowerUrl = candidateUrl == null ? "" : candidateUrl.toLowerCase(Locale.ROOT);
                                            if (lowerUrl.contains("imageview2/format/png")) {
                                                extension = "png";
                                            } else if (lowerUrl.contains("imageview2/format/webp")) {
                                                extension = "webp";
                                            } else if (lowerUrl.contains("imageview2/format/jpg")
                                                    || lowerUrl.contains("imageview2/format/jpeg")) {
                                                extension = "jpg";
                                            } else {
                                                extension = "";
                                            }
                                            if (!MediaExporter.isImageExtension(extension)) {
                                                try {
                                                    URL parsed = new URL(candidateUrl == null ? "" : candidateUrl);
                                                    String host = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase(Locale.ROOT);
                                                    String path = parsed.getPath() == null ? "" : parsed.getPath();
                                                    String query = parsed.getQuery() == null ? "" : parsed.getQuery().toLowerCase(Locale.ROOT);
                                                    // A non-root, dotless path on the checked host, with
                                                    // no format marker in the query, is saved as heic.
                                                    // Any other candidate still lacking an extension
                                                    // moves on to the next one.
                                                    if (host.endsWith("xiaohongshu.com") && path.length() > 1
                                                            && !path.contains(".") && !query.contains("imageview2/format/")) {
                                                        extension = "heic";
                                                        break findExtension;
                                                    }
                                                } catch (Exception malformed) {}
                                                // With the single candidate built above, this leaves
                                                // the loop and falls through to the jpg default.
                                                continue;
                                            }
                                        }
                                        break findExtension;
                                    }
                                }
                                // Reached only when no candidate produced an extension, or when
                                // candidates is null.
                                extension = "jpg";
                            }
                            // Example: label "Post 3" and extension "png" give
                            // sanitizeFileName("Post 3") followed by ".png".
                            String fileName = MediaExporter.sanitizeFileName(label) + "." + extension;
                            // From API 29 the file is written through MediaStoreSink, and on older
                            // releases through FileSink. The Accept value lists modern image
                            // formats first but allows any type.
                            result = MediaExporter.downloadAll(candidates,
                                    Build.VERSION.SDK_INT >= 29 ? new MediaStoreSink(activity, fileName, 0) : new FileSink(activity, fileName, 1),
                                    null, "image/avif,image/webp,image/apng,image/*,*/*", false);
                        }
                        // Each attempt counts exactly once, so done always equals success plus
                        // failed.
                        done++; if (result.success) success++; else failed++;
                        activity.evaluateScript(MainActivity.buildBatchScript(callbackId, false, done, total, success, failed, "正在保存 " + done + "/" + total));
                    }
                    if (MainActivity.isVideoScope(mode) && !item.liveVideoUrl.isEmpty()) {
                        ArrayList<MediaCandidate> candidates = new ArrayList<>();
                        String rawLiveUrl = item.liveVideoUrl;
                        LinkedHashMap<String, String> headers = item.headersFor(rawLiveUrl);
                        // The live video is tried first with the item's own headers. The candidate
                        // added below, if any, is a fallback for the same URL.
                        candidates.add(new MediaCandidate(rawLiveUrl, "live-video", headers, true));
                        String lowerLiveUrl = rawLiveUrl == null ? "" : rawLiveUrl.trim().toLowerCase(Locale.ROOT);
                        // URLs matching these markers take the first fallback. Other URLs that
                        // PageJson.isVideoUrl accepts take the second, and anything else gets no
                        // fallback.
                        if (lowerLiveUrl.contains("video.weibo.com/media/play")
                                || lowerLiveUrl.contains("livephoto.us.sinaimg.cn")
                                || lowerLiveUrl.contains("livephoto")) {
                            // The fallback copies the headers instead of editing them, drops
                            // Range, accepts any type and sets the no-range flag header. Its last
                            // constructor argument is false, while the first candidate's is true.
                            LinkedHashMap<String, String> noRangeHeaders = new LinkedHashMap<>(headers);
                            noRangeHeaders.remove("Range");
                            noRangeHeaders.put("Accept", "*/*");
                            noRangeHeaders.put("X-Watermark-Duck-No-Range", "true");
                            candidates.add(new MediaCandidate(rawLiveUrl, "live-video:weibo-no-range", noRangeHeaders, false));
                        } else if (PageJson.isVideoUrl(rawLiveUrl)) {
                            LinkedHashMap<String, String> noRangeHeaders = new LinkedHashMap<>(headers);
                            noRangeHeaders.remove("Range");
                            noRangeHeaders.put("Accept", "*/*");
                            noRangeHeaders.put("X-Watermark-Duck-No-Range", "true");
                            candidates.add(new MediaCandidate(rawLiveUrl, "live-video:wechat-mp-no-range", noRangeHeaders, false));
                        }
                        // The live video label inserts "Live", so the third item with prefix
                        // "Post" becomes "Post Live 3".
                        ExportResult result = MediaExporter.saveVideo(activity, candidates, labelPrefix + " Live " + (i + 1), null);
                        done++; if (result.success) success++; else failed++;
                        activity.evaluateScript(MainActivity.buildBatchScript(callbackId, false, done, total, success, failed, "正在保存 " + done + "/" + total));
                    }
                }
                // Example: 4 attempts with 1 failure end with the partial-failure text and "1/4".
                // No failures give the completion notice instead.
                String message = failed == 0 ? "保存完成。请尊重作者版权，仅用于个人学习与备份。" : "部分保存失败：" + failed + "/" + total;
                // This final report is the only one sent with finished set to true; done equals
                // total here.
                activity.evaluateScript(MainActivity.buildBatchScript(callbackId, true, done, total, success, failed, message));
    }
}
