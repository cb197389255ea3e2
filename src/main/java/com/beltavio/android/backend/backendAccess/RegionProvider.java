package com.beltavio.android.backend.backendAccess;

import at.ixdavan.bauinf.model.ips.Region;

/**
 * Looks up a Region by id. BELTAVIODatabaseAccess treats it as a map id and returns null when
 * nothing matches.
 */
public interface RegionProvider {

    public Region getRegion(int regionId);
}
