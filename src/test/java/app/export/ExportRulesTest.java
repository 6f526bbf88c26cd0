/*
 * Exercises MediaExporter against stub hosts served by AppHarness. It covers video saving across
 * several candidate URLs (including failures, empty bodies and redirects), file name cleaning and
 * uniqueness, and the image extensions chosen by a NativeBridge download. It also covers the
 * diagnostics returned by preview fetches. Fixtures are keyed by host and path; in these tests a
 * path ending in .redirect holds the URL the request is sent on to. Saved files are read back from
 * the activity's MediaStore collections by display name.
 */
package app.export;

import android.provider.MediaStore;

import app.media.MediaCandidate;

import com.shuiyinya.app.AppHarness;
import com.shuiyinya.app.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ExportRulesTest {
    /**
     * Target of the "moved" redirect. It ends in a slash, and its bytes are compared with the stub
     * file "index" under that path.
     */
    private static final String VIDEO = "https://aweme.snssdk.com/aweme/v1/play/";

    @Test
    public void downloadTriesTheNextCandidateAndFollowsRedirects() throws Exception {
        MainActivity activity = AppHarness.start();
        // The candidates fail in turn (404, then an empty body), and the third one redirects to
        // VIDEO, so only that one is saved as a.mp4.
        AppHarness.fixture("aweme.snssdk.com/moved.redirect", VIDEO);
        AppHarness.fixture("aweme.snssdk.com/empty", "");
        ExportResult saved = save(activity, "a", "https://aweme.snssdk.com/missing", "https://aweme.snssdk.com/empty",
                "https://aweme.snssdk.com/moved");
        assertEquals(2080, saved.bytes);
        assertArrayEquals(AppHarness.stubFile("aweme.snssdk.com/aweme/v1/play/index"),
                AppHarness.saved(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get("a.mp4"));
        assertEquals("下载文件为空", save(activity, "b", "https://aweme.snssdk.com/empty").message);
        // When a network error comes before a 404, the 404 is what gets reported.
        assertEquals("保存失败：HTTP 404", save(activity, "c", "https://unreachable.invalid/v.mp4", "https://aweme.snssdk.com/missing").message);
        assertEquals("网络保存失败", save(activity, "d", "https://unreachable.invalid/v.mp4").message);
        // A non-http scheme is refused as an invalid video address.
        assertEquals("视频地址无效", save(activity, "e", "ftp://aweme.snssdk.com/v.mp4").message);
        // None of the failed saves leaves a file behind.
        assertEquals(Arrays.asList("a.mp4"), Arrays.asList(AppHarness.saved(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).keySet().toArray()));
    }

    @Test
    public void fileNamesAreCleanedAndKeptUnique() throws Exception {
        // Each reserved character becomes a space, and runs of spaces collapse to one, giving "a b
        // c d".
        assertEquals("a b c d", MediaExporter.sanitizeFileName("a/b:c*?\"<>|  d"));
        assertEquals("a b", MediaExporter.sanitizeFileName("a／b"));
        // Blank input falls back to the default name, and long input is cut to 80 characters.
        assertEquals("水印鸭视频", MediaExporter.sanitizeFileName(" \t "));
        assertEquals(80, MediaExporter.sanitizeFileName("鸭".repeat(100)).length());
        File folder = Files.createTempDirectory("unique").toFile();
        new File(folder, "a.jpg").createNewFile();
        // An existing a.jpg pushes the new name to a (1).jpg.
        assertEquals("a (1).jpg", MediaExporter.uniqueFile(folder, "a.jpg").getName());
        // The extension check ignores case and any query string.
        assertEquals("video/mp4", MediaExporter.mimeTypeOf("clip.MP4?x=1"));
        assertEquals("image/heic", MediaExporter.mimeTypeOf("p.heic"));
    }

    @Test
    public void imageExtensionComesFromThePathTheFormatDirectiveOrTheHost() throws Exception {
        MainActivity activity = AppHarness.start();
        for (String path : new String[] {"sns-webpic-qc.xhscdn.com/a/b.PNG", "sns-webpic-qc.xhscdn.com/a/c", "www.xiaohongshu.com/img/d",
                "sns-webpic-qc.xhscdn.com/a/e.bin"}) {
            // Each fixture's body is just its own path; only the file name chosen from the URL
            // matters here.
            AppHarness.fixture(path, path);
        }
        AppHarness.call(activity, "NativeBridge.downloadImages", "[{\"url\":\"https://sns-webpic-qc.xhscdn.com/a/b.PNG\"},"
                + "{\"url\":\"https://sns-webpic-qc.xhscdn.com/a/c?imageView2/format/webp\"},{\"url\":\"https://www.xiaohongshu.com/img/d\"},"
                + "{\"url\":\"https://sns-webpic-qc.xhscdn.com/a/e.bin\"}]", "p", "b1");
        Map<String, byte[]> images = AppHarness.saved(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Names are the title, a space and a 1-based index. The extension comes from the path in
        // lower case, from the format/webp directive, from the host when the path has none, and
        // falls back to jpg for .bin.
        assertEquals(Arrays.asList("p 1.png", "p 2.webp", "p 3.heic", "p 4.jpg"), Arrays.asList(images.keySet().toArray()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewRejectsBadUrlsEndlessRedirectsAndUndecodableImages() throws Exception {
        MainActivity activity = AppHarness.start();
        // This fixture redirects to its own URL, so following it never ends.
        AppHarness.fixture("p3.douyinpic.com/loop.redirect", "https://p3.douyinpic.com/loop");
        AppHarness.fixture("p3.douyinpic.com/text.jpeg", "not an image");
        String[][] cases = {{"ftp://p3.douyinpic.com/a.jpeg", "bridge:preview:invalid-url"},
                {"https://p3.douyinpic.com/loop", "bridge:preview:redirects"},
                {"https://p3.douyinpic.com/none.jpeg", "bridge:preview:http-404"},
                {"https://p3.douyinpic.com/text.jpeg", "bridge:preview:decode"},
                {"https://unreachable.invalid/a.jpeg", "bridge:preview:UnknownHostException"}};
        for (String[] preview : cases) {
            AppHarness.call(activity, "NativeBridge.fetchPreviewImage", preview[0], null, "v");
            // The URL is the failure message, and the diagnostic is read from the last
            // onPreviewImage event sent to the page.
            assertEquals(preview[0], preview[1], AppHarness.lastEvent("onPreviewImage").getString("diagnostic"));
        }
    }

    /**
     * Wraps each URL as a candidate with source "test" and no headers, with only the first marked
     * primary. It also fails the test if any result claims success with zero bytes.
     */
    private static ExportResult save(MainActivity activity, String title, String... urls) {
        MediaCandidate[] candidates = new MediaCandidate[urls.length];
        for (int i = 0; i < urls.length; i++) {
            candidates[i] = new MediaCandidate(urls[i], "test", new LinkedHashMap<>(), i == 0);
        }
        List<MediaCandidate> list = Arrays.asList(candidates);
        ExportResult result = MediaExporter.saveVideo(activity, list, title, null);
        assertFalse(title, result.success && result.bytes == 0);
        return result;
    }
}
