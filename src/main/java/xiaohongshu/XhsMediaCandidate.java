/*
 * An immutable record of one scored media URL with its origin, host and path class, and its
 * request headers. The constructor trims url and sourceField, turning null into "", and derives
 * strong from the score. hostKind and pathKind must not be null.
 */
package xiaohongshu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class XhsMediaCandidate {
    public final String url;
    public final String sourceField;
    public final String hostKind;
    public final String pathKind;
    public final int score;
    public final List reasons;
    public final boolean normalized;
    public final boolean strong;
    public final Map headers;

    public XhsMediaCandidate(String url, String sourceField, LinkedHashMap headers, String hostKind, String pathKind, int score, ArrayList reasons, boolean normalized) {
        this.url = url == null ? "" : url.trim();
        this.sourceField = sourceField == null ? "" : sourceField.trim();
        this.hostKind = hostKind.trim();
        this.pathKind = pathKind.trim();
        this.score = score;
        // The list is wrapped, not copied, so changes the caller makes to reasons afterwards still
        // show through this view.
        this.reasons = Collections.unmodifiableList(reasons);
        this.normalized = normalized;
        // A score of 39 is weak and 40 is strong.
        this.strong = score >= 40;
        // Unlike reasons, the headers are copied first, so the caller's map can be reused without
        // changing this candidate.
        LinkedHashMap copy = new LinkedHashMap();
        copy.putAll(headers);
        this.headers = Collections.unmodifiableMap(copy);
    }
}
