/*
 * Immutable outcome of one export: whether it succeeded, a message that is never null, and how
 * many bytes were written.
 */
package app.export;

public final class ExportResult {
    public final boolean success;
    public final String message;
    public final long bytes;

    public ExportResult(boolean success, String message, long bytes) {
        this.success = success;
        this.message = message == null ? "" : message;
        this.bytes = bytes;
    }

    /**
     * Builds an unsuccessful result with zero bytes.
     */
    public static ExportResult failure(String message, int responseCode) {
        return new ExportResult(false, message, 0L);
    }
}
