/*
 * Persists string values in the given SharedPreferences, writing a null value as an empty string
 * and committing asynchronously through apply().
 */
package app.analytics;

import android.content.SharedPreferences;

public final class PreferenceStore {
    public final SharedPreferences preferences;

    public PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value == null ? "" : value).apply();
    }
}
