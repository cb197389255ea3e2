/*
 * Reads the field's string value as a file path, and gives null instead of a File for an empty
 * value.
 */
package com.beltavio.android.lbs.poi.forms;

import java.io.File;

/**
 * A form field holding a file, such as a photo; its value is the file's path.
 */
public class BinaryField extends AbstractFormField {

    /**
     * @return the file, or null when the field has no value
     */
    public File getFile() {
        String path = getValue();
        return path.isEmpty() ? null : new File(path);
    }
}
