package xiaohongshu;

import app.media.HttpFetcher;
import app.media.PageJson;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XhsMediaParser {
    public static final Pattern NOTE_ID_PATTERN = Pattern.compile(
            "/(?:explore|discovery/item)/([0-9a-f]{24})(?:[/?#]|$)",
            Pattern.CASE_INSENSITIVE
    );

    public static final Pattern ORIGIN_KEY_PATTERN = Pattern.compile(
            "[\"'](?:originVideoKey|origin_video_key|sourceVideoKey|source_video_key|originKey|origin_key)[\"']\\s*:\\s*"
                    + "[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE
    );

    public static final Pattern MASTER_URL_PATTERN = Pattern.compile(
            "[\"'](?:masterUrl|master_url|backupUrls?|backup_urls?|url|urlList|url_list|playUrl|play_url|downloadUrl|download_url)[\"']\\s*:\\s*"
                    + "[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE
    );

    public static final Pattern STREAM_URL_PATTERN = Pattern.compile(
            "(https?:\\\\?/\\\\?/[^\"'\\s<>]+(?:xhscdn|sns-video|\\.mp4)[^\"'\\s<>]*)",
            Pattern.CASE_INSENSITIVE
    );

    public static void addCandidate(ArrayList output, String rawUrl, String codec, JSONObject object, String sourceField, String noteUrl) {
        String cleaned = PageJson.cleanText(rawUrl);
        String url;
        if (!cleaned.isEmpty()) {
            String unescaped = cleaned.replace("\\u002F", "/").replace("\\/", "/").replace("&amp;", "&").trim();
            if (unescaped.startsWith("http://") || unescaped.startsWith("https://")) {
                url = PageJson.toHttps(unescaped);
                try {
                    URI uri = URI.create(url);
                    String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
                    String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath().replaceFirst("^/+", "");
                    // Rendered CDN hosts are rewritten to the source CDN for known source paths
                    if (host.endsWith("xhscdn.com") && rawPath.matches("(?i)^(?:stream|spectrum|pre_post|notes_pre_post)/.+")) {
                        url = "https://sns-video-bd.xhscdn.com/" + rawPath.replaceAll("[?#].*$", "");
                    }
                } catch (IllegalArgumentException e) {
                }
            } else {
                // Bare keys and relative paths are resolved against the source CDN
                String key = unescaped.replaceFirst("^/+", "").replaceAll("[?#].*$", "");
                if (key.matches("(?i)^(?:stream|spectrum|pre_post|notes_pre_post)/.+")
                        || key.matches("^(?:1040|1000)[0-9a-zA-Z_-]{12,}.*") || key.endsWith(".mp4")) {
                    url = "https://sns-video-bd.xhscdn.com/" + key;
                } else {
                    url = "";
                }
            }
        } else {
            url = "";
        }
        if (!PageJson.isVideoUrl(url)) {
            return;
        }

        int width = object.optInt("width", 0);
        int bitrate = object.optInt("bitrate", object.optInt("avgBitrate", 0));
        String original = PageJson.cleanText(rawUrl).replace("\\/", "/").replace("\\u002F", "/");
        boolean normalized = !original.isEmpty() && !original.equals(url) && url.startsWith("https://sns-video-bd.xhscdn.com/");
        ArrayList reasons = new ArrayList();
        String lowerSourceField = sourceField == null ? "" : sourceField.toLowerCase(Locale.ROOT);
        String urlLower = url == null ? "" : url.toLowerCase(Locale.ROOT);
        int score = 0;
        String hostKind = "invalid";
        try {
            String host = URI.create(url).getHost();
            String hostName = host == null ? "" : host.toLowerCase(Locale.ROOT);
            hostKind = "sns-video-bd.xhscdn.com".equals(hostName) ? "source-cdn" : (hostName.contains("sns-video") ? "sns-video" : (hostName.endsWith("xhscdn.com") ? "xhscdn-rendered" : (hostName.isEmpty() ? "none" : "other")));
        } catch (IllegalArgumentException e) {
        }
        String pathKind = "invalid";
        try {
            String path = URI.create(url).getPath();
            String lowerPath = path == null ? "" : path.replaceFirst("^/+", "").toLowerCase(Locale.ROOT);
            pathKind = lowerPath.startsWith("spectrum/") ? "spectrum" : (lowerPath.startsWith("pre_post/") ? "pre_post" : (lowerPath.startsWith("notes_pre_post/") ? "notes_pre_post" : (lowerPath.startsWith("stream/") ? "stream" : (lowerPath.matches("^(?:1040|1000)[0-9a-z_-]{12,}.*") ? "source-id" : (lowerPath.endsWith(".mp4") ? "mp4" : "other")))));
        } catch (IllegalArgumentException e2) {
        }
        // Score the candidate: source fields, hosts and paths raise it, previews and watermarks lower it
        if (lowerSourceField.matches(".*(?:originvideokey|origin_video_key|sourcevideokey|source_video_key|originkey|origin_key|sourcekey|source_key|originvideoid|origin_video_id).*")) {
            score += 200;
            reasons.add("source-key-field");
        }
        if ("source-cdn".equals(hostKind)) {
            score += 120;
            reasons.add("source-cdn");
        }
        if (Arrays.asList("spectrum", "pre_post", "notes_pre_post").contains(pathKind)) {
            score += 100;
            reasons.add("source-path");
        } else if ("stream".equals(pathKind)) {
            score += 60;
            reasons.add("stream-path");
        }
        if ("h264".equals(codec)) {
            score += 30;
            reasons.add("codec-h264");
        }
        if (width > 0) {
            score += Math.min(width / 200, 12);
            reasons.add("width-present");
        }
        if (bitrate > 0) {
            score += Math.min(bitrate / 400000, 8);
            reasons.add("bitrate-present");
        }
        if (normalized) {
            reasons.add("normalized-to-source-cdn");
        }
        if (lowerSourceField.matches(".*(?:preview|urlpre|cover|poster).*")) {
            score -= 200;
            reasons.add("preview-field");
        }
        if (urlLower.matches(".*(?:watermark|playwm|owner_watermark|[^a-z]wm[^a-z]).*")) {
            score -= 300;
            reasons.add("watermark-token");
        }
        if (urlLower.contains("/259/") || urlLower.contains("_259.mp4")) {
            score -= 200;
            reasons.add("profile-259");
        }
        if ("xhscdn-rendered".equals(hostKind) && "other".equals(pathKind)) {
            score -= 120;
            reasons.add("rendered-host");
        }
        if (lowerSourceField.contains("og:video") || lowerSourceField.contains("meta")) {
            score -= 80;
            reasons.add("meta-fallback");
        }
        if (reasons.isEmpty()) {
            reasons.add("no-positive-signal");
        }
        LinkedHashMap headers = HttpFetcher.buildDefaultHeaders(noteUrl);
        headers.put("Referer", "https://www.xiaohongshu.com/");
        headers.put("Range", "bytes=0-");
        output.add(new XhsMediaCandidate(url, sourceField, headers, hostKind, pathKind, score, reasons, normalized));
    }

    public static void collectFromValue(ArrayList output, Object value, String codec, JSONObject mediaObject, String sourceField, String noteUrl) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                collectFromValue(output, array.opt(i), codec, mediaObject, sourceField + "[" + i + "]", noteUrl);
            }
        } else if (value instanceof JSONObject) {
            collectFromObject(output, value, codec, sourceField, noteUrl);
        } else if (value instanceof String) {
            addCandidate(output, (String) value, codec, mediaObject, sourceField, noteUrl);
        }
    }

    public static void collectFromMatcher(ArrayList output, Matcher matcher, String sourceField, String noteUrl) {
        int index = 0;
        while (matcher.find() && index < 24) {
            JSONObject mediaObject = new JSONObject();
            addCandidate(output, matcher.group(1), "", mediaObject, sourceField + "[" + index + "]", noteUrl);
            index++;
        }
    }

    public static void collectFromObject(ArrayList output, Object value, String codec, String sourceField, String noteUrl) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                collectFromObject(output, array.opt(i), codec, sourceField + "[" + i + "]", noteUrl);
            }
            return;
        }
        if (!(value instanceof JSONObject)) {
            return;
        }

        JSONObject object = (JSONObject) value;
        String[] directKeys = {"originVideoKey", "origin_video_key", "sourceVideoKey", "source_video_key", "originKey", "origin_key", "sourceKey", "source_key", "originVideoId", "origin_video_id"};
        for (String key : directKeys) {
            addCandidate(output, object.optString(key), codec, object, sourceField + "." + key, noteUrl);
        }

        String[] streamKeys = {"masterUrl", "master_url", "masterUrls", "master_urls", "url", "urlList", "url_list", "playUrl", "play_url", "downloadUrl", "download_url", "backupUrls", "backup_urls"};
        for (String key : streamKeys) {
            collectFromValue(output, object.opt(key), codec, object, sourceField + "." + key, noteUrl);
        }
    }

    public static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    public static boolean hasMediaFields(JSONObject item) {
        boolean hasMedia = item.has("video") || item.has("imageList") || item.has("images");
        boolean hasTitle = item.has("title") || item.has("desc") || item.has("noteId") || item.has("id");
        return hasMedia && hasTitle;
    }

    public static String extractNoteId(String url) {
        String source = url == null ? "" : url;
        Matcher matcher = NOTE_ID_PATTERN.matcher(source);
        return matcher.find() ? matcher.group(1) : "";
    }

    public static String getTrimmedString(Object root, String path) {
        Object value = PageJson.getPath(root, path);
        return value instanceof String ? ((String) value).trim() : "";
    }
}
