/*
 * Produces an UpdateDecision from the remote update config. Unless forceRefresh is set, it prefers
 * a cached copy less than a day old. A fresh fetch that parses is written to preferences together
 * with its fetch time. When fetching or parsing throws a ConfigException, a cached copy of any age
 * is used if it still parses; otherwise a fallback decision carries the error. load casts both
 * fields to ConfigFetcher, so it needs the Object constructor with such values.
 */
package app.bridge;

import app.analytics.PreferenceStore;
import app.remoteconfig.CachedConfig;
import app.remoteconfig.ConfigException;
import app.remoteconfig.ConfigFetcher;
import app.remoteconfig.UpdateConfig;
import app.remoteconfig.UpdateDecision;

public final class UpdateConfigLoader {
   public final Object source;
   public final Object store;

   public UpdateConfigLoader(Object source, Object store) {
      this.source = source;
      this.store = store;
   }

   public UpdateConfigLoader(String first, String second) {
      this.source = first == null ? "" : first;
      this.store = second == null ? "" : second;
   }

   public UpdateDecision load(boolean forceRefresh, long nowMillis) {
      ConfigFetcher source = (ConfigFetcher) this.source;
      // source.configSource must hold a String, and store.configSource a PreferenceStore, as the
      // cast further down requires.
      String sourceName = (String) source.configSource;
      ConfigFetcher store = (ConfigFetcher) this.store;
      if (!forceRefresh) {
         CachedConfig cached = store.getCached();
         // Cached configs older than one day are ignored
         UpdateDecision cachedDecision = this.cachedIfFresh(cached == null || nowMillis - cached.fetchedAt > 86_400_000L ? null : cached);
         if (cachedDecision != null) {
            return cachedDecision;
         }
      }

      try {
         // Any ConfigException from fetch or parse goes to the catch; other exceptions propagate.
         UpdateConfig config = UpdateConfig.parse(source.fetch());
         String rawJson = config.rawJson;
         // The raw JSON and the time are written only after parsing succeeded, so an unparseable
         // response never replaces the cache; a null rawJson is stored as "".
         String storedJson = rawJson == null ? "" : rawJson;
         ((PreferenceStore) store.configSource).preferences.edit()
               .putString("update_config_raw_json", storedJson)
               .putLong("update_config_fetched_at", nowMillis)
               .apply();
         // Passing false here, against true in cachedIfFresh, tells a freshly fetched decision
         // from a cached one.
         return UpdateDecision.fromConfig(config, false, sourceName);
      } catch (ConfigException error) {
         // No age check applies here, so a cache older than one day can still serve after a failed
         // fetch.
         UpdateDecision cachedDecision = this.cachedIfFresh(store.getCached());
         if (cachedDecision != null) {
            // Only an ok cached decision is rebuilt, with the fourth flag set and the fetch
            // error's code, message and diagnostic attached; a non-ok one is returned as is.
            if (cachedDecision.ok) {
               cachedDecision = new UpdateDecision(true, cachedDecision.decision, cachedDecision.config, true,
                     cachedDecision.code, cachedDecision.error, cachedDecision.diagnostic, cachedDecision.configUrl,
                     error.code, error.getMessage(), error.diagnostic);
            }
            return cachedDecision;
         }
         // Reached only when there is no cache or the cached JSON no longer parses.
         return UpdateDecision.fallback(error.code, error.getMessage(), error.diagnostic, sourceName);
      }
   }

   public UpdateDecision cachedIfFresh(CachedConfig cached) {
      if (cached == null) {
         return null;
      }
      try {
         // The method does no age check itself; load does that. A cached config that fails to
         // parse is treated as absent.
         return UpdateDecision.fromConfig(UpdateConfig.parse(cached.rawJson), true, (String) ((ConfigFetcher) this.source).configSource);
      } catch (ConfigException error) {
         return null;
      }
   }
}
