/*
 * An analytics event that is turned into a JSON string for the queue. The constructor trims the
 * strings and copies the properties into its own LinkedHashMap, so later changes to the caller's
 * map do not alter the event. toJson adds the fixed schema and app fields, plus version and
 * package data read from the MediaStoreSink.
 */
package app.analytics;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.export.MediaStoreSink;

public final class AnalyticsEvent {
    public final String eventName;
    public final String eventId;
    public final String appInstanceId;
    public final String sessionId;
    public final MediaStoreSink appInfo;
    public final long timestampMs;
    public final String localDate;
    public final LinkedHashMap properties;

    public AnalyticsEvent(String eventName, String eventId, String appInstanceId, String sessionId, MediaStoreSink appInfo, long timestampMs, String localDate, LinkedHashMap properties) {
        // eventName and appInstanceId are trimmed without a null check, so both must be non-null;
        // the other strings become "" when null.
        this.eventName = eventName.trim();
        this.eventId = eventId == null ? "" : eventId.trim();
        this.appInstanceId = appInstanceId.trim();
        this.sessionId = sessionId == null ? "" : sessionId.trim();
        this.appInfo = appInfo;
        this.timestampMs = timestampMs;
        this.localDate = localDate != null ? localDate.trim() : "";
        this.properties = new LinkedHashMap<>();
        // properties must be non-null for putAll.
        this.properties.putAll(properties);
    }

    public final String toJson() {
        MediaStoreSink appInfo = this.appInfo;

        try {
            JSONObject json = new JSONObject();
            json.put("schemaVersion", 1);
            json.put("appId", "watermark-duck");
            json.put("eventName", this.eventName);
            json.put("eventId", this.eventId);
            json.put("appInstanceId", this.appInstanceId);
            json.put("sessionId", this.sessionId);
            // appInfo must be non-null. The casts below need its context and pendingUri fields to
            // hold Strings; otherwise a ClassCastException escapes, because only JSONException is
            // caught.
            json.put("versionCode", appInfo.mode);
            json.put("versionName", appInfo.displayName);
            json.put("packageName", (String) appInfo.context);
            json.put("buildType", (String) appInfo.pendingUri);
            json.put("timestampMs", this.timestampMs);
            json.put("localDate", this.localDate);
            json.put("properties", new JSONObject(this.properties));
            return json.toString();
        } catch (JSONException e) {
            // On a JSONException the result is "{}", which the queue still keeps as an entry
            // because it is not blank.
            return "{}";
        }
    }
}
