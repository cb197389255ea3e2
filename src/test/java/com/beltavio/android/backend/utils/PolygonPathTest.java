/*
 * Checks that PolygonPath's point test and bounds follow a transform. A square is tested before
 * and after a translation.
 */
package com.beltavio.android.backend.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

@RunWith(RobolectricTestRunner.class)
public class PolygonPathTest {

    @Test
    public void transformMovesThePolygonItTests() {
        // A 2 by 2 square with corners taken counterclockwise from the origin.
        PolygonPath square = new PolygonPath(new ArrayList<Vector2D>(Arrays.asList(
                new Vector2D(0, 0), new Vector2D(2, 0), new Vector2D(2, 2), new Vector2D(0, 2))), 1);
        assertTrue(square.contains(1, 1));
        assertFalse(square.contains(3, 1));
        assertEquals(0, square.getBounds().x, 0);

        // The matrix rows are (1,0,10), (0,1,0), (0,0,1), a translation by 10 along x. Corner
        // (0,0) moves to (10,0) and inside point (1,1) to (11,1).
        square.applyTransform(new Matrix3x3(1, 0, 10, 0, 1, 0, 0, 0, 1));
        assertTrue(square.contains(11, 1));
        assertFalse(square.contains(1, 1));
        // The left edge of the bounds moves with the shape, from 0 to 10.
        assertEquals(10, square.getBounds().x, 0);
    }
}
