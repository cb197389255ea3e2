/*
 * Accepts regular files whose name ends in the given extension, ignoring case; directories are
 * always rejected.
 */
package at.ixdavan.bauinf.io;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name ends with "." and the extension, in any case.
 */
public class ExtensionFileFilter implements FileFilter {
    private final String extension;

    public ExtensionFileFilter(String extension) {
        this.extension = extension;
    }

    @Override
    public boolean accept(File f) {
        // Both sides are lower-cased, so extension "png" accepts "A.PNG". The added dot keeps
        // "mapng" from matching "png".
        return f.isFile() && f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
    }
}
