/*
 * Copies the nine double entries of a Matrix3x3, in the order m holds them, into a new
 * android.graphics.Matrix as floats.
 */
package com.beltavio.android.backend.views;

import android.graphics.Matrix;

import at.ixdavan.bauinf.utils.Matrix3x3;

/**
 * Turns the map's transforms into Android's.
 */
public final class MatrixUtils {
    private MatrixUtils() {
    }

    public static Matrix toAndroidMatrix(Matrix3x3 transform) {
        float[] values = new float[9];
        for (int i = 0; i < 9; i++) {
            // setValues reads the nine values row by row, so m has to hold them in that order.
            values[i] = (float) transform.m[i];
        }
        Matrix ret = new Matrix();
        ret.setValues(values);
        return ret;
    }
}
