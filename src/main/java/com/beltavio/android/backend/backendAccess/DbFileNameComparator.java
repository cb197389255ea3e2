/*
 * Sorts database files by the app name DbFileNames keeps for each file name, ignoring case; a file
 * without a known app name sorts by its own file name.
 */
package com.beltavio.android.backend.backendAccess;

import com.beltavio.android.backend.utils.DbFileNames;

import java.io.File;
import java.util.Comparator;

final class DbFileNameComparator implements Comparator<File> {

    @Override
    public int compare(File o1, File o2) {
        return compareFiles(o1, o2);
    }

    public int compareFiles(File o1, File o2) {
        String name1 = o1.getName();
        String name2 = o2.getName();
        String displayName1 = DbFileNames.getAppName(name1);
        String displayName2 = DbFileNames.getAppName(name2);
        // Example: a file "b.h2.db" with no app name sorts after an app named "Alpha".
        if (displayName1 == null) {
            displayName1 = name1;
        }
        if (displayName2 == null) {
            displayName2 = name2;
        }
        return String.CASE_INSENSITIVE_ORDER.compare(displayName1, displayName2);
    }

}
