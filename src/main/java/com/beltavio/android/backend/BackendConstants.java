/*
 * Declares no members, and being final it cannot be subclassed to gain any.
 */
package com.beltavio.android.backend;

public final class BackendConstants {
}
