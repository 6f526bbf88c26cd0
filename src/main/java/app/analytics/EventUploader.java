/*
 * Sends one event's JSON by POST to an https endpoint, with the collector key in a request header.
 * It maps the HTTP outcome to the 1/2/3 code described on send. Each attempt's status is stored in
 * lastResult for the caller to read afterwards.
 */
package app.analytics;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class EventUploader {
    /**
     * Null until the first call to send; the dispatcher reads it after each send.
     */
    public volatile UploadResult lastResult;

    /**
     * Returns 1 when the event was accepted, 2 when it was rejected and should be dropped,
     * and 3 when the upload should be retried later.
     */
    public final int send(String endpoint, String collectorKey, String json) throws IOException {
        String url = endpoint == null ? "" : endpoint.trim();
        String key = collectorKey == null ? "" : collectorKey.trim();
        // A bad config returns 2 rather than 3, so the dispatcher drops the event instead of
        // keeping it for a retry.
        if (!url.toLowerCase(Locale.ROOT).startsWith("https://") || key.isEmpty()) {
            this.lastResult = new UploadResult(0, "invalid_config", 0L);
            return 2;
        }

        long startedAt = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json,*/*");
            connection.setRequestProperty("X-Watermark-Duck-Collector-Key", key);
            byte[] payload = (json == null ? "{}" : json).getBytes(StandardCharsets.UTF_8);
            // The fixed length is the UTF-8 byte count, not the character count, and a null json
            // is sent as "{}".
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(payload);
            }
            int responseCode = connection.getResponseCode();
            this.lastResult = new UploadResult(responseCode, "", System.currentTimeMillis() - startedAt);

            // Only 200 and 204 count as accepted. Any other 2xx, any 3xx and any 5xx give 3, so a
            // 201 is retried, while 4xx gives 2, so the event is dropped.
            if (responseCode == 200 || responseCode == 204) {
                return 1;
            }
            if (responseCode >= 400 && responseCode < 500) {
                return 2;
            }
            return 3;
        } catch (IOException e) {
            // Records the exception's simple class name with status 0, then rethrows; the
            // dispatcher catches the exception and keeps the event for a retry.
            this.lastResult = new UploadResult(0, e.getClass().getSimpleName(), System.currentTimeMillis() - startedAt);
            throw e;
        } finally {
            if (connection != null) {
                // Runs on every path once a connection was opened, including the rethrow.
                connection.disconnect();
            }
        }
    }
}
