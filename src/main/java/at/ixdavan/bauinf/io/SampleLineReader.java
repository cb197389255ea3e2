/*
 * Reads a whole sample file into memory, optionally through gzip, then hands the stored lines out
 * in order through hasNext and nextLine, like a simple iterator.
 */
package at.ixdavan.bauinf.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * The lines of a recorded sample file, read whole when it is opened (so nothing is left open),
 * then handed out one by one.
 */
public class SampleLineReader {
    private final List<String> lines = new ArrayList<String>();
    private int next;

    /** @param compressed whether the file is gzip-compressed */
    public SampleLineReader(File file, boolean compressed) throws IOException {
        // If the gzip header is bad, the GZIPInputStream constructor throws before in is
        // reassigned, so the file stream is still the one closed in finally; otherwise closing the
        // gzip stream closes the file stream it wraps.
        InputStream in = new FileInputStream(file);
        try {
            if (compressed) {
                in = new GZIPInputStream(in);
            }
            // The text is decoded as UTF-8 whatever the platform default, and readLine drops the
            // line ends, whether \n, \r or \r\n.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            in.close();
        }
    }

    public boolean hasNext() {
        return next < lines.size();
    }

    public String nextLine() {
        // Precondition: hasNext is true; past the last line, get throws IndexOutOfBoundsException.
        return lines.get(next++);
    }
}
