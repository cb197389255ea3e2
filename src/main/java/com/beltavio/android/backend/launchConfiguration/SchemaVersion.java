/*
 * Keeps the schemaVersion attribute as trimmed text, with no further parsing or checking. As a
 * Transform it writes the stored text back unchanged.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.transform.Transform;

class SchemaVersion implements Transform<SchemaVersion> {
    public final String value;

    @Override
    public SchemaVersion read(String value) {
        return parse(value);
    }

    @Override
    public String write(SchemaVersion value) {
        return format(value);
    }

    public SchemaVersion(String value) {
        this.value = value;
    }

    public SchemaVersion parse(String s) {
        return new SchemaVersion(s.trim());
    }

    public String format(SchemaVersion schemaVersion) {
        return schemaVersion.value;
    }
}
