/*
 * Runs the InsuredHealthCounseling screen under Robolectric shadows for location, sensors,
 * telephony and geocoding. A GPS fix built before each test is fed in through the location
 * manager, and the geocoder shadow answers with a fixed two-line address. The tests check the
 * displayed fix, the compass heading, the call button's confirm, text and dial sequence, the
 * GPS-off dialogs and the maps button. Address and time are filled in by a background task, so
 * tests that need them poll the views while draining the main looper.
 */
package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.InsurancePolicy.InsurancePolicyAccess;
import com.beltavio.android.lbs.activities.InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InsuredHealthCounselingTest.AnsweringGeocoder.class)
public class InsuredHealthCounselingTest {

    /** A geocoder that knows one address. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Replaces Geocoder.getFromLocation: whatever the coordinates and maxResults, it returns
         * one German-locale address with two lines.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.GERMANY);
            address.setAddressLine(0, "Stephansplatz 1");
            address.setAddressLine(1, "1010 Wien");
            return Arrays.asList(address);
        }
    }

    private Activity appContext;
    /**
     * The fix every test feeds in; its time is set when it is built, so the test can compute the
     * time the screen should show.
     */
    private Location fix;

    @Before
    public void setUp() {
        appContext = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.setContext(appContext);
        // Grants fine location to the application so the screen's location requests are permitted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.20849);
        fix.setLongitude(16.37208);
        // An accuracy of 12 shows as "12.0 m" on screen and as 12 in the text message.
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
    }

