package com.shuiyinya.app;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs MainActivity as a device would, doing the WebView's part: the page turns visible and
 * drawn, the page's calls go to the registered interfaces on a bridge thread, and what the
 * activity sends back is read from the recorded scripts.
 */
public final class AppHarness {
    public static final File POST_LOG = new File("target/stub-posts");
    public static ActivityController<MainActivity> controller;

    /**
     * Starts the stub hosts once per JVM, serving a fixture folder (returned) over the www folder.
     */
    public static File serve() throws Exception {
        synchronized (System.class) {
            if (System.getProperty("stubs.fixtures") == null) {
                File fixtures = Files.createTempDirectory("stub-fixtures").toFile();
                deleteTree(POST_LOG);
                new StubServer(List.of(fixtures, new File(System.getProperty("www", "stubs/www"))), POST_LOG);
                System.setProperty("stubs.fixtures", fixtures.getPath());
            }
            return new File(System.getProperty("stubs.fixtures"));
        }
    }

    public static void fixture(String path, String text) throws Exception {
        File file = new File(serve(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static List<String> posts(String hostAndPath) throws Exception {
        File log = new File(POST_LOG, hostAndPath + ".log");
        return log.isFile() ? Files.readAllLines(log.toPath()) : new ArrayList<>();
    }

    /**
     * An https endpoint on localhost that answers each request with the next status (the last one
     * repeats) and keeps the request bodies.
     */
    public static String answering(List<String> bodies, int... statuses) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StubServer.sslContext()));
        AtomicInteger next = new AtomicInteger();
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(statuses[Math.min(next.getAndIncrement(), statuses.length - 1)], -1);
            exchange.close();
        });
        server.start();
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    /**
     * The published files of a MediaStore table: display name to bytes.
     */
    public static Map<String, byte[]> saved(MainActivity activity, Uri table) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (Cursor cursor = activity.getContentResolver().query(table, new String[] {"_id", "_display_name", "is_pending"}, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getInt(2) == 0) {
                    Uri item = Uri.withAppendedPath(table, cursor.getString(0));
                    files.put(cursor.getString(1), MainActivity.readBytes(activity.getContentResolver().openInputStream(item)));
                }
            }
        }
        return files;
    }

    public static byte[] stubFile(String path) throws Exception {
        return Files.readAllBytes(new File("stubs/www", path).toPath());
    }

    /**
     * Creates, starts and resumes the activity, makes its page visible and drawn, and runs it past
     * the splash.
     */
    public static MainActivity start() throws Exception {
        serve();
        RecordingWebView.scripts.clear();
        RecordingWebView.visualCallbacks.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.webView;
        shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, shadowOf(webView).getLastLoadedUrl());
        for (WebView.VisualStateCallback callback : new ArrayList<>(RecordingWebView.visualCallbacks)) {
            callback.onComplete(0);
        }
        settle(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle(activity);
        return activity;
    }

    /**
     * Runs the main looper and waits for the executors until nothing is left to do.
     */
    public static void settle(MainActivity activity) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor io = (ThreadPoolExecutor) activity.ioExecutor;
        ExecutorService analytics = (ExecutorService) activity.analyticsTracker.executor;
        long deadline = System.currentTimeMillis() + 60_000;
        // A task handed to a pool thread shows as active only once that thread takes it, so idle
        // must hold for a while.
        for (int quiet = 0; quiet < 5; Thread.sleep(10)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not settle");
            }
            main.idle();
            boolean busy = io.getActiveCount() > 0 || !io.getQueue().isEmpty();
            if (!analytics.isShutdown()) {
                analytics.submit(() -> { }).get();
            }
            quiet = busy || !main.isIdle() ? 0 : quiet + 1;
        }
    }

    /**
     * Calls a method of a registered JavaScript interface as the page's script would, on a bridge
     * thread, then lets the app settle. A "$event" argument stands for the payload of the last
     * event sent to the page.
     */
    public static Object call(MainActivity activity, String name, Object... args) throws Exception {
        String[] parts = name.split("\\.");
        Object target = shadowOf(activity.webView).getJavascriptInterface(parts[0]);
        Method method = null;
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(parts[1]) && candidate.getParameterCount() == args.length) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no method " + name + " taking " + args.length + " arguments");
        }
        for (int i = 0; i < args.length; i++) {
            if ("$event".equals(args[i])) {
                args[i] = lastEvent().getString(2);
            }
        }
        Method chosen = method;
        Object[] result = new Object[1];
        Throwable[] failure = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                result[0] = chosen.invoke(target, args);
            } catch (Throwable error) {
                failure[0] = error;
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        if (failure[0] != null) {
            throw new AssertionError(name + " failed", failure[0]);
        }
        settle(activity);
        return result[0];
    }

    /**
     * The arguments of the last onNativeEvent script: event, callback id, payload JSON.
     */
    public static JSONArray lastEvent() throws Exception {
        String prefix = "window.onNativeEvent(";
        for (int i = RecordingWebView.scripts.size() - 1; i >= 0; i--) {
            String script = RecordingWebView.scripts.get(i);
            if (script.startsWith(prefix)) {
                return new JSONArray("[" + script.substring(prefix.length(), script.length() - 1) + "]");
            }
        }
        throw new AssertionError("no event was sent to the page");
    }

    /**
     * The payload of the last event sent to the page, checked to be that event.
     */
    public static JSONObject lastEvent(String event) throws Exception {
        JSONArray args = lastEvent();
        if (!event.equals(args.getString(0))) {
            throw new AssertionError("last event was " + args.getString(0) + ", not " + event);
        }
        return new JSONObject(args.getString(2));
    }

    public static String lastScript() {
        return RecordingWebView.scripts.get(RecordingWebView.scripts.size() - 1);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }
}
