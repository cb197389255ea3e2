package com.beltavio.android.backend;

/**
 * The layout ids of AppLayouts under this name.
 */
public final class Layouts extends AppLayouts {
}
