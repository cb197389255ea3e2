/*
 * Eleven int constants, numbered 2131230720 through 2131230730 one apart in declaration order,
 * which also follows the alphabetical order of their names; as static final literals they are
 * copied into callers at compile time.
 */
package com.beltavio.config;

public final class RawIds {
  public static final int backend_configuration = 2131230720;

  public static final int beep = 2131230721;

  public static final int change_frontend_configuration_according_to_app_here = 2131230722;

  public static final int default_predefined_subapp_configuration = 2131230723;

  public static final int email_form_template_example = 2131230724;

  public static final int empty_user_db_template_h2_db = 2131230725;

  public static final int form_template_example = 2131230726;

  public static final int frontend_configuration = 2131230727;

  /**
   * The two launcher_configuration constants differ only in their suffix and take adjacent values,
   * 2131230728 and 2131230729.
   */
  public static final int launcher_configuration_v2_0_0 = 2131230728;

  public static final int launcher_configuration_v2_1_0 = 2131230729;

  public static final int override_configuration = 2131230730;
}
