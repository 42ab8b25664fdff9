/*
 * Reads a whole file into memory in 8 KB chunks, or hands back an open stream for the caller to
 * consume and close.
 */
package lib.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileStreamUtil {

    /**
     * The whole content of the file at path.
     */
    public static byte[] readBytes(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Only the first len bytes are fresh, since the last chunk is usually partial.
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            // Runs on success and on a read error alike.
            in.close();
        }
    }

    /**
     * A stream on file; the caller closes it.
     */
    public static InputStream openInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }
}
