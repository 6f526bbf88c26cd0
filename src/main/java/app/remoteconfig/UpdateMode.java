/*
 * Converts update mode text to codes 1 to 3 and back. parseMode matches trimmed, lower-cased input
 * against the modeName of the first three JsonPoster.updateModes entries.
 */
package app.remoteconfig;

import app.bridge.JsonPoster;

import java.util.Locale;

public abstract class UpdateMode {
    static final int NONE = 1;
    static final int OPTIONAL = 2;
    static final int FORCE = 3;

    public static int parseMode(String raw) throws ConfigException {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        // Only three entries are copied, so that array must hold at least three; the first entry
        // whose name matches wins.
        int[] modes = new int[3];
        System.arraycopy(JsonPoster.updateModes, 0, modes, 0, 3);
        for (int mode : modes) {
            if (modeName(mode).equals(value)) {
                return mode;
            }
        }
        throw ConfigException.invalid("update:invalid:updateMode");
    }

    public static String modeName(int mode) {
        switch (mode) {
            case NONE:
                return "none";
            case OPTIONAL:
                return "optional";
            case FORCE:
                return "force";
            default:
                throw new NullPointerException();
        }
    }
}
