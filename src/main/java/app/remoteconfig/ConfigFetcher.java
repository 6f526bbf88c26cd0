/*
 * Downloads the update configuration over HTTPS and reads a previously stored copy from
 * SharedPreferences. fetch works only on an instance built with the no-argument constructor, and
 * getCached only on one built from SharedPreferences, because each casts configSource to the type
 * that constructor stored. Every fetch failure is reported as a ConfigException with code
 * UPDATE_CONFIG_FETCH_FAILED and a diagnostic naming the cause. readStream turns a response body
 * into a UTF-8 string.
 */
package app.remoteconfig;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.analytics.PreferenceStore;

public final class ConfigFetcher {
    // Holds the config URL (String) or a PreferenceStore, depending on the constructor used.
    public final Object configSource;

    public ConfigFetcher() {
        this.configSource = "https://config.example/version.json";
    }

    public ConfigFetcher(SharedPreferences preferences) {
        this.configSource = new PreferenceStore(preferences);
    }

    public String fetch() throws ConfigException {
        String url = (String) configSource;
        // Only https URLs are fetched; anything else fails before a connection is opened, with
        // diagnostic update:fetch:non-https.
        if (!url.startsWith("https://")) {
            throw new ConfigException(
                    "UPDATE_CONFIG_FETCH_FAILED", "检查更新失败", "update:fetch:non-https");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json,*/*");
            connection.setRequestProperty("User-Agent", "WatermarkDuck/2.0");
            int code = connection.getResponseCode();
            // For status 400 and above the body is read from the error stream but then discarded;
            // only the status code goes into the diagnostic, so 404 gives update:fetch:http-404.
            String body = readStream(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (code >= 400) {
                throw new ConfigException(
                        "UPDATE_CONFIG_FETCH_FAILED", "检查更新失败", "update:fetch:http-" + code);
            }
            return body;
        } catch (ConfigException error) {
            throw error;
        } catch (SocketTimeoutException error) {
            throw new ConfigException(
                    "UPDATE_CONFIG_FETCH_FAILED", "检查更新失败", "update:fetch:timeout");
        } catch (IOException | RuntimeException error) {
            // Other failures are tagged with the exception's simple class name, for example
            // update:fetch:UnknownHostException.
            throw new ConfigException(
                    "UPDATE_CONFIG_FETCH_FAILED",
                    "检查更新失败",
                    "update:fetch:" + error.getClass().getSimpleName());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public CachedConfig getCached() {
        SharedPreferences preferences = ((PreferenceStore) configSource).preferences;
        String raw = preferences.getString("update_config_raw_json", "");
        // A missing or whitespace-only stored value means there is no cache, so null is returned;
        // a missing timestamp reads as 0.
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        return new CachedConfig(raw, preferences.getLong("update_config_fetched_at", 0L));
    }

    /**
     * Returns an empty string for a null stream. Otherwise it reads the stream in 8 KB chunks
     * until end of stream, closes it through try-with-resources and decodes the bytes as UTF-8.
     */
    public static String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (InputStream input = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
