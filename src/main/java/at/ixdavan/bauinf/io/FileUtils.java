/*
 * Picks a file name that is not taken yet in a directory by numbering duplicates. Only the
 * directory is created, never the file.
 */
package at.ixdavan.bauinf.io;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * A file in the directory that does not exist yet: "baseName.suffix", or else
     * "baseName_1.suffix", "baseName_2.suffix" and so on. The directory is made when missing.
     */
    public static File createFile(String directory, String baseName, String suffix) {
        File dir = new File(directory);
        // Creates any missing parent directories as well; an existing directory is left as it is.
        dir.mkdirs();
        File file = new File(dir, baseName + "." + suffix);
        // Example: if report.txt and report_1.txt both exist, the loop tries report_1.txt and then
        // report_2.txt, and returns report_2.txt.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, baseName + "_" + i + "." + suffix);
        }
        return file;
    }
}
