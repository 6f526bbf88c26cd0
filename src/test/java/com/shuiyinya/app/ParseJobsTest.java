package com.shuiyinya.app;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParseJobsTest {
    static final String XHS_ID = "65a1b2c3d4e5f60718293a4b";
    static final String XHS_PAGE = "<script>window.__INITIAL_STATE__={\"note\":{\"currentNoteId\":\"" + XHS_ID + "\","
            + "\"noteDetailMap\":{\"" + XHS_ID + "\":{\"note\":{\"noteId\":\"" + XHS_ID + "\",\"title\":\"鸭子散步\","
            + "\"user\":{\"nickname\":\"小鸭\"},\"video\":{\"media\":{\"stream\":{\"h264\":[{\"masterUrl\":"
            + "\"http:\\u002F\\u002Fsns-video-bd.xhscdn.com\\u002Fstream\\u002F110\\u002F258\\u002Fduck_258.mp4\",\"width\":1080}]}}}}}}},"
            + "\"user\":undefined}</script>";
    static final String BILI_PAGE = "<meta property=\"og:title\" content=\"鸭子合唱_哔哩哔哩_bilibili\">"
            + "<script>window.__INITIAL_STATE__={\"videoData\":{\"bvid\":\"BV1Duck4y7Ab\",\"cid\":123456789,\"title\":\"鸭子合唱\","
            + "\"owner\":{\"name\":\"鸭鸭\"}}};</script><script>window.__playinfo__={\"data\":{\"durl\":[{\"url\":"
            + "\"https://upos-sz-mirrorcos.bilivideo.com/upgcxcode/duck-1-16.mp4?e=1\",\"backup_url\":"
            + "[\"https://upos-sz-mirrorcos.bilivideo.com/backup/duck-1-16.mp4\"]}]}}</script>";

    @Test
    public void parseContentResolvesADouyinShareText() throws Exception {
        JSONObject result = parse("7.43 复制打开抖音，看看【鸭鸭日记的作品】小鸭子学游泳 https://v.douyin.com/iAbCdEf/ ");
        assertEquals("抖音", result.getString("platform"));
        assertEquals("小鸭子学游泳", result.getString("title"));
        assertEquals("鸭鸭日记", result.getString("author"));
        assertEquals("https://www.iesdouyin.com/share/video/7301234567890123456/", result.getString("sourceUrl"));
        assertEquals("https://aweme.snssdk.com/aweme/v1/play/?video_id=v0200fg10000duck&ratio=1080p&line=0", result.getString("url"));
        assertEquals("douyin:video:7301234567890123456", result.getString("diagnostic"));
    }

    @Test
    public void parseContentResolvesAXiaohongshuNote() throws Exception {
        AppHarness.fixture("www.xiaohongshu.com/explore/" + XHS_ID, XHS_PAGE);
        JSONObject result = parse("鸭子散步 https://www.xiaohongshu.com/explore/" + XHS_ID);
        assertEquals("小红书", result.getString("platform"));
        assertEquals("鸭子散步", result.getString("title"));
        assertEquals("小鸭", result.getString("author"));
        assertEquals("https://sns-video-bd.xhscdn.com/stream/110/258/duck_258.mp4", result.getString("url"));
        assertTrue(result.getJSONArray("mediaCandidates").getJSONObject(0).getBoolean("primary"));
    }

    @Test
    public void parseContentResolvesABilibiliVideo() throws Exception {
        AppHarness.fixture("www.bilibili.com/video/BV1Duck4y7Ab", BILI_PAGE);
        JSONObject result = parse("【鸭子合唱】 https://www.bilibili.com/video/BV1Duck4y7Ab");
        assertEquals("B站", result.getString("platform"));
        assertEquals("鸭子合唱", result.getString("title"));
        assertEquals("https://upos-sz-mirrorcos.bilivideo.com/upgcxcode/duck-1-16.mp4?e=1", result.getString("url"));
        assertEquals("bilibili:video:BV1Duck4y7Ab:candidateCount=2", result.getString("diagnostic"));
        assertEquals("https://www.bilibili.com/video/BV1Duck4y7Ab",
                result.getJSONObject("requestHeaders").getString("Referer"));
    }

    @Test
    public void parseVideoOfATextWithoutALinkAnswersInvalidShareLink() throws Exception {
        MainActivity activity = AppHarness.start();
        AppHarness.call(activity, "NativeBridge.parseVideo", "  没有链接的文字 ", "p9");
        JSONObject result = AppHarness.lastEvent("onParseResult");
        assertEquals("INVALID_SHARE_LINK", result.getString("code"));
        assertEquals("platform:missing-url:rawLength=7", result.getString("diagnostic"));
    }

    @Test
    public void fetchPageAnswersTheFinalUrlAndTextOffTheMainThreadOnly() throws Exception {
        MainActivity activity = AppHarness.start();
        JSONObject page = new JSONObject((String) AppHarness.call(activity, "NativeBridge.fetchPage", "https://v.douyin.com/iAbCdEf/", ""));
        assertEquals("https://www.iesdouyin.com/share/video/7301234567890123456/", page.getString("url"));
        assertTrue(page.getString("text").contains("window._ROUTER_DATA"));
        JSONObject missing = new JSONObject((String) AppHarness.call(activity, "NativeBridge.fetchPage", "https://v.douyin.com/gone/", ""));
        assertEquals("bridge:fetch:IOException", missing.getString("diagnostic"));
        String onMain = new app.bridge.NativeBridge(activity).fetchPage("https://v.douyin.com/iAbCdEf/", "");
        assertTrue(onMain.contains("NETWORK_ON_MAIN_THREAD"));
    }

    @Test
    public void fetchResourceAnswersSynchronouslyAndAsAnEvent() throws Exception {
        MainActivity activity = AppHarness.start();
        JSONObject direct = new JSONObject((String) AppHarness.call(activity, "NativeBridge.fetchResource", "https://config.example/version.json"));
        assertTrue(direct.getString("text").contains("\"appId\": \"watermark-duck\""));
        AppHarness.call(activity, "NativeBridge.fetchResourceAsync", "https://config.example/none.json", "s1");
        assertEquals("s1", AppHarness.lastEvent().getString(1));
        assertEquals("FETCH_RESOURCE_ERROR", AppHarness.lastEvent("onServiceResource").getString("code"));
    }

    private static JSONObject parse(String text) throws Exception {
        MainActivity activity = AppHarness.start();
        AppHarness.call(activity, "NativeBridge.parseContent", text, "p1");
        assertEquals("p1", AppHarness.lastEvent().getString(1));
        JSONObject result = AppHarness.lastEvent("onParseResult");
        assertTrue(result.toString(), result.getBoolean("ok"));
        return result;
    }
}
