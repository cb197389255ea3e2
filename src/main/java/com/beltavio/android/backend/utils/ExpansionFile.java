/*
 * Immutable value holding one expansion file's kind (main or patch), its version and its size in
 * bytes; all three are final and set only by the constructor.
 */
package com.beltavio.android.backend.utils;

/**
 * An APK expansion file the app needs: main or patch, with the app version it belongs to and its
 * size in bytes. A version or size of 0 means no such file is needed.
 */
public class ExpansionFile {
    public final boolean isMain;
    public final int fileVersion;
    public final long fileSize;

    public ExpansionFile(boolean isMain, int fileVersion, long fileSize) {
        this.isMain = isMain;
        this.fileVersion = fileVersion;
        this.fileSize = fileSize;
    }
}
