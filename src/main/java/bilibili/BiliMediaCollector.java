/*
 * Builds downloadable media candidates from Bilibili-style play-info JSON. collectCandidates reads
 * durl segment arrays at three paths, addSegmentCandidates walks each segment's main and backup
 * URLs, and addCandidate turns each accepted URL into a MediaCandidate with a fixed browser header
 * set. collectCandidates then drops duplicate URLs and reassigns the primary flag. The other
 * static helpers check for a DASH video section and read trimmed strings; nothing is shared
 * between calls.
 */
package bilibili;

import app.media.PageJson;
import app.media.MediaCandidate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BiliMediaCollector {
    /**
     * Matches "BV" followed by ten or more letters or digits, ignoring case, so a lowercase "bv"
     * prefix matches too; group 1 is the whole id.
     */
    public static final Pattern BVID_PATTERN = Pattern.compile("(BV[0-9A-Za-z]{10,})", Pattern.CASE_INSENSITIVE);

    /**
     * Paths are read in the order data.durl, result.durl, durl, so candidates from earlier paths
     * come first and decide which one is primary; the result is empty when no path yields a URL.
     */
    public static ArrayList collectCandidates(Object data, String referer) {
        ArrayList values = new ArrayList();
        addSegmentCandidates(values, PageJson.getPath(data, "data.durl"), referer, "data.durl");
        addSegmentCandidates(values, PageJson.getPath(data, "result.durl"), referer, "result.durl");
        addSegmentCandidates(values, PageJson.getPath(data, "durl"), referer, "durl");

        // Deduplicate by URL; only the first kept candidate is primary
        ArrayList output = new ArrayList();
        HashSet seen = new HashSet();
        for (MediaCandidate candidate : (ArrayList<MediaCandidate>) values) {
            // The primary flag set in addCandidate is discarded here: if segment 0 has no usable
            // url but has a backup_url, that backup becomes the primary.
            if (candidate.url.isEmpty() || !seen.add(candidate.url)) {
                continue;
            }
            output.add(new MediaCandidate(candidate.url, candidate.sourceField, candidate.requestHeaders, output.isEmpty()));
        }
        return output;
    }

    /**
     * Anything but a JSONArray is ignored. Non-object entries are skipped without renumbering, so
     * labels such as "data.durl[2].url" keep the original index.
     */
    public static void addSegmentCandidates(ArrayList output, Object segments, String referer, String sourceField) {
        if (!(segments instanceof JSONArray)) {
            return;
        }
        JSONArray array = (JSONArray) segments;
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (!(value instanceof JSONObject)) {
                continue;
            }
            JSONObject item = (JSONObject) value;
            addCandidate(output, item.optString("url"), sourceField + "[" + i + "].url", true, referer);
            // Both spellings are read; a URL listed under both is removed later by the dedup in
            // collectCandidates.
            addCandidatesFromValue(output, item.opt("backup_url"), sourceField + "[" + i + "].backup_url", referer);
            addCandidatesFromValue(output, item.opt("backupUrl"), sourceField + "[" + i + "].backupUrl", referer);
        }
    }

    /**
     * Array elements are turned into text with String.valueOf and left to addCandidate's checks;
     * values that are neither arrays nor strings are ignored.
     */
    public static void addCandidatesFromValue(ArrayList output, Object value, String sourceField, String referer) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                addCandidate(output, String.valueOf(array.opt(i)), sourceField + "[" + i + "]", false, referer);
            }
            return;
        }
        if (value instanceof String) {
            addCandidate(output, (String) value, sourceField, false, referer);
        }
    }

    /**
     * A URL is dropped when PageJson.toHttps gives "" or PageJson.isVideoUrl rejects it. Each
     * candidate gets its own header map, with the referer as given and a Range that starts at byte
     * 0.
     */
    public static void addCandidate(ArrayList output, String value, String sourceField, boolean primary, String referer) {
        String url = PageJson.toHttps(value);
        if (url.isEmpty() || !PageJson.isVideoUrl(url)) {
            return;
        }
        LinkedHashMap headers = new LinkedHashMap();
        headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36");
        headers.put("Accept", "*/*");
        headers.put("Accept-Encoding", "identity");
        headers.put("Referer", referer);
        headers.put("Origin", "https://www.bilibili.com");
        headers.put("Range", "bytes=0-");
        output.add(new MediaCandidate(url, sourceField, headers, primary));
    }

    /**
     * Skips null and whitespace-only entries and returns the first remaining value trimmed, or ""
     * when there is none.
     */
    public static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Checks the same three roots as the durl lookup.
     */
    public static boolean hasDashVideo(Object root) {
        return hasContent(PageJson.getPath(root, "data.dash.video")) || hasContent(PageJson.getPath(root, "result.dash.video")) || hasContent(PageJson.getPath(root, "dash.video"));
    }

    /**
     * Empty arrays, empty objects, blank strings, numbers and null all count as having no content.
     */
    public static boolean hasContent(Object value) {
        if (value instanceof JSONArray) {
            return ((JSONArray) value).length() > 0;
        }
        if (value instanceof JSONObject) {
            return ((JSONObject) value).length() > 0;
        }
        return value instanceof String && !((String) value).trim().isEmpty();
    }

    /**
     * The key is passed to PageJson.getPath, so it may be a dotted path; a non-string value is
     * converted with String.valueOf, and a null object or missing value gives "".
     */
    public static String optTrimmedString(JSONObject object, String key) {
        if (object == null) {
            return "";
        }
        Object value = PageJson.getPath(object, key);
        return value == null ? "" : String.valueOf(value).trim();
    }
}
