/*
 * Carries the HTTP status code of one upload attempt, or 0 when no response was received.
 */
package app.analytics;

public final class UploadResult {
   public static final UploadResult EMPTY = new UploadResult(0, "", 0L);
   public final int statusCode;

   public UploadResult(int statusCode, String diagnostic, long elapsedMs) {
      this.statusCode = statusCode;
   }
}
