/*
 * Describes a resolved video and provides static helpers that turn bridge JSON into MediaCandidate
 * lists and filtered header maps. The constructor trims every string, with null becoming empty,
 * and gives a blank title a default. It stores headers and candidates as unmodifiable copies, so
 * later changes to the caller's collections don't show through. parseCandidates calls parseHeaders
 * for each item and falls back to the caller's base headers.
 */
package app.bridge;

import app.media.MediaCandidate;

import com.shuiyinya.app.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideoInfo {
        public final String sourceUrl;
        public final String title;
        public final String author;
        public final String fallbackUrl;
        public final String primaryUrl;
        public final String coverUrl;
        public final String description;
        public final Map headers;
        public final List candidates;

        public VideoInfo(
                String sourceUrl,
                String title,
                String author,
                String fallbackUrl,
                String primaryUrl,
                String coverUrl,
                String description,
                LinkedHashMap headers,
                ArrayList candidates
        ) {
            this.sourceUrl = trimOrEmpty(sourceUrl);
            // A null or blank title is replaced by the fixed default title.
            this.title = trimOrEmpty(title).isEmpty() ? "水印鸭视频" : trimOrEmpty(title);
            this.author = trimOrEmpty(author);
            this.fallbackUrl = trimOrEmpty(fallbackUrl);
            this.primaryUrl = trimOrEmpty(primaryUrl);
            this.coverUrl = trimOrEmpty(coverUrl);
            this.description = trimOrEmpty(description);
            // The map is copied before it is wrapped, so the stored view does not change with the
            // caller's map; null gives an empty map.
            this.headers = headers == null
                    ? Collections.emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap(headers));
            this.candidates = candidates == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList(candidates));
        }

        public static ArrayList parseCandidates(JSONArray array, LinkedHashMap baseHeaders) {
            ArrayList result = new ArrayList();
            if (array == null) return result;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                // The URL is the first non-blank of url, primaryUrl and backupUrl after trimming;
                // items with none of these are skipped, as are entries that are not objects.
                String url = trimOrEmpty(item.optString("url", ""));
                if (url.isEmpty()) url = trimOrEmpty(item.optString("primaryUrl", ""));
                if (url.isEmpty()) url = trimOrEmpty(item.optString("backupUrl", ""));
                if (url.isEmpty()) continue;
                LinkedHashMap headers = parseHeaders(item.optJSONObject("requestHeaders"));
                // Base headers are used only when the item supplies no usable headers, and the two
                // are never merged; baseHeaders must be non-null when this line runs.
                if (headers.isEmpty()) headers.putAll(baseHeaders);
                // An explicit primary flag wins. Otherwise an item is primary only if it is the
                // first kept candidate and has empty backupUrl text; for example, a first item
                // {url:a} is primary and a second item {url:b} is not.
                boolean primary = item.optBoolean("primary", result.isEmpty() && item.optString("backupUrl", "").isEmpty());
                result.add(new MediaCandidate(url, item.optString("sourceField", "bridge-candidate"), headers, primary));
            }
            return result;
        }

        public static String trimOrEmpty(String value) {
            return value == null ? "" : value.trim();
        }

        public static LinkedHashMap parseHeaders(JSONObject object) {
            LinkedHashMap headers = new LinkedHashMap();
            if (object == null) return headers;
            JSONArray names = object.names();
            if (names == null) return headers;
            for (int i = 0; i < names.length(); i++) {
                String name = names.optString(i, "");
                String value = object.optString(name, "");
                // Entries with a blank name or value are dropped, and headers flagged by
                // MainActivity.isSensitiveHeader are never copied; kept values keep their original
                // spacing.
                if (trimOrEmpty(name).isEmpty() || trimOrEmpty(value).isEmpty()) continue;
                if (MainActivity.isSensitiveHeader(name)) continue;
                headers.put(name, value);
            }
            return headers;
        }

        public String playUrl() {
            // This falls back to fallbackUrl when primaryUrl is empty; both are trimmed, so the
            // result may be an empty string.
            return primaryUrl.length() > 0 ? primaryUrl : fallbackUrl;
        }

}
