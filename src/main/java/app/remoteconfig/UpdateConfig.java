/*
 * Validates the remote update configuration JSON and parses it into an immutable UpdateConfig.
 * parse checks for schemaVersion 2 and a fixed appId, confirms that each required key is present,
 * then parses the update mode, release notes, download channels and the maintenance, analytics and
 * extension sections. It then calls the constructor, which fills in defaults for absent optional
 * parts. Every validation or JSON failure becomes ConfigException.invalid with a diagnostic naming
 * the field, so callers deal with one error type.
 */
package app.remoteconfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.analytics.AnalyticsConfig;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateConfig {
    public final int versionCode;
    public final String latestVersionName;
    public final int minimumSupportedVersionCode;
    public final int updateMode;
    public final String title;
    public final String message;
    public final List releaseNotes;
    public final String apkSize;
    public final String sha256;
    public final String publishedAt;
    public final List downloadChannels;
    public final MaintenanceNotice maintenance;
    public final AnalyticsConfig analytics;
    public final String platformPolicies;
    public final String parserServices;
    public final String rawJson;

    public UpdateConfig(int versionCode,
                         String latestVersionName,
                         int minimumSupportedVersionCode,
                         int updateMode,
                         String title,
                         String message,
                         ArrayList releaseNotes,
                         String apkSize,
                         String sha256,
                         String publishedAt,
                         ArrayList downloadChannels,
                         MaintenanceNotice maintenance,
                         AnalyticsConfig analytics,
                         String platformPolicies,
                         String parserServices,
                         String rawJson) {
        this.versionCode = versionCode;
        this.latestVersionName = latestVersionName;
        this.minimumSupportedVersionCode = minimumSupportedVersionCode;
        this.updateMode = updateMode;
        this.title = title;
        this.message = message;
        // The lists are wrapped read-only, so items cannot be added or removed through these
        // fields.
        this.releaseNotes = Collections.unmodifiableList(releaseNotes);
        this.apkSize = apkSize;
        this.sha256 = sha256;
        this.publishedAt = publishedAt;
        this.downloadChannels = Collections.unmodifiableList(downloadChannels);
        this.maintenance = maintenance;
        // Absent analytics falls back to AnalyticsConfig.DISABLED, so this field is never null.
        this.analytics = analytics == null ? AnalyticsConfig.DISABLED : analytics;
        // Blank or absent extension sections become {} so they can always be parsed as JSON
        // objects, which UpdateDecision.toJson depends on.
        this.platformPolicies = platformPolicies == null || platformPolicies.trim().isEmpty()
                ? "{}"
                : platformPolicies;
        this.parserServices = parserServices == null || parserServices.trim().isEmpty()
                ? "{}"
                : parserServices;
        // When parse builds the object this is root.toString(), a re-serialized form whose key
        // order and spacing may differ from the fetched text.
        this.rawJson = rawJson;
    }

    public static UpdateConfig parse(String raw) throws ConfigException {
        try {
            // Null input is treated as empty text, which is not a JSON object and so fails with
            // update:invalid:json.
            JSONObject root = new JSONObject(raw == null ? "" : raw);
            // A missing or non-numeric schemaVersion reads as -1 and fails the same check as a
            // wrong version.
            if (root.optInt("schemaVersion", -1) != 2) {
                throw ConfigException.invalid("update:invalid:schemaVersion");
            }
            if (!"watermark-duck".equals(root.optString("appId").trim())) {
                throw ConfigException.invalid("update:invalid:appId");
            }

            // requireKey runs first, so an absent key reports update:missing:<key>, while a
            // present but negative or unreadable value reports update:invalid:<key>.
            requireKey(root, "latestVersionCode");
            int latestVersionCode = root.optInt("latestVersionCode", -1);
            if (latestVersionCode < 0) {
                throw ConfigException.invalid("update:invalid:latestVersionCode");
            }
            // latestVersionName, title, message, apkSize, sha256 and publishedAt are checked only
            // for presence, so their values may be empty.
            requireKey(root, "latestVersionName");

            requireKey(root, "minimumSupportedVersionCode");
            int minimumSupported = root.optInt("minimumSupportedVersionCode", -1);
            if (minimumSupported < 0) {
                throw ConfigException.invalid("update:invalid:minimumSupportedVersionCode");
            }

            requireKey(root, "updateMode");
            // The mode text is matched case-insensitively against the names parseMode accepts; no
            // match gives update:invalid:updateMode.
            int updateMode = UpdateMode.parseMode(root.optString("updateMode"));
            requireKey(root, "title");
            requireKey(root, "message");
            requireKey(root, "releaseNotes");
            requireKey(root, "apkSize");
            requireKey(root, "sha256");
            requireKey(root, "publishedAt");
            requireKey(root, "downloadChannels");
            // maintenance must be present, but if its value is not an object, optJSONObject yields
            // null and the notice becomes EMPTY; analytics and both extension sections are
            // optional.
            requireKey(root, "maintenance");

            ArrayList channels = parseDownloadChannels(root.optJSONArray("downloadChannels"));
            // Channels are filtered before this check, so an array in which no entry has an http
            // or https url fails just like an empty one.
            if (channels.isEmpty()) {
                throw ConfigException.invalid("update:invalid:downloadChannels");
            }

            return new UpdateConfig(
                    latestVersionCode,
                    root.optString("latestVersionName"),
                    minimumSupported,
                    updateMode,
                    root.optString("title"),
                    root.optString("message"),
                    parseReleaseNotes(root.optJSONArray("releaseNotes")),
                    root.optString("apkSize"),
                    root.optString("sha256"),
                    root.optString("publishedAt"),
                    channels,
                    MaintenanceNotice.fromJson(root.optJSONObject("maintenance")),
                    AnalyticsConfig.fromJson(root.optJSONObject("analytics")),
                    extensionJson(root.optJSONObject("platformPolicies")),
                    extensionJson(root.optJSONObject("parserServices")),
                    root.toString());
        } catch (ConfigException error) {
            throw error;
        } catch (JSONException | RuntimeException error) {
            throw ConfigException.invalid("update:invalid:json");
        }
    }

    /**
     * Builds the channel list. It skips non-object entries and entries without an http or https
     * url, and gives unnamed entries a fixed default label. Primary channels are inserted at the
     * front, so several primaries end up in reverse order: entries A (plain), B (primary), C
     * (primary) give C, B, A.
     */
    public static ArrayList parseDownloadChannels(JSONArray source) {
        ArrayList channels = new ArrayList();
        if (source == null) {
            return channels;
        }
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String url = item.optString("url").trim();
            if (!DownloadChannel.isHttpUrl(url)) {
                continue;
            }
            String name = item.optString("name").trim();
            if (name.isEmpty()) {
                name = "下载地址";
            }
            DownloadChannel channel = new DownloadChannel(name, url, item.optBoolean("primary", false));
            if (channel.primary) {
                channels.add(0, channel);
            } else {
                channels.add(channel);
            }
        }
        return channels;
    }

    /**
     * Collects release notes in their original order, trimming each one and dropping blank ones; a
     * null array gives an empty list.
     */
    public static ArrayList parseReleaseNotes(JSONArray source) {
        ArrayList notes = new ArrayList();
        if (source == null) {
            return notes;
        }
        for (int index = 0; index < source.length(); index++) {
            String value = source.optString(index).trim();
            if (!value.isEmpty()) {
                notes.add(value);
            }
        }
        return notes;
    }

    /**
     * Checks presence only, so a key mapped to JSON null still counts as present.
     */
    public static void requireKey(JSONObject root, String key) throws ConfigException {
        if (!root.has(key)) {
            throw ConfigException.invalid("update:missing:" + key);
        }
    }

    /**
     * Absent or non-object sections serialize to {}, matching the constructor's default.
     */
    private static String extensionJson(JSONObject source) {
        return source == null ? "{}" : source.toString();
    }
}
