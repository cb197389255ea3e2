/*
 * Holds six int constants naming attribute resources. The compiler copies each value into any
 * class that reads it.
 */
package com.beltavio.android.backend;

public final class AttrRes {
	public static final int buttonSize = 2130772251;
	public static final int circleCrop = 2130772206;
	public static final int colorScheme = 2130772252;
	public static final int imageAspectRatio = 2130772205;
	public static final int imageAspectRatioAdjust = 2130772204;
	public static final int scopeUris = 2130772253;
}
