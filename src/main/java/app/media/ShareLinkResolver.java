/*
 * Turns shared text into a ParseResult that describes one downloadable video. extract takes the
 * first URL in the text and picks a platform by substring tests on the lower-cased URL. It then
 * hands off to one of three per-platform routines; any other platform gets a FetchPageException
 * carrying a code, a user-facing message and a diagnostic string. Each routine fetches the page
 * through the shared HttpFetcher with its own headers, reads embedded JSON state out of the markup
 * with PageJson, finds the item record and builds an ordered candidate list whose first entry
 * becomes the selected URL. Title, author, avatar and cover come from the first non-blank of
 * several paths, falling back to meta tags or a fixed default title. When no usable media is found
 * the routine throws rather than returning a partial result.
 */
package app.media;

import bilibili.BiliMediaCollector;
import bilibili.BiliPayloadCheck;
import app.bridge.ProgressReporter;
import app.bridge.UpdateConfigLoader;
import douyin.DouyinItemFilter;
import douyin.DouyinUrlUtils;
import xiaohongshu.XhsMediaCandidate;
import xiaohongshu.XhsMediaParser;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShareLinkResolver {
    /**
     * Every page and API request in the three extract routines goes through this one fetcher, so
     * its behaviour (redirects, timeouts) decides what the source and store values of each result
     * hold.
     */
    public final HttpFetcher fetcher;
    public final DouyinUrlUtils douyin = new DouyinUrlUtils();
    public final XhsMediaParser xiaohongshu = new XhsMediaParser();
    public final BiliMediaCollector bilibili = new BiliMediaCollector();

    public ShareLinkResolver(HttpFetcher fetcher) {
        this.fetcher = fetcher;
    }

    public final ParseResult extract(String text) throws FetchPageException {
        String safeText = text == null ? "" : text;
        Matcher matcher = LinkUtils.URL_PATTERN.matcher(safeText);
        // If the first match normalizes to an empty string, this counts the same as finding no URL
        // at all.
        String url = matcher.find() ? LinkUtils.normalizeUrl(matcher.group()) : "";
        if (url.isEmpty()) {
            throw new FetchPageException(
                    "INVALID_SHARE_LINK",
                    "没有识别到有效分享链接",
                    "platform:missing-url:rawLength=" + (text == null ? 0 : text.trim().length())
            );
        }
        // Platform detection works on a lower-cased copy, but the original-case URL is the one
        // passed on, so paths and query values keep their case.
        String lower = url.toLowerCase(Locale.ROOT);
        String platform = detectPlatform(lower);
        if ("抖音".equals(platform)) {
            return extractDouyin(url);
        }
        if ("小红书".equals(platform)) {
            return extractXiaohongshu(url);
        }
        if ("B站".equals(platform)) {
            return extractBilibili(url);
        }
        // Recognised but unhandled platforms such as the Kuaishou or Weibo labels end up here,
        // together with the unknown-platform label.
        throw new FetchPageException(
                "UNSUPPORTED_PLATFORM",
                "该平台需要浏览器适配器或远程解析服务处理",
                "platform:unsupported:" + platform + ":host=" + tryHost(url) + ":url=" + url
        );
    }

    /**
     * Each test is a plain substring check on the whole URL, query string included, and the first
     * matching branch wins. Order therefore matters: a URL whose query mentions a Douyin domain is
     * labelled Douyin even if its host belongs to another listed service.
     */
    private static String detectPlatform(String url) {
        if (url.contains("douyin.com") || url.contains("iesdouyin.com") || url.contains("amemv.com")) return "抖音";
        if (url.contains("xiaohongshu.com") || url.contains("xhslink.com")) return "小红书";
        if (url.contains("bilibili.com") || url.contains("b23.tv")
                || url.contains("bili22.cn") || url.contains("bili23.cn") || url.contains("bili2233.cn")) return "B站";
        if (url.contains("kuaishou.com") || url.contains("gifshow.com") || url.contains("chenzhongtech.com")) return "快手";
        if (url.contains("xiaochuankeji.cn") || url.contains("izuiyou.com")) return "最右";
        if (url.contains("pipix.com") || url.contains("pipixia.com")) return "皮皮虾";
        if (url.contains("weibo.com") || url.contains("weibo.cn") || url.contains("t.cn")) return "微博";
        if (url.contains("x.com") || url.contains("twitter.com")) return "X";
        if (url.contains("xiaomi.cn") || url.contains("miui.com")) return "小米社区";
        if (url.contains("mp.weixin.qq.com")) return "公众号";
        if (url.contains("search.weixin.qq.com")) return "微信搜索";
        if (url.contains("ixigua.com")) return "西瓜视频";
        if (url.contains("pd.qq.com")) return "QQ频道";
        return "未知平台";
    }

    /**
     * Used only to build diagnostic text. It returns the lower-cased host, or an empty string when
     * URI.create rejects the URL or the URI has no host (for example a relative string).
     */
    private static String tryHost(String url) {
        try {
            String host = URI.create(url.trim()).getHost();
            if (host != null) {
                return host.toLowerCase(Locale.ROOT);
            }
        } catch (IllegalArgumentException error) {
            // An unparseable URL reports an empty host
        }
        return "";
    }

    /**
     * Returns the first non-null argument, or null when every argument is null or none is given.
     * All arguments are evaluated before the call, so each alternative extraction runs even when
     * an earlier one succeeds.
     */
    private static Object firstNonNull(Object... values) {
        for (Object value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Flow: fetch the share page, find an item id, search the embedded state blobs for the item,
     * reject image posts, find a play URL through three fallbacks, then build ratio and line
     * variants as candidates.
     */
    private ParseResult extractDouyin(String shareUrl) throws FetchPageException {
        UpdateConfigLoader result;
        try {
            LinkedHashMap<String, String> requestHeaders = new LinkedHashMap<>();
            // A mobile Safari user agent is sent, so the page requested is the mobile share page
            // rather than the desktop one.
            requestHeaders.put("User-Agent",
                    "Mozilla/5.0 (iPhone; CPU iPhone OS 15_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/15.0 Mobile/15E148 Safari/604.1");
            requestHeaders.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            requestHeaders.put("Referer", "https://www.douyin.com/");
            result = fetcher.fetch(shareUrl, "https://www.douyin.com/", requestHeaders);
        } catch (Exception error) {
            throw FetchPageException.fetchError("抖音", error);
        }
        // The fetch result's source is cast to a String and used as the page URL when it is
        // non-empty; store is cast to a String and treated as the page markup.
        String fallbackUrl = (String) result.source;
        String html = (String) result.store;
        String itemId = "";
        // Joining share URL, fetched URL and markup with newlines lets one pattern search cover
        // all three in that order, so an id in the share URL wins over one found deeper in the
        // markup.
        Matcher idMatcher = DouyinUrlUtils.ID_PATTERN.matcher(shareUrl + "\n" + fallbackUrl + "\n" + html);
        // The id is the first group that took part in a match
        search:
        while (idMatcher.find()) {
            // ID_PATTERN may have several alternative groups. The first group that actually took
            // part in the match is taken, and the labelled break ends both loops at once. For
            // example, if group 1 is null and group 2 matched "7301", itemId becomes "7301".
            for (int group = 1; group <= idMatcher.groupCount(); group++) {
                if (idMatcher.group(group) != null) {
                    itemId = idMatcher.group(group);
                    break search;
                }
            }
        }
        // The blobs are tried in this order, and a missing one yields null and is skipped; all six
        // are extracted up front even if the first one already contains the item.
        Object[] states = {
                PageJson.extractEmbeddedJson(html, "window._ROUTER_DATA"),
                PageJson.extractEmbeddedJson(html, "_ROUTER_DATA"),
                PageJson.extractEmbeddedJson(html, "window.__INITIAL_STATE__"),
                PageJson.extractEmbeddedJson(html, "window.RENDER_DATA"),
                PageJson.extractScriptJson(html, "RENDER_DATA"),
                PageJson.extractScriptJson(html, "__NEXT_DATA__")
        };
        JSONObject item = null;
        for (Object state : states) {
            if (state != null) {
                // The filter receives the id found above, which may be empty when no id matched
                // anywhere.
                item = PageJson.findJsonObject(state, new DouyinItemFilter(itemId, 0));
            }
            if (item != null) {
                break;
            }
        }
        if (item == null) {
            throw new FetchPageException(
                    "PARSE_NO_MEDIA",
                    "抖音分享页没有返回可保存的视频数据",
                    "douyin:item-missing:" + (itemId == null || itemId.isEmpty() ? "unknown" : itemId)
            );
        }

        JSONArray images = item.optJSONArray("images");
        // An item with a non-empty images array is refused even if it also carries a video object.
        if (images != null && images.length() > 0) {
            throw new FetchPageException(
                    "UNSUPPORTED_MEDIA_TYPE_EXPERIMENTAL",
                    "抖音图集或 Live 需要浏览器适配器处理",
                    "douyin:unsupported-images:" + (itemId == null || itemId.isEmpty() ? "unknown" : itemId)
            );
        }

        JSONObject video = item.optJSONObject("video");
        String videoUrl = "";
        if (video != null) {
            // Paths are tried in order and the first one that yields any URL wins. Segments such
            // as "0" in "bit_rate.0.play_addr.url_list" are handed to getPath as an index step
            // into the bit_rate array.
            String[] paths = {
                    "play_addr.url_list",
                    "playAddr.urlList",
                    "play_addr_h264.url_list",
                    "download_addr.url_list",
                    "downloadAddr.urlList",
                    "bit_rate.0.play_addr.url_list",
                    "bitRate.0.playAddr.urlList"
            };
            for (String path : paths) {
                videoUrl = PageJson.findFirstUrl(PageJson.getPath(video, path));
                if (!videoUrl.isEmpty()) {
                    videoUrl = PageJson.toHttps(videoUrl);
                    break;
                }
            }
            // Second fallback: every URL anywhere under the video object is collected through the
            // ProgressReporter wrapper into urls, and pickPlayUrl chooses among them; it may
            // return an empty string.
            if (videoUrl.isEmpty()) {
                ArrayList<String> urls = new ArrayList<>();
                PageJson.collectUrls(video, "", new ProgressReporter(urls));
                videoUrl = DouyinUrlUtils.pickPlayUrl(urls);
            }
        }
        if (videoUrl.isEmpty()) {
            ArrayList<String> urls = new ArrayList<>();
            // Last fallback scans the raw markup. The pattern accepts an optional backslash before
            // each slash, so JSON-escaped forms like https:\/\/host/path are matched as well as
            // plain ones, and each match goes through toHttps.
            Matcher rawMatcher = Pattern.compile("https?:\\\\?/\\\\?/[^\"'\\s<>]+", Pattern.CASE_INSENSITIVE).matcher(html);
            while (rawMatcher.find()) {
                urls.add(PageJson.toHttps(rawMatcher.group()));
            }
            videoUrl = DouyinUrlUtils.pickPlayUrl(urls);
        }
        if (videoUrl.isEmpty()) {
            throw new FetchPageException(
                    "PARSE_NO_MEDIA",
                    "抖音作品已识别，但没有找到普通视频地址",
                    "douyin:video-url-missing:" + (itemId == null || itemId.isEmpty() ? "unknown" : itemId)
            );
        }

        // The description comes before the title, and "抖音视频" is the default when both are blank.
        String title = DouyinUrlUtils.firstNonBlank(
                item.optString("desc"),
                item.optString("title"),
                "抖音视频"
        );
        Object author = PageJson.getPath(item, "author.nickname");
        // Only string values count; a nickname of any other JSON type is treated as blank, and
        // unique_id is used after it.
        String authorName = author instanceof String ? ((String) author).trim() : "";
        Object uniqueId = PageJson.getPath(item, "author.unique_id");
        authorName = DouyinUrlUtils.firstNonBlank(authorName, uniqueId instanceof String ? ((String) uniqueId).trim() : "");
        String cover = "";
        String[] coverPaths = {"cover", "origin_cover", "dynamic_cover"};
        if (video != null) {
            for (String path : coverPaths) {
                cover = PageJson.findFirstUrl(PageJson.getPath(video, path));
                if (!cover.isEmpty()) {
                    break;
                }
            }
        }
        String avatar = "";
        String[] avatarPaths = {"author.avatar_larger", "author.avatar_medium", "author.avatar_thumb"};
        for (String path : avatarPaths) {
            avatar = PageJson.findFirstUrl(PageJson.getPath(item, path));
            if (!avatar.isEmpty()) {
                break;
            }
        }
        // The fetched URL is preferred as the source; the share URL is used only when the fetch
        // reported no URL.
        String sourceUrl = fallbackUrl.isEmpty() ? shareUrl : fallbackUrl;

        // Every "/playwm/" path segment is rewritten to "/play/" before candidates are built, so
        // variants and the selected URL share the rewritten path.
        String playVideoUrl = videoUrl.replace("/playwm/", "/play/");
        ArrayList<MediaCandidate> candidates = new ArrayList<>();
        HashSet<String> seenUrls = new HashSet<>();

        // Ratio and line variants of the play URL are offered before the URL itself
        if (DouyinUrlUtils.VIDEO_ID_PATTERN.matcher(playVideoUrl != null ? playVideoUrl : "").find()) {
            String[] ratios = {"1080p", "720p", "540p"};
            String[] lines = {"0", "1", "2"};
            for (String ratio : ratios) {
                for (String line : lines) {
                    String variantUrl = DouyinUrlUtils.replaceQueryParam(
                            DouyinUrlUtils.replaceQueryParam(playVideoUrl, "ratio", ratio), "line", line);
                    DouyinUrlUtils.addCandidate(candidates, seenUrls, variantUrl, "douyin:" + ratio + ":line" + line, candidates.isEmpty(), sourceUrl);
                }
            }
        }

        // The plain URL is added last. It carries the first-entry flag only when no variant was
        // added, and seenUrls skips it if a variant already equals it.
        DouyinUrlUtils.addCandidate(candidates, seenUrls, playVideoUrl, "douyin:selected", candidates.isEmpty(), sourceUrl);

        // When addCandidate added nothing, the rewritten play URL is still returned as the
        // selected URL, with an empty candidate list.
        String selectedUrl = candidates.isEmpty() ? playVideoUrl : candidates.get(0).url;

        return new ParseResult(
                "抖音",
                sourceUrl,
                title,
                authorName,
                avatar,
                cover,
                selectedUrl,
                "douyin:video:" + (itemId == null || itemId.isEmpty() ? "unknown" : itemId),
                DouyinUrlUtils.buildHeaders(sourceUrl, true),
                candidates
        );
    }

    /**
     * Flow: fetch the note page, take the first embedded state blob found, locate the note record
     * through the detail map or a search, collect video stream candidates, then choose the
     * highest-scoring strong candidate. Every failure path uses a distinct error code.
     */
    private ParseResult extractXiaohongshu(String shareUrl) throws FetchPageException {
        UpdateConfigLoader result;
        try {
            LinkedHashMap<String, String> requestHeaders = new LinkedHashMap<>();
            requestHeaders.put("Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8");
            requestHeaders.put("Referer", "https://www.xiaohongshu.com/");
            requestHeaders.put("Upgrade-Insecure-Requests", "1");
            result = fetcher.fetch(shareUrl, "https://www.xiaohongshu.com/", requestHeaders);
        } catch (Exception error) {
            throw FetchPageException.fetchError("小红书", error);
        }
        String html = (String) result.store;
        // The three sources are tried in order; only the first non-null blob is searched
        // afterwards.
        Object state = firstNonNull(
                PageJson.extractEmbeddedJson(html, "window.__INITIAL_STATE__"),
                PageJson.extractEmbeddedJson(html, "window.INIT_STATE"),
                PageJson.extractScriptJson(html, "__INITIAL_STATE__")
        );

        JSONObject note = null;
        String finalUrl = (String) result.source;
        // The note id is taken from the fetched URL first, then the share URL, joined into one
        // string for extractNoteId.
        String noteId = XhsMediaParser.extractNoteId(finalUrl + "\n" + shareUrl);
        if (state != null) {
            String currentNoteId = XhsMediaParser.firstNonBlank(
                    XhsMediaParser.getTrimmedString(state, "note.currentNoteId"),
                    XhsMediaParser.getTrimmedString(state, "currentNoteId")
            );
            Object detailMapValue = firstNonNull(
                    PageJson.getPath(state, "note.noteDetailMap"),
                    PageJson.getPath(state, "noteDetailMap")
            );
            // The id recorded in the state is tried before the id parsed from the URL. A blank id
            // or a missing or non-object detail map skips the lookup for that id.
            String[] noteIds = new String[] {currentNoteId, noteId};
            for (String id : noteIds) {
                JSONObject detailMap = detailMapValue instanceof JSONObject ? (JSONObject) detailMapValue : null;
                JSONObject detail = id == null || id.isEmpty() || detailMap == null ? null : detailMap.optJSONObject(id);
                if (detail != null) {
                    // A detail entry may nest the note under "note" or "noteData", or be the note
                    // itself; these are checked in that order.
                    JSONObject directNote = detail.optJSONObject("note");
                    if (directNote == null) {
                        JSONObject noteData = detail.optJSONObject("noteData");
                        directNote = noteData != null ? noteData : detail;
                    }
                    note = directNote;
                    break;
                }
            }
            // If no detail entry matched, the state is searched for an object matching the known
            // id, and then for any object accepted by BiliPayloadCheck(1) when that also fails or
            // no id is known.
            if (note == null) {
                String stateNoteId = XhsMediaParser.firstNonBlank(currentNoteId, noteId);
                if (!stateNoteId.isEmpty()) {
                    note = PageJson.findJsonObject(state, new DouyinItemFilter(stateNoteId, 1));
                }
                if (note == null) {
                    note = PageJson.findJsonObject(state, new BiliPayloadCheck(1));
                }
            }
        }
        // Meta tags are read before the null check so they are ready for the title and cover
        // fallbacks later.
        String metaImage = PageJson.extractMetaContent(html, "og:image");
        String metaTitle = PageJson.extractMetaContent(html, "og:title");
        // A missing note uses the same error code as the overlay-only case below, distinguished
        // only by the diagnostic text.
        if (note == null) {
            throw new FetchPageException(
                    "XHS_CLEAN_VIDEO_SOURCE_UNAVAILABLE",
                    "小红书页面未提供可确认的无水印视频源",
                    "xiaohongshu:clean-source-unavailable:note-missing"
            );
        }

        JSONArray imageList = null;
        // imageList is preferred over images, and a value of any other type counts as absent.
        Object[] imageValues = new Object[] {note.opt("imageList"), note.opt("images")};
        for (Object value : imageValues) {
            if (value instanceof JSONArray) {
                imageList = (JSONArray) value;
                break;
            }
        }

        String sourceUrl = finalUrl.isEmpty() ? shareUrl : finalUrl;
        ArrayList<XhsMediaCandidate> candidateRecords = new ArrayList<>();
        // Collection order sets the order of candidates: named codec streams h264, h265, av1, then
        // the whole stream object, then the video object, then the raw-markup patterns.
        // Deduplication below keeps the first record for a URL, so that record's source field is
        // the one reported.
        XhsMediaParser.collectFromObject(
                candidateRecords,
                PageJson.getPath(note, "video.media.stream.h264"),
                "h264",
                "video.media.stream.h264",
                sourceUrl
        );
        XhsMediaParser.collectFromObject(
                candidateRecords,
                PageJson.getPath(note, "video.media.stream.h265"),
                "h265",
                "video.media.stream.h265",
                sourceUrl
        );
        XhsMediaParser.collectFromObject(
                candidateRecords,
                PageJson.getPath(note, "video.media.stream.av1"),
                "av1",
                "video.media.stream.av1",
                sourceUrl
        );
        XhsMediaParser.collectFromObject(
                candidateRecords,
                PageJson.getPath(note, "video.media.stream"),
                "",
                "video.media.stream",
                sourceUrl
        );
        XhsMediaParser.collectFromObject(candidateRecords, note.optJSONObject("video"), "", "video", sourceUrl);
        // Raw-markup patterns are scanned only when the note has a video key, so image notes do
        // not pick up stray stream URLs from the page.
        if (note.has("video")) {
            XhsMediaParser.collectFromMatcher(candidateRecords, XhsMediaParser.ORIGIN_KEY_PATTERN.matcher(html), "rawHtml.originKey", sourceUrl);
            XhsMediaParser.collectFromMatcher(candidateRecords, XhsMediaParser.MASTER_URL_PATTERN.matcher(html), "rawHtml.videoField", sourceUrl);
            XhsMediaParser.collectFromMatcher(candidateRecords, XhsMediaParser.STREAM_URL_PATTERN.matcher(html), "rawHtml.directUrl", sourceUrl);
        }
        ArrayList<XhsMediaCandidate> candidates = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        // Records with empty URLs are dropped, and the HashSet keeps only the first record for
        // each URL while preserving order.
        for (XhsMediaCandidate candidate : candidateRecords) {
            if (!candidate.url.isEmpty() && seen.add(candidate.url)) {
                candidates.add(candidate);
            }
        }
        XhsMediaCandidate best = null;
        int bestScore = Integer.MIN_VALUE;
        // Only strong candidates can be chosen. The strict greater-than keeps the earliest
        // candidate on a tie, and the best == null test lets the first strong candidate win
        // whatever its score, even Integer.MIN_VALUE.
        for (XhsMediaCandidate candidate : candidates) {
            if (candidate.strong && (best == null || candidate.score > bestScore)) {
                best = candidate;
                bestScore = candidate.score;
            }
        }
        // This check runs before the image check, so an image note that still yielded weak URLs
        // reports the overlay error rather than the unsupported-images error.
        if (best == null && !candidates.isEmpty()) {
            StringBuilder diagnostic = new StringBuilder("xiaohongshu:clean-source-unavailable:noteIdPresent=")
                    .append(!XhsMediaParser.firstNonBlank(note.optString("noteId"), XhsMediaParser.extractNoteId(sourceUrl)).isEmpty())
                    .append(":hasVideoObject=")
                    .append(note.has("video"))
                    .append(":imageListCount=")
                    .append(imageList != null ? imageList.length() : 0)
                    .append(":candidateCount=")
                    .append(candidates.size())
                    .append(":candidates=[");
            // At most 8 candidates are described. With 11 candidates, indices 0 to 7 are listed
            // and ",more=3" is appended.
            int limit = Math.min(candidates.size(), 8);
            for (int index = 0; index < limit; index++) {
                XhsMediaCandidate candidate = candidates.get(index);
                if (index > 0) {
                    diagnostic.append(",");
                }
                diagnostic.append("{index=").append(index)
                        .append(",sourceField=").append(safeDiagnosticToken(candidate.sourceField))
                        .append(",hostClass=").append(candidate.hostKind)
                        .append(",pathClass=").append(candidate.pathKind)
                        .append(",normalizedToSourceCdn=").append(candidate.normalized)
                        .append(",score=").append(candidate.score)
                        .append(",flags=").append(candidate.reasons)
                        .append("}");
            }
            if (candidates.size() > limit) {
                diagnostic.append(",more=").append(candidates.size() - limit);
            }
            diagnostic.append("]");
            throw new FetchPageException(
                    "XHS_CLEAN_VIDEO_SOURCE_UNAVAILABLE",
                    "小红书页面只返回疑似带平台叠加层的视频源",
                    diagnostic.toString()
            );
        }
        if (best == null && imageList != null && imageList.length() > 0) {
            throw new FetchPageException(
                    "UNSUPPORTED_MEDIA_TYPE_EXPERIMENTAL",
                    "小红书图集或 Live 需要浏览器适配器处理",
                    "xiaohongshu:unsupported-images:" + XhsMediaParser.extractNoteId(sourceUrl.isEmpty() ? shareUrl : sourceUrl)
            );
        }
        // Reached only when no candidates were collected at all and the note has no non-empty
        // image list.
        if (best == null) {
            throw new FetchPageException(
                    "PARSE_NO_MEDIA",
                    "小红书笔记已识别，但没有找到普通视频地址",
                    "xiaohongshu:video-url-missing:" + XhsMediaParser.extractNoteId(sourceUrl.isEmpty() ? shareUrl : sourceUrl)
            );
        }

        // Unlike the Douyin branch, the title comes before the description here, then the og:title
        // meta, then a fixed default.
        String title = XhsMediaParser.firstNonBlank(
                note.optString("title"),
                note.optString("desc"),
                metaTitle,
                "小红书视频"
        );
        // There is no fixed default, so the author may end up empty.
        String authorName = XhsMediaParser.firstNonBlank(
                XhsMediaParser.getTrimmedString(note, "user.nickname"),
                XhsMediaParser.getTrimmedString(note, "user.nickName"),
                XhsMediaParser.getTrimmedString(note, "author.nickname")
        );
        String avatar = XhsMediaParser.firstNonBlank(
                PageJson.findFirstUrl(PageJson.getPath(note, "user.avatar")),
                PageJson.findFirstUrl(PageJson.getPath(note, "author.avatar"))
        );
        String cover = XhsMediaParser.firstNonBlank(
                PageJson.findFirstUrl(PageJson.getPath(note, "video.cover")),
                PageJson.findFirstUrl(PageJson.getPath(note, "cover")),
                metaImage
        );
        // The chosen source is listed first and flagged true. The other strong candidates follow
        // flagged false in collection order; weak ones are left out.
        ArrayList<MediaCandidate> internalCandidates = new ArrayList<>();
        internalCandidates.add(new MediaCandidate(
                best.url,
                best.sourceField,
                best.headers,
                true
        ));
        for (XhsMediaCandidate candidate : candidates) {
            if (!candidate.url.equals(best.url) && candidate.strong) {
                internalCandidates.add(new MediaCandidate(
                        candidate.url,
                        candidate.sourceField,
                        candidate.headers,
                        false
                ));
            }
        }
        return new ParseResult(
                "小红书",
                sourceUrl.isEmpty() ? shareUrl : sourceUrl,
                title,
                authorName,
                avatar,
                cover,
                best.url,
                "xiaohongshu:video:" + XhsMediaParser.extractNoteId(sourceUrl.isEmpty() ? shareUrl : sourceUrl)
                        + ":selectedField=" + best.sourceField + ":candidateCount=" + candidates.size() + ":cleanSource=true",
                best.headers,
                internalCandidates
        );
    }

    /**
     * Replaces every character outside letters, digits, underscore, dot, brackets and hyphen with
     * an underscore, then cuts the result to 120 characters. For example, "video/a b" becomes
     * "video_a_b"; null becomes an empty string.
     */
    private static String safeDiagnosticToken(String value) {
        String token = value == null ? "" : value;
        token = token.replaceAll("[^A-Za-z0-9_.\\[\\]-]", "_");
        return token.length() <= 120 ? token : token.substring(0, 120);
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the empty-string branch is not
     * expected to run.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            return "";
        }
    }

    /**
     * Flow: fetch the video page, read the id and the video data from the initial state, build a
     * canonical page URL, collect candidates from the embedded play info, and call the playurl API
     * only when the page gave none.
     */
    private ParseResult extractBilibili(String shareUrl) throws FetchPageException {
        UpdateConfigLoader result;
        try {
            LinkedHashMap<String, String> requestHeaders = new LinkedHashMap<>();
            requestHeaders.put("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36");
            requestHeaders.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,application/json,*/*");
            requestHeaders.put("Referer", "https://www.bilibili.com/");
            result = fetcher.fetch(shareUrl, "https://www.bilibili.com/", requestHeaders);
        } catch (Exception error) {
            throw FetchPageException.fetchError("B站", error);
        }
        String finalUrl = (String) result.source;
        String html = (String) result.store;
        // The first id found across share URL, fetched URL and markup, in that order, is used;
        // group 1 holds the id itself.
        Matcher bvidMatcher = BiliMediaCollector.BVID_PATTERN.matcher(shareUrl + "\n" + finalUrl + "\n" + html);
        String bvid = bvidMatcher.find() ? bvidMatcher.group(1) : "";
        Object initialState = PageJson.extractEmbeddedJson(html, "window.__INITIAL_STATE__");
        Object videoDataValue = PageJson.getPath(initialState, "videoData");
        JSONObject videoData;
        if (videoDataValue instanceof JSONObject) {
            videoData = (JSONObject) videoDataValue;
        } else {
            // When the state has no videoData object, any object accepted by BiliPayloadCheck(0)
            // is used instead; this may also be null, and the later lookups then yield blanks.
            videoData = PageJson.findJsonObject(initialState, new BiliPayloadCheck(0));
        }

        String videoCid = BiliMediaCollector.optTrimmedString(videoData, "cid");
        // A numeric cid that optTrimmedString does not yield as text is turned into a string here;
        // for example, 123456 becomes "123456".
        Object cidValue = videoData == null ? null : PageJson.getPath(videoData, "cid");
        String pageCid = BiliMediaCollector.firstNonBlank(
                videoCid,
                cidValue instanceof Number ? String.valueOf(((Number) cidValue).longValue()) : ""
        );
        String title = BiliMediaCollector.firstNonBlank(
                BiliMediaCollector.optTrimmedString(videoData, "title"),
                PageJson.extractMetaContent(html, "og:title"),
                "B站视频"
        ).replace("_哔哩哔哩_bilibili", "");
        String cover = BiliMediaCollector.firstNonBlank(
                BiliMediaCollector.optTrimmedString(videoData, "pic"),
                PageJson.extractMetaContent(html, "og:image")
        );
        String author = BiliMediaCollector.firstNonBlank(
                BiliMediaCollector.optTrimmedString(videoData, "owner.name"),
                PageJson.extractMetaContent(html, "author")
        );
        String avatar = BiliMediaCollector.optTrimmedString(videoData, "owner.face");
        String sourceUrl = finalUrl.isEmpty() ? shareUrl : finalUrl;
        // With an id, the page URL is rebuilt as the canonical video URL; otherwise the trimmed
        // source URL is used, or the site root when that is blank. This URL is the referer for the
        // candidates and for the API request.
        String pageUrl = bvid == null || bvid.trim().isEmpty()
                ? (sourceUrl.trim().isEmpty() ? "https://www.bilibili.com/" : sourceUrl.trim())
                : "https://www.bilibili.com/video/" + bvid.trim();

        Object playInfo = PageJson.extractEmbeddedJson(html, "window.__playinfo__");
        boolean hasDash = BiliMediaCollector.hasDashVideo(playInfo);
        ArrayList<MediaCandidate> candidates = BiliMediaCollector.collectCandidates(playInfo, pageUrl);
        // The API is called only when the page yielded no candidates and both the id and the cid
        // are known; otherwise the empty list falls through to the errors below.
        if (candidates.isEmpty() && !bvid.isEmpty() && !pageCid.isEmpty()) {
            String apiUrl = "https://api.bilibili.com/x/player/playurl"
                    + "?bvid=" + encode(bvid)
                    + "&cid=" + encode(pageCid)
                    + "&qn=80&fnval=1&fnver=0&fourk=0&platform=pc&high_quality=1&try_look=1";
            try {
                LinkedHashMap<String, String> headers = new LinkedHashMap<>();
                headers.put("User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36");
                headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,application/json,*/*");
                headers.put("Referer", pageUrl);
                UpdateConfigLoader mediaResult = fetcher.fetch(apiUrl, pageUrl, headers);
                Object apiJson = PageJson.parseJson((String) mediaResult.store);
                // hasDash stays true if either the page or the API response reported DASH video,
                // so the error chosen below reflects both sources.
                hasDash = hasDash || BiliMediaCollector.hasDashVideo(apiJson);
                candidates = BiliMediaCollector.collectCandidates(apiJson, pageUrl);
            } catch (Exception error) {
                throw new FetchPageException(
                        "FETCH_PAGE_ERROR",
                        "B站播放地址请求失败",
                        "bilibili:playurl:" + error.getClass().getSimpleName()
                );
            }
        }

        if (candidates.isEmpty()) {
            // An empty list together with DASH-only media gets its own code, so callers can tell
            // "needs audio and video merged" apart from "no media".
            if (hasDash) {
                throw new FetchPageException(
                        "BILIBILI_REMOTE_DASH_REQUIRED",
                        "B站页面只返回需要音视频合成的 DASH 媒体，当前阶段暂不保存",
                        "bilibili:remote-dash-required:" + (bvid.isEmpty() ? "unknown" : bvid)
                );
            }
            throw new FetchPageException(
                    "PARSE_NO_MEDIA",
                    "B站页面没有返回可直接保存的普通视频地址",
                    "bilibili:media-missing:" + (bvid.isEmpty() ? "unknown" : bvid)
            );
        }

        // The first candidate supplies both the selected URL and the request headers, so the order
        // that collectCandidates returns decides what is downloaded.
        return new ParseResult(
                "B站",
                sourceUrl,
                title,
                author,
                avatar,
                cover,
                candidates.get(0).url,
                "bilibili:video:" + (bvid.isEmpty() ? "unknown" : bvid) + ":candidateCount=" + candidates.size(),
                candidates.get(0).requestHeaders,
                candidates
        );
    }
}
