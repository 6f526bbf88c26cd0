/*
 * Holds one cached configuration JSON string and the time it was fetched.
 */
package app.remoteconfig;

public final class CachedConfig {
    public final String rawJson;
    public final long fetchedAt;

    public CachedConfig(String rawJson, long fetchedAt) {
        this.rawJson = rawJson;
        this.fetchedAt = fetchedAt;
    }
}
