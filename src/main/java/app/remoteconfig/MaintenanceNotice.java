/*
 * Holds the maintenance banner read from the config. Title and message are trimmed, with null
 * becoming empty, and a missing maintenance object yields the shared disabled EMPTY notice.
 */
package app.remoteconfig;

import org.json.JSONObject;

public final class MaintenanceNotice {
    public static final MaintenanceNotice EMPTY = new MaintenanceNotice("", "", false);

    public final boolean enabled;
    public final String title;
    public final String message;

    public MaintenanceNotice(String title, String message, boolean enabled) {
        this.enabled = enabled;
        this.title = title == null ? "" : title.trim();
        this.message = message == null ? "" : message.trim();
    }

    public static MaintenanceNotice fromJson(JSONObject root) {
        if (root == null) {
            return EMPTY;
        }
        // A missing or unreadable enabled value counts as false, so the notice stays off unless
        // the JSON switches it on.
        boolean enabled = root.optBoolean("enabled", false);
        return new MaintenanceNotice(root.optString("title"), root.optString("message"), enabled);
    }
}
