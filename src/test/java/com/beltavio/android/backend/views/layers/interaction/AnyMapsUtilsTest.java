/*
 * Checks that AnyMapsUtils opens a maps app. One point gives a view intent carrying the URL from
 * AppUtils.buildMapsUrl; a start and a destination give a directions URL with each point as a
 * latitude,longitude pair. The intents are read back from the activity given to AppUtils as its
 * context.
 */
package com.beltavio.android.backend.views.layers.interaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import at.ixdavan.bauinf.utils.GeoPoint;

import com.beltavio.android.backend.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnyMapsUtilsTest {
    @Test
    public void destinationAndRouteOpenAMapsAppWithTheCoordinates() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.setContext(a);
        // the hall's entrance, as the route button passes it: UTM metres of its zone
        GeoPoint entrance = new GeoPoint(48.208, 16.373);
        // The destination is rebuilt from UTM easting, northing and zone, so its latitude and
        // longitude have to be converted back; the asserts below allow 1e-6 degrees.
        AnyMapPoint destination = AnyMapPoint.build(new GeoPoint(entrance.getX(), entrance.getY(),
            entrance.getZone(), entrance.getZoneNumber()));
        AnyMapPoint start = AnyMapPoint.build(new GeoPoint(48.2, 16.37));

        AnyMapsUtils.navToAnyMapInGoogleMaps(destination);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(AppUtils.buildMapsUrl(destination.latitude, destination.longitude), intent.getDataString());
        assertEquals(48.208, destination.latitude, 1e-6);
        assertEquals(16.373, destination.longitude, 1e-6);

        AnyMapsUtils.navToAnyMapInGoogleMaps(start, destination);
        intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The destination part is joined with Double.toString, so the URL carries Java's default
        // decimal form of each coordinate.
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=48.2,16.37&destination="
            + destination.latitude + "," + destination.longitude, intent.getDataString());
    }
}
