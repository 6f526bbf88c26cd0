/*
 * Uploads the persisted event queue when the current config and sample key allow it. applyConfig
 * swaps in both values under the object lock and then tries a flush at once. flushQueue sends
 * events in order and writes back only those still to be retried. config and sampleKey are
 * volatile, so canUpload can read them without holding the lock.
 */
package app.analytics;

import java.util.ArrayList;

public final class AnalyticsDispatcher {
    public volatile AnalyticsConfig config = AnalyticsConfig.DISABLED;
    public volatile String sampleKey = "";
    public final EventQueue queue;
    public final EventUploader uploader;

    public AnalyticsDispatcher(EventQueue queue, EventUploader uploader) {
        this.queue = queue;
        this.uploader = uploader;
        // Loads the stored queue once at construction; loadQueue resets a stored queue that cannot
        // be parsed.
        queue.refresh();
    }

    public final synchronized void applyConfig(AnalyticsConfig config, String sampleKey) {
        this.config = config == null ? AnalyticsConfig.DISABLED : config;
        this.sampleKey = sampleKey == null ? "" : sampleKey;
        this.flushQueue();
    }

    public final boolean canUpload() {
        AnalyticsConfig currentConfig = this.config;
        String currentKey = this.sampleKey;
        String key;
        if (currentKey == null) {
            key = "";
        } else {
            key = currentKey.trim();
        }
        // A key that is blank after trimming blocks uploading even under an active config. The key
        // must also fall inside the sample.
        return !key.isEmpty() && currentConfig != null && currentConfig.isActive() && currentConfig.isSampled(key);
    }

    public final synchronized void flushQueue() {
        if (!this.canUpload()) {
            return;
        }
        ArrayList<String> pending = this.queue.loadQueue();
        if (pending.isEmpty()) {
            return;
        }
        ArrayList<String> remaining = new ArrayList<>();
        int index = 0;
        while (index < pending.size()) {
            String event = pending.get(index);
            // Starting from 3 means an exception thrown by send is handled like a retry-later
            // result.
            int result = 3;
            try {
                result = this.uploader.send(this.config.endpoint, this.config.collectorKey, event);
            } catch (Exception ignored) {
            }
            int statusCode = this.uploader.lastResult.statusCode;
            // Results 1 (accepted) and 2 (rejected) both drop the event; only 3 stops the loop.
            if (result != 3) {
                index++;
                continue;
            }
            // Upload should be retried later: keep this event and everything after it
            for (; index < pending.size(); index++) {
                remaining.add(pending.get(index));
            }
            break;
        }
        // The queue is written back even when every event went out, which stores an empty list.
        // Example: with 5 pending events and 3 returned for the third, events 3 to 5 are saved.
        this.queue.saveQueue(remaining);
    }
}
