/*
 * Checks that QrCodeParser reads start and end points from the named entries of a code text. A
 * missing, unknown or non-numeric entry gives null.
 */
package com.beltavio.android.backend.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import at.ixdavan.bauinf.utils.GeoPoint;

import org.junit.Test;

public class QrCodeParserTest {

    @Test
    public void startAndEndComeFromTheirEntries() {
        // Entries are separated by ';' and each is name=latitude,longitude with an optional third
        // height value.
        String code = "start=48.208,16.373,3.5;end=48.2081,16.3735";
        GeoPoint start = QrCodeParser.parseStartPosition(code);
        assertEquals(48.208, start.getLatitude(), 1e-9);
        assertEquals(16.373, start.getLongitude(), 1e-9);
        assertEquals(3.5, start.getZ(), 0);
        GeoPoint end = QrCodeParser.parseEndPosition(code);
        assertEquals(16.3735, end.getLongitude(), 1e-9);
        // The end entry has only two numbers, so its height comes out as 0.
        assertEquals(0, end.getZ(), 0);

        // No end entry gives null for the end, even though a start entry is present.
        assertNull(QrCodeParser.parseEndPosition("start=48.208,16.373"));
        assertNull(QrCodeParser.parseStartPosition("https://example.org/"));
        // A start entry whose value is not a number also gives null instead of throwing.
        assertNull(QrCodeParser.parseStartPosition("start=north"));
    }
}
