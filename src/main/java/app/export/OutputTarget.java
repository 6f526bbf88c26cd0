/*
 * Destination contract: call open(), then either finish() with the byte count or discard().
 */
package app.export;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputTarget {
    OutputStream open() throws IOException;
    void discard();
    ExportResult finish(long bytes);
}
