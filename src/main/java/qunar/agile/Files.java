/*
 * Reads a character stream whole into one String, 2048 chars at a time, and always closes the
 * reader, even when a read throws.
 */
package qunar.agile;

import java.io.IOException;
import java.io.Reader;

public class Files {

    /**
     * Reads the reader to its end and closes it.
     */
    public static String readString(Reader reader) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[2048];
            for (int len; (len = reader.read(buffer)) != -1;) {
                sb.append(buffer, 0, len);
            }
            return sb.toString();
        } finally {
            reader.close();
        }
    }
}
