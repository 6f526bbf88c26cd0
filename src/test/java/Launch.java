/*
 * Starts the app inside Robolectric and prints a text trace instead of asserting anything. It
 * prints the loaded page, whether each of the two named JavaScript interfaces is registered,
 * whether the overlay view is still set, every script recorded during start-up, and the texts of a
 * dialog that is still showing. It then replays the lines of the calls file one by one. By noting
 * the size of RecordingWebView.scripts before each call, it prints only the scripts that call
 * added, plus any page load it caused. It ends by settling the harness and listing the files under
 * the post log folder.
 */
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.shuiyinya.app.AppHarness;
import com.shuiyinya.app.MainActivity;
import com.shuiyinya.app.RecordingWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: mvn -q test -Dtest=Launch [-Dcalls=FILE] [-Dwww=DIR]. Runs the app against the stub
 * hosts, prints the screen, then runs each "Interface.method [json arguments]" line of the calls
 * file and prints its answer and the scripts sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        MainActivity activity = AppHarness.start();
        System.out.println("page: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("interfaces: NativeBridge=" + (shadowOf(activity.webView).getJavascriptInterface("NativeBridge") != null)
                + " LocalPageBridge=" + (shadowOf(activity.webView).getJavascriptInterface("LocalPageBridge") != null));
        System.out.println("overlay: " + (activity.overlayView == null ? "removed" : "showing"));
        printScripts(new ArrayList<>(RecordingWebView.scripts));
        // Only the most recent dialog is checked, and a dismissed one is skipped.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
            printTexts(dialog.getWindow().getDecorView());
        }
        // With no calls property the loop reads nothing, so only the start-up state and the posts
        // are printed.
        String calls = System.getProperty("calls", "");
        for (String line : calls.isEmpty() ? new ArrayList<String>() : Files.readAllLines(new File(calls).toPath())) {
            // The # test looks at the untrimmed line, so only a # in the first column marks a
            // comment.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splits at the first run of whitespace: "NativeBridge.fetchPreviewImage ["u", null,
            // "v"]" gives the method name and a JSON array text, and a line with no arguments
            // falls back to "[]".
            String[] parts = line.trim().split("\\s+", 2);
            JSONArray json = new JSONArray(parts.length > 1 ? parts[1] : "[]");
            Object[] args = new Object[json.length()];
            for (int i = 0; i < args.length; i++) {
                // org.json returns JSONObject.NULL rather than null for a JSON null, so null is
                // mapped by hand before being passed on.
                args[i] = json.isNull(i) ? null : json.get(i);
            }
            System.out.println("> " + line.trim());
            // Script count and page URL from before the call let the code below report only what
            // this call caused.
            int sent = RecordingWebView.scripts.size();
            String page = shadowOf(activity.webView).getLastLoadedUrl();
            System.out.println("= " + AppHarness.call(activity, parts[0], args));
            if (!page.equals(shadowOf(activity.webView).getLastLoadedUrl())) {
                System.out.println("  page loads " + shadowOf(activity.webView).getLastLoadedUrl());
            }
            printScripts(new ArrayList<>(RecordingWebView.scripts.subList(sent, RecordingWebView.scripts.size())));
        }
        AppHarness.settle(activity);
        printPosts(AppHarness.POST_LOG);
    }

    /**
     * Recurses into subfolders and counts each line of a file as one posted body; a folder that
     * cannot be listed gives null and prints nothing.
     */
    private static void printPosts(File folder) throws Exception {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                printPosts(files[i]);
            } else {
                System.out.println("posted: " + files[i] + " (" + Files.readAllLines(files[i].toPath()).size() + " bodies)");
            }
        }
    }

    private static void printScripts(Iterable<String> scripts) {
        for (String script : scripts) {
            System.out.println("  page <- " + script);
        }
    }

    /**
     * Walks the view tree depth first. Buttons extend TextView, so their labels print too, under
     * their own class name.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
