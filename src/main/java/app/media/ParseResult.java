package app.media;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A resolved share link. toJson gives the page the keys that NativeBridge.downloadVideoWithContext
 * reads back, so a parse result can be handed straight to the save call.
 */
public final class ParseResult {
    public final String platform;
    public final String sourceUrl;
    public final String title;
    public final String author;
    public final String avatar;
    public final String cover;
    public final String url;
    public final String diagnostic;
    public final Map<String, String> headers;
    public final List<MediaCandidate> candidates;

    public ParseResult(String platform, String sourceUrl, String title, String author, String avatar, String cover,
                       String url, String diagnostic, Map<String, String> headers, List<MediaCandidate> candidates) {
        this.platform = platform;
        this.sourceUrl = sourceUrl;
        this.title = title;
        this.author = author;
        this.avatar = avatar;
        this.cover = cover;
        this.url = url;
        this.diagnostic = diagnostic;
        this.headers = headers;
        this.candidates = candidates;
    }

    public String toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("ok", true);
        root.put("platform", platform);
        root.put("sourceUrl", sourceUrl);
        root.put("title", title);
        root.put("author", author);
        root.put("avatar", avatar);
        root.put("cover", cover);
        root.put("url", url);
        root.put("diagnostic", diagnostic);
        root.put("requestHeaders", new JSONObject(headers));
        JSONArray items = new JSONArray();
        for (MediaCandidate candidate : candidates) {
            JSONObject item = new JSONObject();
            item.put("url", candidate.url);
            item.put("sourceField", candidate.sourceField);
            item.put("requestHeaders", new JSONObject(candidate.requestHeaders));
            item.put("primary", candidate.primary);
            items.put(item);
        }
        root.put("mediaCandidates", items);
        return root.toString();
    }
}
