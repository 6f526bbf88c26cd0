package app.remoteconfig;

import java.util.Locale;

public final class DownloadChannel {
    public final String url;
    public final String name;
    public final boolean primary;

    /**
     * A null url becomes empty, but name must be non-null because it is trimmed directly.
     */
    public DownloadChannel(String name, String url, boolean primary) {
        this.url = url == null ? "" : url.trim();
        this.name = name.trim();
        this.primary = primary;
    }

    public static boolean isHttpUrl(String value) {
        String text = (value == null ? "" : value.trim()).toLowerCase(Locale.ROOT);
        return text.startsWith("https://") || text.startsWith("http://");
    }
}
