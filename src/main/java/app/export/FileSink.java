/*
 * Writes an export to a public external-storage folder on older devices and then asks the media
 * scanner to index it. The sink is used in order: open() creates the subfolder if needed and picks
 * an unused file name, and then finish() or discard() acts on the file remembered from that call.
 */
package app.export;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class FileSink implements OutputTarget {
        /**
         * Set by open() and read by finish() and discard(), so it is only meaningful after open().
         */
        public File file;
        public final int mode;
        public final Context context;
        public final String displayName;
        // Mode 0 writes to the public movies folder, any other mode to the public pictures folder.
        public FileSink(Context context, String displayName, int mode) { this.mode = mode; this.context = context; this.displayName = displayName; }

        /**
         * Creates the shared subfolder on first use and picks a name through
         * MediaExporter.uniqueFile, so an earlier export with the same title is never overwritten.
         */
        @Override public OutputStream open() throws IOException {
            boolean movies = mode == 0;
            File directory = Environment.getExternalStoragePublicDirectory(movies ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
            directory = new File(directory, "水印鸭");
            if (!directory.exists() && !directory.mkdirs()) throw new IOException(movies ? "Cannot create public movies directory" : "Cannot create public pictures directory");
            file = MediaExporter.uniqueFile(directory, displayName);
            return new FileOutputStream(file);
        }
        /**
         * Removes any partial file and clears the reference, so a second call does nothing.
         */
        @Override public void discard() { if (file != null) file.delete(); file = null; }
        /**
         * Must follow a successful open(), since the scan uses the file path chosen there and the
         * MIME type derived from the display name.
         */
        @Override public ExportResult finish(long bytes) {
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{MediaExporter.mimeTypeOf(displayName)}, null);
            return new ExportResult(true, "保存完成", bytes);
        }
    }