    private static LocationManager locationManager(Context c) {
        return (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Enables GPS before the screen starts and idles the main looper so the screen's startup work
     * runs, then delivers the fix. It then polls up to 100 times, 50 ms apart (5 s in all), until
     * the time view shows the fix's time, idling the looper each round to run what the background
     * task posted. It returns even if the time never arrives, leaving the caller's asserts to
     * fail.
     */
    private InsuredHealthCounseling startWithFix() throws InterruptedException {
        shadowOf(locationManager(appContext)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        InsuredHealthCounseling activity = Robolectric.buildActivity(InsuredHealthCounseling.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locationManager(activity)).simulateLocation(fix);
        // the address and then the time arrive from a background task
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date(fix.getTime()));
        for (int i = 0; i < 100 && !time.equals(text(activity, R.id.time)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void fixShowsTimePositionAccuracyAndAddress() throws Exception {
        InsuredHealthCounseling activity = startWithFix();
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(fix.getTime())), text(activity, R.id.time));
        // Coordinates appear with all the decimals they were given, followed by a degree sign.
        assertEquals("48.20849º", text(activity, R.id.latitude));
        assertEquals("16.37208º", text(activity, R.id.longitude));
        assertEquals("12.0 m", text(activity, R.id.accuracy));
        assertEquals("Stephansplatz 1", text(activity, R.id.addressTextLine1));
        assertEquals("1010 Wien", text(activity, R.id.addressTextLine2));
    }

    @Test
    public void compassTurnsWithTheSensors() {
        SensorManager sensors = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are added before the screen is built, so it can find them when it registers
        // its listeners.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        InsuredHealthCounseling activity = Robolectric.buildActivity(InsuredHealthCounseling.class).setup().get();

        // Gravity of 9.81 along z alone means the device lies flat, screen up.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.81f}).setTimestamp(1).build());
        // the magnetic field along the device's x axis: north lies to its right
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[] {20f, 0f, -40f}).setTimestamp(2).build());
        // With the device flat and north to its right, the heading shows as 270º with the letter
        // W.
        assertEquals("270º W", text(activity, R.id.degreeNorthDirection));
        // An animation is attached to the north arrow once a heading has been computed.
        assertNotNull(activity.findViewById(R.id.northArrow).getAnimation());
    }

    @Test
    public void callWithSimReadyConfirmsThenTextsTheDataThenDials() throws Exception {
        InsurancePolicyAccess policy = new InsurancePolicyAccess();
        // Stores the policy fields that the text message carries.
        policy.setTagValue(InsuranceDataTag.INSURANCE_POLICY_NUMBER, "P-12345");
        policy.setTagValue(InsuranceDataTag.INSURANCE_USER_TELEPHONE_NUMBER, "+43 1 000002");
        policy.setTagValue(InsuranceDataTag.INSURANCE_USER_SURNAME, "Muster");
        policy.setTagValue(InsuranceDataTag.INSURANCE_USER_GIVEN_NAME, "Anna");
        // A ready SIM lets the call button go on to the confirm dialog; callWithoutSimTellsTheUser
        // covers the absent case.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        // the phone's SMS service, asked for the subscription (1) when a text is divided into parts
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Answers every ISms call by its return type: 1 for int, false for
                        // boolean, a new Binder for IBinder and null for everything else, void
                        // included.
                        Class<?> type = method.getReturnType();
                        return type == int.class ? 1 : type == boolean.class ? false : type == IBinder.class ? new Binder() : null;
                    }
                }));
        InsuredHealthCounseling activity = startWithFix();

        activity.findViewById(R.id.healthCounselingCallButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Contact the health counselling", shadowOf(confirm).getTitle().toString());
        // Confirming starts the text message first; idling runs what the click posted.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The text goes to a fixed counselling number, and the dial below goes to a different one.
        assertEquals("smsto:+43 1 000001", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // The fields, separated by semicolons: an HC tag, policy number, user phone, latitude and
        // longitude as given, surname, given name, accuracy in whole metres, an empty field, and
        // then the two address lines joined by a comma.
        assertEquals("HC;P-12345;+43 1 000002;48.20849;16.37208;Muster;Anna;12;;Stephansplatz 1,1010 Wien", body);
        // The body must fit in one standard 160-character SMS.
        assertTrue(body.length() <= 160);

        // Reporting the text step as done with RESULT_OK makes the screen start the dial intent.
        shadowOf(activity).receiveResult(sms, Activity.RESULT_OK, null);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+43 1 000000", dial.getDataString());
    }

    @Test
    public void afterTheLocationSettingsAnswerTheGpsDialogShowsAgain() {
        shadowOf(locationManager(appContext)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        InsuredHealthCounseling activity = Robolectric.buildActivity(InsuredHealthCounseling.class).setup().get();
        // Startup runs with GPS on; switching it off afterwards means that only a later location
        // request finds it off.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locationManager(appContext)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // the next location request finds the GPS off and opens the location settings
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Cancelling the settings screen leaves GPS off.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);

        // After the settings screen has answered, a manual refresh shows the GPS-off dialog again.
        activity.findViewById(R.id.refreshPosition).performClick();
        assertEquals(activity.getString(R.string.gps_is_turned_off),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void gpsTurnedOffWhileTheAddressIsFetchedClearsThePosition() throws Exception {
        shadowOf(locationManager(appContext)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        InsuredHealthCounseling activity = Robolectric.buildActivity(InsuredHealthCounseling.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locationManager(activity)).simulateLocation(fix);
        // Polls up to 100 times, 20 ms apart, for the address, which the background task posts
        // before the time.
        for (int i = 0; i < 100 && !"Stephansplatz 1".equals(text(activity, R.id.addressTextLine1)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the time follows the address a second later
        shadowOf(locationManager(appContext)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The refresh with GPS off happens while the time update is still pending.
        activity.findViewById(R.id.refreshPosition).performClick();
        // Waiting 1.5 s lets the delayed update come due; the idle then runs it, and the latitude
        // view shows "?" because there is no position.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("?", text(activity, R.id.latitude));
    }

    @Test
    public void callWithoutSimTellsTheUser() {
        // With no SIM, the call button shows a message dialog instead of the confirm dialog.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        InsuredHealthCounseling activity = Robolectric.buildActivity(InsuredHealthCounseling.class).setup().get();
        activity.findViewById(R.id.healthCounselingCallButton).performClick();
        assertEquals(activity.getString(R.string.please_check_telephone_functionality_of_device),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void showInMapsOpensTheMapAtTheFix() throws Exception {
        InsuredHealthCounseling activity = startWithFix();
        activity.findViewById(R.id.showInGoogleMapsButton).performClick();
        // The maps intent is started through the AppUtils context rather than the screen, so it is
        // read from appContext's shadow.
        Intent maps = shadowOf(appContext).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals(AppUtils.buildMapsUrl(48.20849, 16.37208), maps.getDataString());
    }
}
