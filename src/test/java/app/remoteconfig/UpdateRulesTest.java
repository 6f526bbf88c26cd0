/*
 * Checks the update configuration rules: how UpdateConfig.parse names a bad or missing key, what
 * order UpdateDecision uses to pick an outcome, and how UpdateConfigLoader chooses between a
 * cached copy and a fresh fetch. Each config starts from the stub file at CONFIG with one key
 * changed. The loader test forces fetches to fail by adding a redirect fixture that points at a
 * missing file. The After method deletes that fixture so later tests see the real file again.
 */
package app.remoteconfig;

import android.content.SharedPreferences;

import app.bridge.UpdateConfigLoader;

import com.shuiyinya.app.AppHarness;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    private static final String CONFIG = "config.example/version.json";
    /**
     * One day in milliseconds, used to age the seeded cache.
     */
    private static final long DAY = 86_400_000L;

    @After
    public void restoreConfig() throws Exception {
        new File(AppHarness.serve(), CONFIG + ".redirect").delete();
    }

    @Test
    public void parseNamesTheMissingOrInvalidKey() throws Exception {
        // In org.json, putting null removes the key, so this checks the missing case rather than
        // the invalid one.
        assertEquals("update:missing:title", invalid(config().put("title", (Object) null).toString()));
        assertEquals("update:invalid:latestVersionCode", invalid(config().put("latestVersionCode", "abc").toString()));
        assertEquals("update:invalid:updateMode", invalid(config().put("updateMode", "sometimes").toString()));
        assertEquals("update:invalid:schemaVersion", invalid(config().put("schemaVersion", 1).toString()));
        assertEquals("update:invalid:downloadChannels", invalid(config().put("downloadChannels",
                new JSONArray().put(new JSONObject().put("name", "ftp").put("url", "ftp://config.example/a.apk"))).toString()));
        assertEquals("update:invalid:json", invalid("<html>"));
        // Primary channels come first, with the later one (C) ahead of B. A channel without a name
        // gets the default label.
        List<?> channels = UpdateConfig.parseDownloadChannels(new JSONArray("[{\"url\":\"https://a\"},"
                + "{\"name\":\"B\",\"url\":\"https://b\",\"primary\":true},{\"name\":\"C\",\"url\":\"https://c\",\"primary\":true}]"));
        assertEquals("C B 下载地址", ((DownloadChannel) channels.get(0)).name + " " + ((DownloadChannel) channels.get(1)).name
                + " " + ((DownloadChannel) channels.get(2)).name);
    }

    @Test
    public void decisionPutsMaintenanceThenTheMinimumThenTheMode() throws Exception {
        // Maintenance outranks a force mode. A minimum of 202 forces an update even with mode
        // none, and the mode is matched after trimming and ignoring case.
        assertEquals("MAINTENANCE", decide(config().put("updateMode", "force").put("maintenance", new JSONObject().put("enabled", true))));
        assertEquals("FORCE_UPDATE", decide(config().put("updateMode", "none").put("minimumSupportedVersionCode", 202)));
        assertEquals("FORCE_UPDATE", decide(config().put("updateMode", " Force")));
        assertEquals("OPTIONAL_UPDATE", decide(config()));
        // A latest of 201 gives NO_UPDATE while 202 forces, so the running version code is at
        // least 201 and below 202.
        assertEquals("NO_UPDATE", decide(config().put("latestVersionCode", 201)));
        assertEquals("NO_UPDATE", decide(config().put("updateMode", "none")));
    }

    @Test
    public void loaderPrefersAFreshCacheAndFallsBackToAnyCacheWhenTheFetchFails() throws Exception {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("update", 0);
        // Only the second fetcher is given the update preferences, which hold the cache seeded
        // below.
        UpdateConfigLoader loader = new UpdateConfigLoader(new ConfigFetcher(), new ConfigFetcher(preferences));
        long now = System.currentTimeMillis();
        // While this redirect exists, every fetch ends in a 404 on the missing file.
        AppHarness.fixture(CONFIG + ".redirect", "https://config.example/missing.json");
        // With no cache yet, the failure becomes a CONFIG_ERROR decision that names the config
        // URL.
        JSONObject failed = new JSONObject(loader.load(false, now).toJson());
        assertEquals("CONFIG_ERROR", failed.getString("decision"));
        assertEquals("UPDATE_CONFIG_FETCH_FAILED", failed.getString("code"));
        assertEquals("update:fetch:http-404", failed.getString("diagnostic"));
        assertEquals("https://config.example/version.json", failed.getString("configUrl"));

        // Seeds a cache fetched exactly one day before now.
        preferences.edit().putString("update_config_raw_json", config().put("latestVersionName", "cached").toString())
                .putLong("update_config_fetched_at", now - DAY).commit();
        // At exactly one day old the cache counts as fresh. One millisecond later it is stale, the
        // fetch still fails, and the stale copy is returned marked as a fallback with the failure
        // code.
        JSONObject fresh = new JSONObject(loader.load(false, now).toJson());
        assertEquals("cached", fresh.getString("latestVersionName"));
        assertFalse(fresh.getBoolean("remoteFallback"));
        JSONObject fallback = new JSONObject(loader.load(false, now + 1).toJson());
        assertEquals("cached", fallback.getString("latestVersionName"));
        assertTrue(fallback.getBoolean("remoteFallback"));
        assertEquals("UPDATE_CONFIG_FETCH_FAILED", fallback.getString("fallbackCode"));
        assertEquals("update:fetch:http-404", fallback.getString("fallbackDiagnostic"));

        new File(AppHarness.serve(), CONFIG + ".redirect").delete();
        // With the redirect gone the fetch succeeds. The result is not marked cached, and the new
        // fetch time is stored.
        JSONObject fetched = new JSONObject(loader.load(false, now + 1).toJson());
        assertEquals("2.1", fetched.getString("latestVersionName"));
        assertFalse(fetched.getBoolean("cached"));
        assertEquals(now + 1, preferences.getLong("update_config_fetched_at", 0));
    }

    private static JSONObject config() throws Exception {
        return new JSONObject(new String(AppHarness.stubFile(CONFIG), "UTF-8"));
    }

    /**
     * Every parse failure must carry UPDATE_CONFIG_INVALID; its diagnostic is returned. A config
     * that parses fails the test.
     */
    private static String invalid(String json) {
        try {
            UpdateConfig.parse(json);
        } catch (ConfigException error) {
            assertEquals("UPDATE_CONFIG_INVALID", error.code);
            return error.diagnostic;
        }
        throw new AssertionError("accepted " + json);
    }

    private static String decide(JSONObject config) throws Exception {
        return new JSONObject(UpdateDecision.fromConfig(UpdateConfig.parse(config.toString()), false, "").toJson()).getString("decision");
    }
}
