/*
 * A java.io.FileFilter that also supplies a text to show the user next to the filter.
 */
package at.ixdavan.bauinf.io;

import java.io.FileFilter;

/**
 * A file filter with a text that tells the user which files it accepts.
 */
public interface DescribedFileFilter extends FileFilter {
    String getDescription();
}
