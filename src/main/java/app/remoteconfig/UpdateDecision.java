/*
 * Turns an UpdateConfig, or a failure, into an update decision and serializes it to JSON.
 * fromConfig computes the decision with decide against the built-in current version code 201,
 * while fallback records a CONFIG_ERROR with no config. toJson writes the common fields, then
 * either the error fields or the full config contents, including download channels and
 * maintenance. The decision codes are ints that decisionName maps to names.
 */
package app.remoteconfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateDecision {
    private static final int NO_UPDATE = 1;
    private static final int OPTIONAL_UPDATE = 2;
    private static final int FORCE_UPDATE = 3;
    private static final int CONFIG_ERROR = 4;
    private static final int MAINTENANCE = 5;

    /**
     * This is the version this build compares against; decide and toJson both use it.
     */
    private static final int CURRENT_VERSION_CODE = 201;

    public final boolean ok;
    public final int decision;
    public final UpdateConfig config;
    public final boolean cached;
    public final String code;
    public final String error;
    public final String diagnostic;
    public final String configUrl;
    /**
     * Both factory methods leave the fallback fields empty, so only a direct constructor call sets
     * them; toJson reports remoteFallback as true only when fallbackCode is non-empty.
     */
    public final String fallbackCode;
    public final String fallbackError;
    public final String fallbackDiagnostic;

    public UpdateDecision(boolean ok,
                           int decision,
                           UpdateConfig config,
                           boolean cached,
                           String code,
                           String error,
                           String diagnostic,
                           String configUrl,
                           String fallbackCode,
                           String fallbackError,
                           String fallbackDiagnostic) {
        this.ok = ok;
        this.decision = decision;
        this.config = config;
        this.cached = cached;
        // Null text fields become empty strings, which toJson relies on when it calls isEmpty on
        // fallbackCode.
        this.code = code == null ? "" : code;
        this.error = error == null ? "" : error;
        this.diagnostic = diagnostic == null ? "" : diagnostic;
        this.configUrl = configUrl == null ? "" : configUrl;
        this.fallbackCode = fallbackCode == null ? "" : fallbackCode;
        this.fallbackError = fallbackError == null ? "" : fallbackError;
        this.fallbackDiagnostic = fallbackDiagnostic == null ? "" : fallbackDiagnostic;
    }

    /**
     * In a failure result ok is false and config is null, so toJson must not reach the config
     * fields for it.
     */
    public static UpdateDecision fallback(String code, String error, String diagnostic, String configUrl) {
        return new UpdateDecision(
                false, CONFIG_ERROR, null, false, code, error, diagnostic, configUrl, "", "", "");
    }

    public static UpdateDecision fromConfig(
            UpdateConfig config, boolean cached, String configUrl) {
        return new UpdateDecision(
                true,
                decide(config),
                config,
                cached,
                "",
                "",
                "",
                configUrl,
                "",
                "",
                "");
    }

    // Maintenance wins, then the minimum supported version, then the configured update mode.
    private static int decide(UpdateConfig config) {
        // Examples with current version 201: maintenance enabled gives MAINTENANCE whatever the
        // versions; minimum 205 gives FORCE_UPDATE even with mode none; mode optional with latest
        // 202 gives OPTIONAL_UPDATE; latest 201 with minimum 201 gives NO_UPDATE.
        if (config.maintenance.enabled) {
            return MAINTENANCE;
        }
        if (CURRENT_VERSION_CODE < config.minimumSupportedVersionCode) {
            return FORCE_UPDATE;
        }
        // Mode-based updates need the latest version to be strictly newer than 201; mode none
        // always falls through to NO_UPDATE here.
        if (config.updateMode == UpdateMode.FORCE
                && config.versionCode > CURRENT_VERSION_CODE) {
            return FORCE_UPDATE;
        }
        if (config.updateMode == UpdateMode.OPTIONAL
                && config.versionCode > CURRENT_VERSION_CODE) {
            return OPTIONAL_UPDATE;
        }
        return NO_UPDATE;
    }

    public final String toJson() {
        try {
            JSONObject root = new JSONObject();
            root.put("ok", ok);
            root.put("decision", decisionName(decision));
            root.put("currentVersionCode", CURRENT_VERSION_CODE);
            root.put("cached", cached);
            root.put("configUrl", configUrl);
            // remoteFallback is written for every result, including failures.
            root.put("remoteFallback", !fallbackCode.isEmpty());
            // Failures return early with only the error fields, because config is null for them.
            if (!ok) {
                root.put("code", code);
                root.put("error", error);
                root.put("diagnostic", diagnostic);
                return root.toString();
            }
            if (!fallbackCode.isEmpty()) {
                root.put("fallbackCode", fallbackCode);
                root.put("fallbackError", fallbackError);
                root.put("fallbackDiagnostic", fallbackDiagnostic);
            }
            root.put("updateMode", UpdateMode.modeName(config.updateMode));
            root.put("latestVersionCode", config.versionCode);
            root.put("latestVersionName", config.latestVersionName);
            root.put("minimumSupportedVersionCode", config.minimumSupportedVersionCode);
            root.put("title", config.title);
            root.put("message", config.message);
            root.put("apkSize", config.apkSize);
            root.put("sha256", config.sha256);
            root.put("publishedAt", config.publishedAt);

            JSONArray notes = new JSONArray();
            for (int index = 0; index < config.releaseNotes.size(); index++) {
                notes.put(config.releaseNotes.get(index));
            }
            root.put("releaseNotes", notes);

            JSONArray channels = new JSONArray();
            for (int index = 0; index < config.downloadChannels.size(); index++) {
                DownloadChannel source =
                        ((DownloadChannel) config.downloadChannels.get(index));
                JSONObject item = new JSONObject();
                item.put("name", source.name);
                item.put("url", source.url);
                item.put("primary", source.primary);
                channels.put(item);
            }
            root.put("downloadChannels", channels);

            JSONObject maintenance = new JSONObject();
            maintenance.put("enabled", config.maintenance.enabled);
            maintenance.put("title", config.maintenance.title);
            maintenance.put("message", config.maintenance.message);
            root.put("maintenance", maintenance);
            // The constructor keeps these strings from being blank, so they parse as objects; a
            // JSONException anywhere in this method yields the fixed error JSON below.
            root.put("platformPolicies", new JSONObject(config.platformPolicies));
            root.put("parserServices", new JSONObject(config.parserServices));
            return root.toString();
        } catch (JSONException error) {
            return "{\"ok\":false,\"decision\":\"CONFIG_ERROR\","
                    + "\"code\":\"UPDATE_CONFIG_INVALID\","
                    + "\"error\":\"更新配置无效\","
                    + "\"diagnostic\":\"update:json\"}";
        }
    }

    /**
     * Maps decision codes 1 to 5 to their names; any other code throws.
     */
    private static String decisionName(int decision) {
        switch (decision) {
            case NO_UPDATE:
                return "NO_UPDATE";
            case OPTIONAL_UPDATE:
                return "OPTIONAL_UPDATE";
            case FORCE_UPDATE:
                return "FORCE_UPDATE";
            case CONFIG_ERROR:
                return "CONFIG_ERROR";
            case MAINTENANCE:
                return "MAINTENANCE";
            default:
                throw new NullPointerException();
        }
    }
}
