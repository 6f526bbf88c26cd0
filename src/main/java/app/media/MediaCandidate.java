package app.media;

import java.util.Map;

/**
 * One download attempt: a media URL, the field it was read from, the headers to send with it, and
 * whether it is the parse's primary choice.
 */
public final class MediaCandidate {
    public final String url;
    public final String sourceField;
    public final Map<String, String> requestHeaders;
    public final boolean primary;

    public MediaCandidate(String url, String sourceField, Map<String, String> requestHeaders, boolean primary) {
        this.url = url;
        this.sourceField = sourceField;
        this.requestHeaders = requestHeaders;
        this.primary = primary;
    }
}
