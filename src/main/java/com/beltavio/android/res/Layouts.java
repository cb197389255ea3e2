package com.beltavio.android.res;

import com.beltavio.android.backend.AppLayouts;

/**
 * The layout ids of AppLayouts under this name.
 */
public final class Layouts extends AppLayouts {
}
