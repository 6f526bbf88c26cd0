/*
 * Checks the save jobs end to end. Each test starts the activity and calls a NativeBridge save or
 * preview method. It then compares the final status or batch-progress script, and the bytes
 * published to the shadow MediaStore, against the file served for the same path. Both video-save
 * tests parse first in the same activity: one relies on the candidates that parse cached, the
 * other passes its payload back whole.
 */
package com.shuiyinya.app;

import android.provider.MediaStore;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SaveJobsTest {
    /**
     * Share text whose parse supplies the video address and the title that the video tests depend
     * on.
     */
    private static final String SHARE = "复制打开抖音 https://v.douyin.com/iAbCdEf/";
    private static final String COVER = "https://p3.douyinpic.com/obj/cover.jpeg";
    private static final String VIDEO = "https://aweme.snssdk.com/aweme/v1/play/?video_id=v0200fg10000duck";

    @Test
    public void downloadVideoSavesTheCandidatesCachedByTheParse() throws Exception {
        MainActivity activity = AppHarness.start();
        // Only the parsed URL is passed on, so the save must use the candidates the parse cached;
        // the second argument becomes the file name.
        AppHarness.call(activity, "NativeBridge.parseContent", SHARE, "p1");
        String url = AppHarness.lastEvent("onParseResult").getString("url");
        AppHarness.call(activity, "NativeBridge.downloadVideo", url, "鸭子");
        assertEquals("window.onSaveStatus(\"保存完成\",true)", AppHarness.lastScript());
        // stubFile reads the same file the local host serves for the play path, so equal bytes
        // show the download was stored unchanged.
        assertArrayEquals(AppHarness.stubFile("aweme.snssdk.com/aweme/v1/play/index"),
                AppHarness.saved(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get("鸭子.mp4"));
    }

    @Test
    public void downloadVideoWithContextSavesTheParseResultAsItCame() throws Exception {
        MainActivity activity = AppHarness.start();
        AppHarness.call(activity, "NativeBridge.parseContent", SHARE, "p1");
        // $event hands back the parse payload as it came, so the file is named after its title
        // instead of an argument.
        AppHarness.call(activity, "NativeBridge.downloadVideoWithContext", "$event");
        assertEquals("window.onSaveStatus(\"保存完成\",true)", AppHarness.lastScript());
        assertArrayEquals(AppHarness.stubFile("aweme.snssdk.com/aweme/v1/play/index"),
                AppHarness.saved(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get("小鸭子学游泳.mp4"));
    }

    @Test
    public void downloadImagesSavesEachImage() throws Exception {
        MainActivity activity = AppHarness.start();
        // A bare string entry sits beside the image object; the expected name shows the prefix, a
        // space, and numbering starting at 1.
        AppHarness.call(activity, "NativeBridge.downloadImages", "[{\"url\":\"" + COVER + "\"},\"skipped\"]", "封面", "b1");
        assertEquals("window.onBatchProgress(\"b1\",true,1,1,1,0,\"保存完成。请尊重作者版权，仅用于个人学习与备份。\")", AppHarness.lastScript());
        assertArrayEquals(AppHarness.stubFile("p3.douyinpic.com/obj/cover.jpeg"),
                AppHarness.saved(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get("封面 1.jpeg"));
    }

    @Test
    public void downloadLiveSavesTheImageAndItsVideo() throws Exception {
        MainActivity activity = AppHarness.start();
        // One item carrying both an image and a livePhotoUrl saves two files, so the batch reports
        // 2, and the video gets a Live infix in its name.
        AppHarness.call(activity, "NativeBridge.downloadLive",
                "[{\"url\":\"" + COVER + "\",\"livePhotoUrl\":\"" + VIDEO + "\"}]", "实况", "live", "b2");
        assertEquals("window.onBatchProgress(\"b2\",true,2,2,2,0,\"保存完成。请尊重作者版权，仅用于个人学习与备份。\")", AppHarness.lastScript());
        assertTrue(AppHarness.saved(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).containsKey("实况 1.jpeg"));
        assertArrayEquals(AppHarness.stubFile("aweme.snssdk.com/aweme/v1/play/index"),
                AppHarness.saved(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get("实况 Live 1.mp4"));
    }

    @Test
    public void fetchPreviewImageAnswersAJpegAndACachedCopy() throws Exception {
        MainActivity activity = AppHarness.start();
        // The answer arrives as an onPreviewImage event; its dataUrl must be base64 JPEG, and its
        // localUrl a file URI to a non-empty copy.
        AppHarness.call(activity, "NativeBridge.fetchPreviewImage", COVER, "{}", "v1");
        JSONObject answer = AppHarness.lastEvent("onPreviewImage");
        assertTrue(answer.toString(), answer.getBoolean("ok"));
        assertTrue(answer.getString("dataUrl").startsWith("data:image/jpeg;base64,"));
        assertTrue(new File(URI.create(answer.getString("localUrl"))).length() > 0);
    }

    @Test
    public void saveSupportRewardCodeSavesTheBundledImage() throws Exception {
        MainActivity activity = AppHarness.start();
        // The reward image comes from the packaged assets, not the network, and is published under
        // a fixed display name.
        AppHarness.call(activity, "NativeBridge.saveSupportRewardCode", "alipay", "r1");
        assertEquals("window.onBatchProgress(\"r1\",true,1,1,1,0,\"赞赏码已保存，可以打开微信或支付宝扫一扫\")", AppHarness.lastScript());
        Map<String, byte[]> images = AppHarness.saved(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        assertArrayEquals(MainActivity.readBytes(activity.getAssets().open("assets/app/alipay-business-reward-code.jpg")),
                images.get("水印鸭支付宝赞赏码.jpg"));
        // An unknown kind still ends the batch with its own counts and a type-invalid message.
        AppHarness.call(activity, "NativeBridge.saveSupportRewardCode", "paypal", "r2");
        assertEquals("window.onBatchProgress(\"r2\",true,0,1,0,1,\"赞赏码类型无效\")", AppHarness.lastScript());
    }
}
