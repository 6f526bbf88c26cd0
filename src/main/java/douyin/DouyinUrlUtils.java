/*
 * Helpers for Douyin media links. ID_PATTERN pulls a numeric item id from a path, a query or
 * embedded JSON. addCandidate registers each new URL twice, with and without a Range header, using
 * buildHeaders. pickPlayUrl chooses a playable URL from a list, and replaceQueryParam rewrites or
 * appends a query parameter. The seen set that callers pass to addCandidate is what keeps
 * duplicates out across calls.
 */
package douyin;

import app.media.HttpFetcher;
import app.media.PageJson;
import app.media.MediaCandidate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public final class DouyinUrlUtils {
    /**
     * Each alternative has its own group, so a match fills exactly one of groups 1 to 3 and
     * callers must check all three; ids need at least 8 digits, so "/share/video/1234567890" fills
     * group 1.
     */
    public static final Pattern ID_PATTERN = Pattern.compile(
            "/(?:video|note|slides|share/video|share/note|share/slides)/(\\d{8,})"
                    + "|[?&](?:aweme_id|item_id|modal_id)=(\\d{8,})"
                    + "|\"aweme_id\"\\s*:\\s*\"?(\\d{8,})",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Group 1 keeps the "?video_id=" or "&video_id=" prefix so it can be written back, and group 2
     * holds the value up to the next & or #.
     */
    public static final Pattern VIDEO_ID_PATTERN = Pattern.compile(
            "([?&]video_id=)([^&#]+)",
            Pattern.CASE_INSENSITIVE
    );

    public static void addCandidate(
            ArrayList candidates,
            HashSet seen,
            String url,
            String sourceField,
            boolean primary,
            String referer
    ) {
        // The seen check comes before both adds, so a repeated URL adds neither variant.
        if (url == null || url.isEmpty() || !seen.add(url)) {
            return;
        }

        // Each URL is offered with and without a Range header
        candidates.add(new MediaCandidate(url, sourceField, buildHeaders(referer, true), primary));
        // The no-range variant is never primary and carries the ":no-range" suffix, so both
        // entries for one URL stay apart.
        candidates.add(new MediaCandidate(url, sourceField + ":no-range", buildHeaders(referer, false), false));
    }

    /**
     * Starts from HttpFetcher's defaults for the referer and replaces the User-Agent with an
     * iPhone Safari string; without range it also removes any default Range and adds the marker
     * header.
     */
    public static LinkedHashMap buildHeaders(String referer, boolean withRange) {
        LinkedHashMap headers = HttpFetcher.buildDefaultHeaders(referer);
        headers.put(
                "User-Agent",
                "Mozilla/5.0 (iPhone; CPU iPhone OS 15_0 like Mac OS X) "
                        + "AppleWebKit/605.1.15 (KHTML, like Gecko) "
                        + "Version/15.0 Mobile/15E148 Safari/604.1"
        );
        if (withRange) {
            headers.put("Range", "bytes=0-");
        } else {
            headers.remove("Range");
            headers.put("X-Watermark-Duck-No-Range", "true");
        }
        return headers;
    }

    public static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Returns the first URL, in list order, that isVideoUrl accepts and that contains none of the
     * four words in any case, converted with toHttps; returns "" when none qualifies.
     */
    public static String pickPlayUrl(ArrayList values) {
        for (String url : (ArrayList<String>) values) {
            String lower = url.toLowerCase(Locale.ROOT);
            if (PageJson.isVideoUrl(url)
                    && !lower.contains("cover")
                    && !lower.contains("avatar")
                    && !lower.contains("music")
                    && !lower.contains("audio")) {
                return PageJson.toHttps(url);
            }
        }
        return "";
    }

    public static String replaceQueryParam(String url, String key, String value) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        // Quoting makes the key match literally; the match ignores case, and replaceAll rewrites
        // every occurrence of the parameter.
        String escaped = Pattern.quote(key);
        String regex = "([?&]" + escaped + "=)[^&#]*";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        if (pattern.matcher(url).find()) {
            return pattern.matcher(url).replaceAll("$1" + value);
        }

        // Append the parameter before any fragment
        String separator = url.contains("?") ? "&" : "?";
        int hashIndex = url.indexOf('#');
        if (hashIndex >= 0) {
            return url.substring(0, hashIndex) + separator + key + "=" + value + url.substring(hashIndex);
        }
        return url + separator + key + "=" + value;
    }
}
