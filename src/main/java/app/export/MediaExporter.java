/*
 * Saves downloaded videos and in-memory images to the device gallery. On Android Q and newer it
 * writes through MediaStoreSink; on older releases it writes through FileSink. Video export
 * filters and deduplicates candidate URLs and tries them in order. Each request goes through
 * openConnection, which follows redirects by hand and strips credential-like headers. The first
 * non-empty body is streamed into the OutputTarget and finished. Otherwise the failures are ranked
 * into one ExportResult. sanitizeFileName and mimeTypeOf supply the display name and MIME type
 * that both sinks rely on.
 */
package app.export;

import app.bridge.ProgressReporter;
import app.media.MediaCandidate;

import android.content.Context;
import android.os.Build;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MediaExporter {
    static {
        // Lets restricted request headers be set on connections.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    /**
     * Fails at once if the calling thread is already interrupted. The title becomes a sanitized
     * ".mp4" name, and the download asks for video with a Range request.
     */
    public static ExportResult saveVideo(
        Context context,
        List<MediaCandidate> candidates,
        String title,
        ProgressReporter reporter
    ) {
        if (Thread.currentThread().isInterrupted()) {
            return ExportResult.failure("保存已取消", 0);
        }
        String displayName = sanitizeFileName(title) + ".mp4";
        OutputTarget target = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? new MediaStoreSink(context, displayName, 1)
            : new FileSink(context, displayName, 0);

        return downloadAll(candidates, target, reporter, "video/*,*/*", true);
    }

    /**
     * Returns the first free name among "name.ext", "name (1).ext" … "name (999).ext", and
     * otherwise appends the current millisecond time. For example, with "clip.mp4" and "clip
     * (1).mp4" already present, it returns "clip (2).mp4". A leading dot, as in ".mp4", counts as
     * no extension.
     */
    public static File uniqueFile(File directory, String displayName) {
        File candidate = new File(directory, displayName);
        if (!candidate.exists()) return candidate;
        int dot = displayName.lastIndexOf('.');
        String base = dot > 0 ? displayName.substring(0, dot) : displayName;
        String extension = dot > 0 ? displayName.substring(dot) : "";
        for (int index = 1; index < 1000; index++) {
            candidate = new File(directory, base + " (" + index + ")" + extension);
            if (!candidate.exists()) return candidate;
        }
        return new File(directory, base + " " + System.currentTimeMillis() + extension);
    }

    /**
     * Writes the whole byte array in one call. An empty or null array fails before any target is
     * created, so no gallery entry is made.
     */
    public static ExportResult saveImage(Context context, byte[] bytes, String baseName) {
        if (Thread.currentThread().isInterrupted()) return ExportResult.failure("保存已取消", 0);
        if (bytes == null || bytes.length == 0) return ExportResult.failure("保存文件为空", 0);
        String safeBase = sanitizeFileName(baseName);
        String requested = "jpg";
        if (!isImageExtension(requested)) requested = "jpg";
        String displayName = safeBase + "." + requested;
        OutputTarget target = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? new MediaStoreSink(context, displayName, 0)
            : new FileSink(context, displayName, 1);
        // Any I/O or runtime error discards the target, so a half-written file or pending
        // MediaStore row is not left behind.
        try (OutputStream output = target.open()) {
            output.write(bytes);
            output.flush();
            return target.finish(bytes.length);
        } catch (IOException | RuntimeException error) {
            target.discard();
            return ExportResult.failure("相册写入失败", 0);
        }
    }

    public static boolean isImageExtension(String value) {
        return "jpg".equals(value) || "jpeg".equals(value) || "png".equals(value)
            || "webp".equals(value) || "avif".equals(value) || "heic".equals(value) || "heif".equals(value);
    }

    /**
     * Returns the first successful download. Only when every candidate fails is a failure
     * returned, chosen by the ranking at the end. The same target is reopened for each attempt,
     * which works because a failed attempt always discards what it opened.
     */
    public static ExportResult downloadAll(
        List<MediaCandidate> candidates,
        OutputTarget target,
        ProgressReporter reporter,
        String accept,
        boolean acceptRanges
    ) {
        ArrayList<MediaCandidate> tasks = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        if (candidates != null) {
            for (MediaCandidate candidate : candidates) {
                String candidateUrl = candidate == null ? "" : candidate.url;
                // Null candidates and URLs that are not http or https are skipped, so a list of
                // only such entries fails before any network call.
                if (candidateUrl.isEmpty() || (!candidateUrl.startsWith("http://") && !candidateUrl.startsWith("https://"))) continue;
                // The key joins the URL with the text form of its headers, so the same URL with
                // different headers is still tried once per header set.
                String key = candidateUrl + "\n" + (candidate == null ? "" : candidate.requestHeaders);
                if (seen.add(key)) tasks.add(candidate);
            }
        }
        if (tasks.isEmpty()) return ExportResult.failure("视频地址无效", 0);
        int lastFailure = 0;
        boolean networkFailure = false;
        boolean emptyBody = false;
        for (MediaCandidate task : tasks) {
            HttpURLConnection connection = null;
            try {
                connection = openConnection(task.url, accept, task.requestHeaders, acceptRanges);
                int code = connection.getResponseCode();
                // The code is checked after redirects have been followed. The last error code wins
                // the report, and the loop moves to the next candidate without opening the target.
                if (code >= 400) { lastFailure = code; continue; }
                long contentLength = contentLength(connection);
                // A length of 0 here means the server sent no usable Content-Length.
                if (reporter != null) reporter.reportProgress(0, contentLength);
                try (InputStream input = connection.getInputStream(); OutputStream output = target.open()) {
                    byte[] buffer = new byte[65536];
                    long total = 0;
                    long lastProgress = 0;
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        // The cancellation marker is thrown as an IOException so the inner catch
                        // discards the partial output and the outer catch can recognise it by its
                        // message.
                        if (Thread.currentThread().isInterrupted()) throw new IOException("DOWNLOAD_CANCELLED");
                        output.write(buffer, 0, read);
                        total += read;
                        // Progress is throttled to every 512 KiB, plus the moment a known length
                        // is reached. For a 1,200,000-byte body, reports fire at 524,288 and
                        // 1,048,576 bytes (when the chunks happen to land on those points), and
                        // again at 1,200,000.
                        if (reporter != null && (total - lastProgress >= 512 * 1024 || (contentLength > 0 && total >= contentLength))) {
                            reporter.reportProgress(total, contentLength);
                            lastProgress = total;
                        }
                    }
                    output.flush();
                    // Sends a final report when the last chunks fell between throttle points, so
                    // listeners always see the final total.
                    if (reporter != null && total != lastProgress) reporter.reportProgress(total, contentLength);
                    // An empty body moves on to the next candidate, like an HTTP error.
                    if (total <= 0) { target.discard(); emptyBody = true; continue; }
                    return target.finish(total);
                } catch (IOException | RuntimeException error) {
                    target.discard();
                    throw error;
                }
            } catch (IOException error) {
                if ("DOWNLOAD_CANCELLED".equals(error.getMessage())) {
                    target.discard();
                    return ExportResult.failure("保存已取消", 0);
                }
                networkFailure = true;
            } catch (RuntimeException error) {
                target.discard();
                return ExportResult.failure("相册写入失败", 0);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        // Priority: last HTTP code, then network failure, then an empty body, then a generic
        // failure.
        if (lastFailure != 0) return ExportResult.failure("保存失败：HTTP " + lastFailure, lastFailure);
        if (networkFailure) return ExportResult.failure("网络保存失败", 0);
        if (emptyBody) return ExportResult.failure("下载文件为空", 0);
        return ExportResult.failure("保存失败", 0);
    }

    /**
     * Returns a connected response that is not a redirect; error statuses are also returned for
     * the caller to inspect. At most seven requests are made: the first and six redirects.
     */
    public static HttpURLConnection openConnection(String inputUrl, String accept, Map<String, String> inputHeaders, boolean acceptRanges) throws IOException {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        // Fixed defaults go in first. A caller header with exactly the same name replaces them,
        // because the map is keyed by the original spelling.
        headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 13; WatermarkDuck) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0 Mobile Safari/537.36");
        headers.put("Accept", accept.isEmpty() ? "*/*" : accept);
        if (inputHeaders != null) {
            for (Map.Entry<String, String> header : inputHeaders.entrySet()) {
                String name = (header.getKey() == null ? "" : header.getKey().trim()).toLowerCase(Locale.ROOT);
                // Names are compared trimmed and lower-cased, so "Cookie", " AUTHORIZATION" or
                // "X-Access-Token" are never forwarded.
                if ("cookie".equals(name) || "authorization".equals(name) || "proxy-authorization".equals(name) || name.contains("token") || name.contains("collector-key")) continue;
                if (header.getValue() != null && !header.getValue().trim().isEmpty()) headers.put(header.getKey(), header.getValue());
            }
        }
        // This control header is removed so it is never sent. Its key must match this exact
        // spelling, and any casing of "true" turns off the default Range.
        boolean noRange = "true".equalsIgnoreCase(headers.remove("X-Watermark-Duck-No-Range"));
        // "bytes=0-" asks for the whole body while signalling range support. A caller-supplied
        // "Range" (exact case) is kept, and all Range headers are dropped when ranges are not
        // wanted.
        if (acceptRanges && !noRange && !headers.containsKey("Range")) headers.put("Range", "bytes=0-");
        if (!acceptRanges) headers.remove("Range");

        String url = inputUrl;
        for (int redirect = 0; redirect <= 6; redirect++) {
            if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
                throw new MalformedURLException("Non HTTP(S) URL rejected");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are handled here so every hop is rechecked for an http or https scheme and
            // receives the same filtered headers.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(45000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // This call sends the request, so the headers must all be set before it.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER
                || code == 307
                || code == 308) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || location.trim().isEmpty()) throw new IOException("Redirect without Location");
                // Relative locations resolve against the current URL. For example, "b.mp4"
                // returned from ".../a/x" becomes ".../a/b.mp4".
                url = new URL(new URL(url), location).toString();
                if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
                    throw new MalformedURLException("Non HTTP(S) URL rejected");
                }
                continue;
            }
            return connection;
        }
        throw new IOException("Too many redirects");
    }

    /**
     * Clamps the unknown-length value of -1 to 0. Before Android N, the int variant is used.
     */
    public static long contentLength(HttpURLConnection connection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Math.max(0L, connection.getContentLengthLong());
        }
        return Math.max(0, connection.getContentLength());
    }

    /**
     * NFKC folds compatibility forms, such as full-width letters, to plain ones. Runs of reserved
     * or control characters become one space. For example, "a/b::c" becomes "a b c". An empty
     * result falls back to a fixed default name. The result is capped at 80 UTF-16 units and
     * trimmed again.
     */
    public static String sanitizeFileName(String value) {
        String normalized = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC);
        normalized = normalized.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", " ")
            .replaceAll("\\s+", " ").trim();
        if (normalized.isEmpty()) normalized = "水印鸭视频";
        if (normalized.length() > 80) normalized = normalized.substring(0, 80).trim();
        return normalized;
    }

    public static String mimeTypeOf(String displayName) {
        String name = displayName == null ? "" : displayName;
        // Anything after a "?" is ignored, so names taken from URLs still yield their extension.
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && dot + 1 < name.length()) extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        // HEIC and HEIF are mapped directly instead of relying on MimeTypeMap.
        if ("heic".equalsIgnoreCase(extension)) return "image/heic";
        if ("heif".equalsIgnoreCase(extension)) return "image/heif";
        String mime = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        // A missing or unrecognised extension defaults to video/mp4.
        return mime == null ? "video/mp4" : mime;
    }
}
