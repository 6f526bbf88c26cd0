/*
 * POSTs a JSON body with a diagnostics key header and returns the HTTP status code without reading
 * the response body. The connection is disconnected on every path once it was opened, and an
 * IOException reaches the caller.
 */
package app.bridge;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class JsonPoster {
    public static final int[] updateModes = new int[] { 1, 2, 3, 4, 5 };

    public static int postJson(String url, String diagnosticsKey, String body) throws IOException {
        HttpURLConnection connection = null;
        int responseCode;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json,*/*");
            // diagnosticsKey must be non-null because it is trimmed here.
            connection.setRequestProperty("X-Watermark-Duck-Diagnostics-Key", diagnosticsKey.trim());
            // The body is encoded as UTF-8, with a null body sent as "{}"; the fixed streaming
            // length is that byte count.
            byte[] payload = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(payload);
            }
            // getResponseCode returns 4xx and 5xx codes without throwing, so the caller must judge
            // success from the value.
            responseCode = connection.getResponseCode();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return responseCode;
    }
}
