/*
 * Finds and tidies share links for a fixed set of short-video and social hosts. URL_PATTERN picks
 * link-like substrings out of free text, isSupportedUrl tests a string against the host names, and
 * normalizeUrl trims a link and uses isSupportedUrl to decide whether to add or upgrade the scheme
 * to https. All members are static and keep no state.
 */
package app.media;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class LinkUtils {
    public static final Pattern URL_PATTERN = Pattern.compile(
            "https?://[^\\s，。；、)）\\]】》」』}]+|"
                    + "(?:https?://)?(?:(?:www\\.|m\\.|v\\.)?douyin\\.com|(?:www\\.|m\\.|v\\.)?iesdouyin\\.com|amemv\\.com|(?:www\\.)?xiaohongshu\\.com|xhslink\\.com|"
                    + "(?:(?:www|m)\\.)?bilibili\\.com|b23\\.tv|bili22\\.cn|bili23\\.cn|bili2233\\.cn|(?:(?:www|m|v)\\.)?kuaishou\\.com|"
                    + "v\\.m\\.chenzhongtech\\.com|(?:[\\w-]+\\.)?gifshow\\.com|share\\.xiaochuankeji\\.cn|(?:www\\.)?izuiyou\\.com|"
                    + "h5\\.pipix\\.com|(?:www\\.)?pipix\\.com|(?:www\\.)?pipixia\\.com|"
                    + "(?:h5\\.)?video\\.weibo\\.com|(?:www\\.)?weibo\\.com|(?:m\\.)?weibo\\.cn|t\\.cn|(?:www\\.|mobile\\.)?(?:x|twitter)\\.com|"
                    + "s\\.xiaomi\\.cn|(?:[\\w-]+\\.)?xiaomi\\.cn|(?:[\\w-]+\\.)?miui\\.com|(?:www\\.|m\\.|v\\.)?ixigua\\.com|"
                    + "pd\\.qq\\.com|mp\\.weixin\\.qq\\.com|search\\.weixin\\.qq\\.com"
                    + ")/[^\\s，。；、)）\\]】》」』}]+",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Matching is plain substring containment on the lowercased whole string, so a listed name
     * anywhere counts, including in a path or query; value must not be null.
     */
    public static boolean isSupportedUrl(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.contains("douyin.com")
                || lower.contains("iesdouyin.com")
                || lower.contains("amemv.com")
                || lower.contains("xiaohongshu.com")
                || lower.contains("xhslink.com")
                || lower.contains("bilibili.com")
                || lower.contains("b23.tv")
                || lower.contains("bili22.cn")
                || lower.contains("bili23.cn")
                || lower.contains("bili2233.cn")
                || lower.contains("kuaishou.com")
                || lower.contains("chenzhongtech.com")
                || lower.contains("gifshow.com")
                || lower.contains("xiaochuankeji.cn")
                || lower.contains("izuiyou.com")
                || lower.contains("pipix.com")
                || lower.contains("pipixia.com")
                || lower.contains("weibo.com")
                || lower.contains("weibo.cn")
                || lower.contains("t.cn")
                || lower.contains("x.com")
                || lower.contains("twitter.com")
                || lower.contains("xiaomi.cn")
                || lower.contains("miui.com")
                || lower.contains("ixigua.com")
                || lower.contains("pd.qq.com")
                || lower.contains("mp.weixin.qq.com")
                || lower.contains("search.weixin.qq.com");
    }

    public static String normalizeUrl(String url) {
        // Strip trailing brackets and punctuation, then force https for supported hosts
        String trimmed = url == null ? "" : url.trim()
                .replaceAll("[\"'<>\\]】》」』}]+$", "")
                .replaceAll("[，。；、,.!?]+$", "");
        // The scheme test here ignores case; a schemeless string whose host is not listed is
        // returned without a scheme.
        if (!trimmed.isEmpty() && !trimmed.toLowerCase(Locale.ROOT).startsWith("http://") && !trimmed.toLowerCase(Locale.ROOT).startsWith("https://")) {
            if (isSupportedUrl(trimmed)) {
                trimmed = "https://" + trimmed;
            }
        }
        if (trimmed.startsWith("http://") && isSupportedUrl(trimmed)) {
            trimmed = "https://" + trimmed.substring(7);
        }
        return trimmed;
    }
}
