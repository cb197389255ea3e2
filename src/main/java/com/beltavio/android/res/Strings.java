package com.beltavio.android.res;

import com.beltavio.android.backend.AppStrings;

/**
 * The string ids of AppStrings under this name.
 */
public final class Strings extends AppStrings {
}
