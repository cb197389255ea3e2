/*
 * Three permission strings, each the value of BuildConfig.APPLICATION_ID followed by .permission.
 * and the field's own name, written out as literals, so changing that id leaves them unchanged.
 */
package com.beltavio.config;

public final class Permissions {
  public static final String C2D_MESSAGE = "com.beltavio.apps.baeumeUndStraeucher.permission.C2D_MESSAGE";
  public static final String RECEIVE_ADM_MESSAGE = "com.beltavio.apps.baeumeUndStraeucher.permission.RECEIVE_ADM_MESSAGE";
  public static final String UA_DATA = "com.beltavio.apps.baeumeUndStraeucher.permission.UA_DATA";
}
