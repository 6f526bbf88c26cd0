/*
 * Checks the analytics rules one at a time, using the Robolectric application's preferences and
 * local stub endpoints from AppHarness.answering. It covers how AnalyticsConfig clamps its rate
 * and decides whether it is active, and which stored events the dispatcher drops or keeps while
 * flushing. It also covers how EventQueue caps its size and recovers from bad stored text, how
 * failure texts and links are classified, and which session events a tracker posts. Every queue,
 * dispatcher and tracker is built over the same PreferenceStore, so the preferences carry state
 * from one step to the next.
 */
package app.analytics;

import android.content.SharedPreferences;

import app.export.MediaStoreSink;

import com.shuiyinya.app.AppHarness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsRulesTest {
    /**
     * The queue test writes through store and reads the same key back through preferences, so both
     * must point at the "analytics" file.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("analytics", 0);
    private final PreferenceStore store = new PreferenceStore(preferences);

    @Test
    public void configClampsTheRateAndIsActiveOnlyWithHttpsKeyAndRate() throws Exception {
        // The rate clamps to 0..1, and NaN becomes 1, so a broken rate samples every instance.
        assertEquals(1.0, new AnalyticsConfig(true, "", 1.7, "").sampleRate, 0);
        assertEquals(0.0, new AnalyticsConfig(true, "", -0.2, "").sampleRate, 0);
        assertEquals(1.0, new AnalyticsConfig(true, "", Double.NaN, "").sampleRate, 0);
        // Active needs all four: enabled, an endpoint that starts with https after trimming (in
        // any case), a rate above zero and a non-blank key. Each of the next four lines breaks
        // exactly one of these.
        assertTrue(new AnalyticsConfig(true, " HTTPS://collect.example/ ", 0.5, " k ").isActive());
        assertFalse(new AnalyticsConfig(true, "http://collect.example/", 1, "k").isActive());
        assertFalse(new AnalyticsConfig(true, "https://collect.example/", 0, "k").isActive());
        assertFalse(new AnalyticsConfig(true, "https://collect.example/", 1, " ").isActive());
        assertFalse(new AnalyticsConfig(false, "https://collect.example/", 1, "k").isActive());
        // fromJson accepts writeKey as the name of the collector key.
        assertEquals("w", AnalyticsConfig.fromJson(new JSONObject().put("writeKey", "w")).collectorKey);
        // "instance-b" hashes to about 0.42 of the range.
        assertTrue(new AnalyticsConfig(true, "", 0.5, "").isSampled("instance-b"));
        assertFalse(new AnalyticsConfig(true, "", 0.4, "").isSampled("instance-b"));
    }

    @Test
    public void flushDropsAcceptedAndRejectedEventsAndKeepsTheRestAfterARetryLater() throws Exception {
        List<String> bodies = new ArrayList<>();
        // The expectations show the three statuses used in turn: n=1 gets 204 and n=2 gets 400,
        // and both leave the queue. n=3 gets 500, which ends the flush and keeps n=3 along with
        // the unsent n=4.
        String endpoint = AppHarness.answering(bodies, 204, 400, 500);
        EventQueue queue = new EventQueue(store);
        queue.saveQueue(new ArrayList<>(Arrays.asList("{\"n\":1}", "{\"n\":2}", "{\"n\":3}", "{\"n\":4}")));
        AnalyticsDispatcher dispatcher = new AnalyticsDispatcher(queue, new EventUploader());
        dispatcher.applyConfig(new AnalyticsConfig(true, endpoint, 1, "key"), "instance");
        assertEquals(Arrays.asList("{\"n\":1}", "{\"n\":2}", "{\"n\":3}"), bodies);
        assertEquals(Arrays.asList("{\"n\":3}", "{\"n\":4}"), queue.loadQueue());

        // An unreachable host leaves both remaining events queued.
        dispatcher.applyConfig(new AnalyticsConfig(true, "https://unreachable.invalid/", 1, "key"), "instance");
        assertEquals(2, queue.loadQueue().size());
        // An empty instance id still flushes, and exactly one more body reaches the stub.
        dispatcher.applyConfig(new AnalyticsConfig(true, endpoint, 1, "key"), "");
        assertEquals(3, bodies.size());
        assertEquals(2, new EventUploader().send("http://collect.example/", "key", "{}"));
    }

    @Test
    public void queueKeepsTheNewestHundredAndResetsWhenUnreadable() {
        EventQueue queue = new EventQueue(store);
        // Enqueues 101 events, n=0 through n=100. The cap of 100 drops the oldest, so the list
        // starts at n=1.
        for (int i = 0; i <= 100; i++) {
            queue.enqueue("{\"n\":" + i + "}");
        }
        assertEquals(100, queue.loadQueue().size());
        assertEquals("{\"n\":1}", queue.loadQueue().get(0));
        store.saveString("analytics_queue_json", "not json");
        // Just building a dispatcher is enough to replace the unreadable stored queue with an
        // empty JSON array.
        new AnalyticsDispatcher(queue, new EventUploader());
        assertEquals("[]", preferences.getString("analytics_queue_json", null));
    }

    @Test
    public void classifiersTakeTheFirstMatchInTheirOrder() {
        // "404" beats "timeout" in the same text, so HTTP codes are matched first; null gives
        // unknown.
        assertEquals("http_404", AnalyticsTracker.classifyFailure("read timeout 404"));
        assertEquals("timeout", AnalyticsTracker.classifyFailure("下载超时"));
        assertEquals("network", AnalyticsTracker.classifyFailure("网络保存失败"));
        assertEquals("unknown", AnalyticsTracker.classifyFailure(null));
        assertEquals("no_video", AnalyticsTracker.classifyVideoError("没有可保存的内容，不支持"));
        assertEquals("expired", AnalyticsTracker.classifyVideoError("链接已失效"));
        assertEquals("parse_error", AnalyticsTracker.classifyVideoError(""));
        // The platform named first in the text wins. A lone "x" after trimming matches, but the x
        // inside "fox" does not, and a t.cn short link maps to weibo.
        assertEquals("douyin", AnalyticsTracker.detectPlatform("douyin via weibo"));
        assertEquals("x", AnalyticsTracker.detectPlatform(" X "));
        assertEquals("unknown", AnalyticsTracker.detectPlatform("fox news"));
        assertEquals("weibo", AnalyticsTracker.detectPlatform("https://t.cn/abc"));
        LinkedHashMap<String, Object> details = new LinkedHashMap<>();
        // The host is stored without its port. The platform candidate comes from the title text,
        // not from the host.
        AnalyticsTracker.addLinkMetadata("v.douyin.com:8080/abc", "小红书笔记", details);
        assertEquals("{linkHost=v.douyin.com, platformCandidate=xiaohongshu}", details.toString());
    }

    @Test
    public void sessionMarkersAreSentOnceAndAnUpgradeOnce() throws Exception {
        List<String> bodies = new ArrayList<>();
        AnalyticsConfig config = new AnalyticsConfig(true, AppHarness.answering(bodies, 204), 1, "key");
        preferences.edit().putLong("last_seen_version_code", 1).apply();
        // Each session runs trackSession twice, yet every event appears once. A stored version
        // code of 1 makes the first session report the version change, the second session sends
        // only app_open, and a disabled config sends nothing.
        assertEquals(Arrays.asList("install", "app_open", "daily_active", "version_seen", "version_changed"), session(config, bodies));
        assertEquals(Arrays.asList("app_open"), session(config, bodies));
        assertEquals(Arrays.asList(), session(AnalyticsConfig.DISABLED, bodies));
        // Removing the id forces a new one. A tiny rate keeps the instance out of the sample, so
        // nothing is posted, but the new id is still stored and survives the next session.
        preferences.edit().remove("app_instance_id").apply();
        AnalyticsConfig rarelySampled = new AnalyticsConfig(true, AppHarness.answering(bodies, 204), 1e-9, "key");
        assertEquals(Arrays.asList(), session(rarelySampled, bodies));
        String keptId = preferences.getString("app_instance_id", "");
        assertFalse(keptId.isEmpty());
        assertEquals(Arrays.asList(), session(rarelySampled, bodies));
        assertEquals(keptId, preferences.getString("app_instance_id", ""));
    }

    /**
     * Runnable::run executes tracker work on the calling thread, so every post has reached the
     * stub before bodies is read. The helper returns the eventName of each body in order.
     */
    private List<String> session(AnalyticsConfig config, List<String> bodies) throws Exception {
        AnalyticsTracker tracker = new AnalyticsTracker(store, new AnalyticsDispatcher(new EventQueue(store), new EventUploader()),
                new Clock(), new MediaStoreSink(), Runnable::run);
        tracker.config = config;
        bodies.clear();
        tracker.trackSession();
        tracker.trackSession();
        List<String> names = new ArrayList<>();
        for (String body : bodies) {
            names.add(new JSONObject(body).getString("eventName"));
        }
        return names;
    }
}
