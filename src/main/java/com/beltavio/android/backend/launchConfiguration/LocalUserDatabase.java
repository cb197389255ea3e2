package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Root;

/**
 * a local database entry of the user
 */
@Root(name = "localUserDatabase")
public class LocalUserDatabase extends DbEntry {
}
