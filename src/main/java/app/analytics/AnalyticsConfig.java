/*
 * Holds the analytics upload settings: an on/off flag, an endpoint, a sample rate and a collector
 * key. The constructor normalizes every value, so later checks never see a null string or a rate
 * outside 0..1. fromJson builds an instance from a JSON object. isActive decides whether uploading
 * is allowed at all, and isSampled decides, the same way every time, which keys fall inside the
 * sample.
 */
package app.analytics;

import java.util.Locale;

import org.json.JSONObject;

public final class AnalyticsConfig {
   public static final AnalyticsConfig DISABLED = new AnalyticsConfig(false, "", 1.0, "");
   public final boolean enabled;
   public final String endpoint;
   public final double sampleRate;
   public final String collectorKey;

   public AnalyticsConfig(boolean enabled, String endpoint, double sampleRate, String collectorKey) {
      this.enabled = enabled;
      this.endpoint = endpoint == null ? "" : endpoint.trim();
      double rate = sampleRate;
      // A NaN or infinite rate falls back to 1.0, which samples everything. Finite rates are
      // clamped, so -0.5 becomes 0.0 and 2.0 becomes 1.0.
      if (!Double.isNaN(rate) && !Double.isInfinite(rate)) {
         if (rate < 0.0) {
            rate = 0.0;
         } else if (rate > 1.0) {
            rate = 1.0;
         }
      } else {
         rate = 1.0;
      }

      this.sampleRate = rate;
      this.collectorKey = collectorKey != null ? collectorKey.trim() : "";
   }

   public static AnalyticsConfig fromJson(JSONObject obj) {
      if (obj == null) {
         return DISABLED;
      }
      // "collectorKey" wins, and "writeKey" is read only as its default. A missing "sampleRate"
      // gives 1.0, and a null object gives DISABLED.
      return new AnalyticsConfig(obj.optBoolean("enabled", false), obj.optString("endpoint", ""),
            obj.has("sampleRate") ? obj.optDouble("sampleRate", 1.0) : 1.0,
            obj.optString("collectorKey", obj.optString("writeKey", "")));
   }

   public final boolean isActive() {
      return this.enabled && this.sampleRate > 0.0 && this.endpoint.toLowerCase(Locale.ROOT).startsWith("https://") && !this.collectorKey.isEmpty();
   }

   public final boolean isSampled(String key) {
      if (this.sampleRate >= 1.0) {
         return true;
      }
      if (this.sampleRate <= 0.0) {
         return false;
      }
      int hash = key == null ? 0 : key.hashCode();
      // Masking the sign bit keeps the hash non-negative, and dividing scales it into 0..1, so a
      // given key always gets the same answer. Example: a masked hash of MAX_VALUE/4 gives 0.25,
      // which is sampled at rate 0.3 but not at 0.2. A null key hashes to 0 and is sampled at any
      // rate above 0.
      return (double) (hash & Integer.MAX_VALUE) / Integer.MAX_VALUE < this.sampleRate;
   }
}
