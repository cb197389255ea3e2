/*
 * Two int constants, 2131165184 and 2131165185, consecutive in declaration order.
 */
package com.beltavio.config;

public final class XmlIds {
  public static final int file_paths = 2131165184;

  public static final int preferences = 2131165185;
}
