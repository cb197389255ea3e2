/*
 * Maps one availability element with an optional firstDate and lastDate. ScreenEntry.isAvailableOn
 * treats a missing bound as open.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "availability")
class Availability {
    @Attribute(name = "firstDate", required = false)
    public AvailabilityDate firstDate;

    @Attribute(name = "lastDate", required = false)
    public AvailabilityDate lastDate;

    /**
     * A no-argument constructor, so the XML mapper can create the object by reflection.
     */
    private Availability() {
    }
}
