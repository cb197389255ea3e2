/*
 * Keeps the dbId attribute as trimmed text plus the UUID parsed from it. Text that UUID.fromString
 * rejects prints a stack trace and leaves uuid null.
 */
package com.beltavio.android.backend.launchConfiguration;

import java.util.UUID;

import org.simpleframework.xml.transform.Transform;

public class UuidValue implements Transform<UuidValue> {
    public final String value;
    public final UUID uuid;

    @Override
    public UuidValue read(String value) {
        return parse(value);
    }

    @Override
    public String write(UuidValue value) {
        return format(value);
    }

    public UuidValue(String value) {
        this.value = value;
        // Uses a local variable first, so the final field is assigned exactly once whether or not
        // parsing succeeds.
        UUID uuid = null;
        if (value != null) {
            try {
                uuid = UUID.fromString(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.uuid = uuid;
    }

    public UuidValue parse(String s) {
        return new UuidValue(s.trim());
    }

    public String format(UuidValue uuidValue) {
        return uuidValue.value;
    }
}
