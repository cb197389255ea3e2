package com.beltavio.android.backend;

/**
 * The layout ids of AppLayouts under this name.
 */
public final class LayoutRes extends AppLayouts {
}
