package app.media;

import app.bridge.UpdateConfigLoader;
import app.remoteconfig.ConfigFetcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fetches share pages and service resources as text.
 */
public final class HttpFetcher {
    /**
     * GETs url with the default headers for referer, overridden by headers, and follows redirects.
     * Returns the pair (final URL, body read as UTF-8); an HTTP status of 400 or more throws.
     */
    public UpdateConfigLoader fetch(String url, String referer, Map<String, String> headers) throws IOException {
        LinkedHashMap<String, String> requestHeaders = buildDefaultHeaders(referer);
        if (headers != null) {
            requestHeaders.putAll(headers);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            String text = ConfigFetcher.readStream(connection.getInputStream());
            return new UpdateConfigLoader(connection.getURL().toString(), text);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A mobile browser's headers; the Referer is left out when referer is blank.
     */
    public static LinkedHashMap<String, String> buildDefaultHeaders(String referer) {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 13; WatermarkDuck) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0 Mobile Safari/537.36");
        headers.put("Accept", "*/*");
        headers.put("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
        if (referer != null && !referer.trim().isEmpty()) {
            headers.put("Referer", referer.trim());
        }
        return headers;
    }
}
