package com.beltavio.android.res;

import com.beltavio.android.backend.ViewIds;

/**
 * The view ids of ViewIds under this name.
 */
public final class Ids extends ViewIds {
}
