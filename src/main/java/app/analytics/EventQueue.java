/*
 * Persists pending event JSON strings as one JSON array in the PreferenceStore under
 * "analytics_queue_json", capped at maxSize entries. Each operation loads the whole array, edits
 * the list and writes it all back. Every method is synchronized on the queue, so these
 * read-modify-write cycles do not interleave.
 */
package app.analytics;

import java.util.ArrayList;

import org.json.JSONArray;

public final class EventQueue {
   public final PreferenceStore store;
   public final int maxSize;

   public EventQueue(PreferenceStore preferenceStore) {
      this.store = preferenceStore;
      // Math.max(1, 100) evaluates to 100.
      this.maxSize = Math.max(1, 100);
   }

   public final synchronized void enqueue(String eventJson) {
      ArrayList<String> queue = this.loadQueue();
      queue.add(eventJson == null ? "{}" : eventJson);

      // Overflow drops the oldest entries first: the 101st add removes index 0.
      while (queue.size() > this.maxSize) {
         queue.remove(0);
      }

      this.saveQueue(queue);
   }

   public final synchronized void saveQueue(ArrayList<String> queue) {
      JSONArray array = new JSONArray();
      // Also keeps only the newest maxSize entries when a caller passes a longer list, and writes
      // "{}" for null entries.
      for (int index = Math.max(0, queue.size() - this.maxSize); index < queue.size(); ++index) {
         array.put(queue.get(index) == null ? "{}" : queue.get(index));
      }

      this.store.saveString("analytics_queue_json", array.toString());
   }

   public final synchronized void refresh() {
      this.loadQueue().size();
   }

   public final synchronized ArrayList<String> loadQueue() {
      String stored = this.store.preferences.getString("analytics_queue_json", "[]");
      String json = stored == null ? "[]" : stored;
      try {
         JSONArray array = new JSONArray(json);
         ArrayList<String> queue = new ArrayList<>();
         for (int index = 0; index < array.length(); index++) {
            String event = array.optString(index, "");
            // Blank entries are skipped; non-string array values come back as their string form
            // from optString.
            if (!event.trim().isEmpty()) {
               queue.add(event);
            }
         }
         return queue;
      } catch (Exception e) {
         // Stored queue is unreadable: reset it
         this.saveQueue(new ArrayList<>());
         return new ArrayList<>();
      }
   }
}
