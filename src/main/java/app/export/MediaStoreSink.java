/*
 * Writes an export into the shared MediaStore collections on Android Q and newer. open() inserts a
 * hidden pending row under the shared subfolder of Pictures or Movies and returns its output
 * stream. finish() clears the pending flag to publish the row, and discard() deletes it. Both act
 * on the URI remembered from open(), so open() must come first.
 */
package app.export;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public final class MediaStoreSink implements OutputTarget {
        public final int mode;
        public final String displayName;
        /**
         * Held as Object and cast back to Context on each use.
         */
        public final Object context;
        /**
         * The row inserted by open(). It stays set until discard() clears it, and finish() updates
         * it.
         */
        public Comparable pendingUri;

        // Mode 0 stores an image, any other mode stores a video.
        public MediaStoreSink(Context context, String displayName, int mode) {
            this.mode = mode;
            this.context = context; this.displayName = displayName;
        }

        @Override public OutputStream open() throws IOException {
            boolean image = mode == 0;
            ContentResolver resolver = ((Context) context).getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MediaExporter.mimeTypeOf(displayName));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, (image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES) + File.separator + "水印鸭");
            // A pending row stays hidden from other apps until finish() clears the flag.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            // Stored before the null check so that a failed stream open can still discard the
            // inserted row.
            pendingUri = uri;
            if (uri == null) throw new IOException(image ? "MediaStore image insert failed" : "MediaStore insert failed");
            OutputStream output = resolver.openOutputStream(uri, "w");
            // Deletes the row just inserted, so a stream that fails to open leaves no empty
            // gallery entry.
            if (output == null) { discard(); throw new IOException(image ? "MediaStore image output failed" : "MediaStore output failed"); }
            return output;
        }

        /**
         * Deletes the pending row and forgets it, so repeated calls do nothing.
         */
        @Override public void discard() {
            if (pendingUri != null) {
                ((Context) context).getContentResolver().delete((Uri) pendingUri, null, null);
                pendingUri = null;
            }
        }

        /**
         * Publishes the row by setting IS_PENDING back to 0.
         */
        @Override public ExportResult finish(long bytes) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            ((Context) context).getContentResolver().update((Uri) pendingUri, values, null, null);
            return new ExportResult(true, "保存完成", bytes);
        }

        // Carries build metadata instead of a MediaStore target.
        public MediaStoreSink() {
            mode = 2;
            displayName = "2.0";
            context = "com.shuiyinya.app";
            pendingUri = "release";
        }
    }
