/*
 * Base for database items: a localized screen item plus a required dbId converted to a UUID by
 * UuidValue.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;

class DbEntry extends LocalizedItem
{
    @Attribute(name = "dbId", required = true)
    public UuidValue dbId;
}
