package com.beltavio.android.resources;

/**
 * The drawable ids of res.Drawables under this name.
 */
public final class Drawables extends com.beltavio.android.res.Drawables {
}
