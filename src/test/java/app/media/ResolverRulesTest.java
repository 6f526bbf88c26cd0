/*
 * Tests how share text becomes a media URL or a named failure. LinkUtils finds and normalizes
 * links, and ShareLinkResolver fetches pages from AppHarness fixtures and throws
 * FetchPageException with a code and detail when no video comes out. The per-site helpers score,
 * order and annotate candidate URLs. The failure helper calls AppHarness.serve before each
 * extract, so each expectation pairs a page shape with the code it maps to. Tests of the candidate
 * helpers parse inline JSON and make no requests.
 */
package app.media;

import bilibili.BiliMediaCollector;
import douyin.DouyinUrlUtils;
import xiaohongshu.XhsMediaCandidate;
import xiaohongshu.XhsMediaParser;

import com.shuiyinya.app.AppHarness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResolverRulesTest {
    /**
     * One resolver over a plain HttpFetcher is shared by all tests in the class.
     */
    private final ShareLinkResolver resolver = new ShareLinkResolver(new HttpFetcher());

    @Test
    public void linkPatternFindsBareHostsAndNormalizeUrlCleansThem() {
        // A bare host followed by a path is found without a scheme, and the match stops before the
        // full-width comma; a host with no path is not matched.
        Matcher matcher = LinkUtils.URL_PATTERN.matcher("看看 v.douyin.com/abc/，好玩");
        assertTrue(matcher.find());
        assertEquals("v.douyin.com/abc/", matcher.group());
        assertFalse(LinkUtils.URL_PATTERN.matcher("douyin.com 没有路径").find());
        // Normalizing trims spaces, drops trailing 。 and 】 and adds https. An http link is
        // upgraded for the bilibili host but left alone for example.com.
        assertEquals("https://b23.tv/abc", LinkUtils.normalizeUrl(" b23.tv/abc。】"));
        assertEquals("https://www.bilibili.com/video/x", LinkUtils.normalizeUrl("http://www.bilibili.com/video/x"));
        assertEquals("http://example.com/a", LinkUtils.normalizeUrl("http://example.com/a"));
    }

    @Test
    public void resolverNamesWhyALinkGivesNoVideo() throws Exception {
        assertEquals("UNSUPPORTED_PLATFORM platform:unsupported:快手:host=v.kuaishou.com:url=https://v.kuaishou.com/abc",
                failure("https://v.kuaishou.com/abc"));
        // No fixture exists for this path, so the page fetch fails with an IOException.
        assertEquals("FETCH_PAGE_ERROR fetch:抖音:IOException", failure("https://v.douyin.com/gone/"));
        AppHarness.fixture("www.douyin.com/video/7300000000000000001", "<html>没有数据</html>");
        // A page with no embedded data fails as missing media, and the detail carries the item id.
        assertEquals("PARSE_NO_MEDIA douyin:item-missing:7300000000000000001", failure("https://www.douyin.com/video/7300000000000000001"));
        AppHarness.fixture("www.douyin.com/note/7300000000000000002", "<script>window._ROUTER_DATA = {\"item\":{\"aweme_id\":"
                + "\"7300000000000000002\",\"images\":[{\"url_list\":[\"https://p3.douyinpic.com/a.jpeg\"]}],\"video\":{}}}</script>");
        // An item that has images but an empty video object counts as an unsupported image post,
        // not as missing media.
        assertEquals("UNSUPPORTED_MEDIA_TYPE_EXPERIMENTAL douyin:unsupported-images:7300000000000000002",
                failure("https://www.douyin.com/note/7300000000000000002"));
        // This page carries only a dash block and no durl list, which is the remote-dash-required
        // case.
        AppHarness.fixture("www.bilibili.com/video/BV1Dash4y7Ab", "<script>window.__INITIAL_STATE__={\"videoData\":{\"bvid\":"
                + "\"BV1Dash4y7Ab\",\"title\":\"t\"}};window.__playinfo__={\"data\":{\"dash\":{\"video\":[{\"id\":80}]}}}</script>");
        assertEquals("BILIBILI_REMOTE_DASH_REQUIRED bilibili:remote-dash-required:BV1Dash4y7Ab",
                failure("https://www.bilibili.com/video/BV1Dash4y7Ab"));
        AppHarness.fixture("www.xiaohongshu.com/explore/65a1b2c3d4e5f60718290000", "<html></html>");
        // An empty page has no note at all.
        assertEquals("XHS_CLEAN_VIDEO_SOURCE_UNAVAILABLE xiaohongshu:clean-source-unavailable:note-missing",
                failure("https://www.xiaohongshu.com/explore/65a1b2c3d4e5f60718290000"));
        AppHarness.fixture("www.xiaohongshu.com/explore/65a1b2c3d4e5f60718291111", "<script>window.__INITIAL_STATE__={\"note\":"
                + "{\"noteId\":\"65a1b2c3d4e5f60718291111\",\"title\":\"t\",\"video\":{\"url\":\"https://sns-video-hw.xhscdn.com/preview/wm.mp4\"}}}</script>");
        // The only video URL is on the preview path. The detail lists the candidates it found, and
        // only its prefix is checked.
        assertTrue(failure("https://www.xiaohongshu.com/explore/65a1b2c3d4e5f60718291111").startsWith(
                "XHS_CLEAN_VIDEO_SOURCE_UNAVAILABLE xiaohongshu:clean-source-unavailable:noteIdPresent=true:hasVideoObject=true:"
                        + "imageListCount=0:candidateCount=1:candidates=[{index=0,sourceField=video.url,hostClass=sns-video"));
    }

    @Test
    public void xiaohongshuScoresSourceStreamsStrongAndTheRestWeak() {
        ArrayList<XhsMediaCandidate> output = new ArrayList<>();
        JSONObject wide = new JSONObject();
        // JSONObject.put declares a checked JSONException, which this method does not declare, so
        // it is rethrown as an AssertionError.
        try {
            wide.put("width", 1920);
        } catch (Exception impossible) {
            throw new AssertionError(impossible);
        }
        // The relative stream path is rewritten onto the source CDN host. The webpic image URL is
        // rejected, which leaves three candidates.
        XhsMediaParser.addCandidate(output, "stream/110/258/a_258.mp4", "h264", wide, "video.media.stream.h264[0].masterUrl", "");
        XhsMediaParser.addCandidate(output, "https://sns-video-hw.xhscdn.com/other/b.mp4", "h264", wide, "video.url", "");
        XhsMediaParser.addCandidate(output, "https://sns-video-bd.xhscdn.com/stream/c_wm.mp4", "", new JSONObject(), "video.url", "");
        XhsMediaParser.addCandidate(output, "https://sns-webpic-qc.xhscdn.com/d.jpg", "", new JSONObject(), "video.url", "");
        assertEquals(3, output.size());
        assertEquals("https://sns-video-bd.xhscdn.com/stream/110/258/a_258.mp4", output.get(0).url);
        // The first candidate scores highest and is strong. The second scores 39 and stays weak,
        // and the third falls far below zero.
        assertEquals(120 + 60 + 30 + 9, output.get(0).score);
        assertTrue(output.get(0).strong);
        assertTrue(output.get(0).reasons.contains("normalized-to-source-cdn"));
        assertEquals(39, output.get(1).score);
        assertFalse(output.get(1).strong);
        assertEquals(120 + 60 - 300, output.get(2).score);
        assertFalse(output.get(2).strong);
    }

    @Test
    public void bilibiliAndDouyinCandidatesKeepTheirOrderAndPrimary() throws Exception {
        // durl appears both under data and at the top level. The repeated first URL yields a
        // single candidate and the .jpg backup is dropped, leaving two.
        Object play = PageJson.parseJson("{\"data\":{\"durl\":[{\"url\":\"https://upos-sz-mirrorcos.bilivideo.com/a.mp4\","
                + "\"backupUrl\":[\"https://upos-sz-mirrorcos.bilivideo.com/b.mp4\",\"https://i0.hdslb.com/c.jpg\"]}]},"
                + "\"durl\":[{\"url\":\"https://upos-sz-mirrorcos.bilivideo.com/a.mp4\"}]}");
        List<MediaCandidate> bili = BiliMediaCollector.collectCandidates(play, "https://www.bilibili.com/video/BV1");
        assertEquals(2, bili.size());
        // sourceField records the JSON path, and only the main URL is primary.
        assertEquals("data.durl[0].url true data.durl[0].backupUrl[0] false", bili.get(0).sourceField + " " + bili.get(0).primary
                + " " + bili.get(1).sourceField + " " + bili.get(1).primary);
        // The page URL is sent as Referer on each request.
        assertEquals("https://www.bilibili.com/video/BV1", bili.get(0).requestHeaders.get("Referer"));

        // The key matches regardless of case, but its original spelling is kept. A missing key is
        // appended before the fragment.
        assertEquals("https://a/p?RATIO=1080p&line=0", DouyinUrlUtils.replaceQueryParam("https://a/p?RATIO=540p&line=0", "ratio", "1080p"));
        assertEquals("https://a/p?x=1&line=2#f", DouyinUrlUtils.replaceQueryParam("https://a/p?x=1#f", "line", "2"));
        // Cover and music URLs are skipped, and the chosen play URL comes back as https.
        assertEquals("https://aweme.snssdk.com/aweme/v1/play/?video_id=1", DouyinUrlUtils.pickPlayUrl(new ArrayList<>(Arrays.asList(
                "https://p3.douyinpic.com/cover/a.mp4", "https://sf3.douyinvod.com/obj/music.mp3", "http://aweme.snssdk.com/aweme/v1/play/?video_id=1"))));
        ArrayList<MediaCandidate> douyin = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        DouyinUrlUtils.addCandidate(douyin, seen, "https://v/1", "douyin:selected", true, "https://www.douyin.com/");
        DouyinUrlUtils.addCandidate(douyin, seen, "https://v/1", "douyin:again", true, "https://www.douyin.com/");
        // Both candidates come from the first call; the repeated URL adds nothing. The first is
        // primary and asks for bytes=0-, while the copy is not primary, gets ":no-range" in its
        // source field and carries the marker header.
        assertEquals(2, douyin.size());
        assertEquals("bytes=0-", douyin.get(0).requestHeaders.get("Range"));
        assertEquals("douyin:selected:no-range false true", douyin.get(1).sourceField + " " + douyin.get(1).primary + " "
                + douyin.get(1).requestHeaders.get("X-Watermark-Duck-No-Range"));
    }

    @Test
    public void bilibiliAsksThePlayUrlApiWhenThePageHasNoStreams() throws Exception {
        // The page has a cid but no streams, so the resolver must ask the playurl API. The cid is
        // written in exponent form.
        AppHarness.fixture("www.bilibili.com/video/BV1Api4y7Abc", "<script>window.__INITIAL_STATE__={\"videoData\":{\"bvid\":"
                + "\"BV1Api4y7Abc\",\"cid\":1.23456789E8,\"title\":\"接口视频\"}}</script>");
        AppHarness.fixture("api.bilibili.com/x/player/playurl", "{\"data\":{\"durl\":[{\"url\":\"http://upos-sz-mirrorcos.bilivideo.com/api.mp4\"}]}}");
        ParseResult result = resolver.extract("https://www.bilibili.com/video/BV1Api4y7Abc");
        // The API's http URL comes back as https, and the title comes from the page.
        assertEquals("https://upos-sz-mirrorcos.bilivideo.com/api.mp4", result.url);
        assertEquals("接口视频", result.title);
    }

    /**
     * Returns the code and detail of the expected FetchPageException. A successful extract fails
     * the test, and any other exception propagates.
     */
    private String failure(String text) throws Exception {
        AppHarness.serve();
        try {
            resolver.extract(text);
        } catch (FetchPageException error) {
            return error.code + " " + error.detail;
        }
        throw new AssertionError("resolved " + text);
    }
}
