package com.beltavio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.beltavio.android.backend.utils.expansionFile.ExpansionFileDownloaderActivity;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.InsurancePolicyErvAt;
import com.beltavio.android.lbs.activities.InsuredHealthCounseling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

/** The health counselling and policy screens and the expansion-file download, played through the host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostGeocoder.class)
public class InsuranceTest {

    AppHost host = new AppHost();
    ByteArrayOutputStream screen = new ByteArrayOutputStream();

    @Before
    public void freshProcess() {
        host.freshProcess(screen);
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private void openCounsellingFromTheLauncher() throws Exception {
        host.launch();
        host.play("start com.beltavio.android.lbs.activities.BELTAVIOLbsAppLauncher");
        host.play("grant");
        host.play("tap Health counselling");
        assertTrue(host.top() instanceof InsuredHealthCounseling);
    }

    @Test
    public void counsellingShowsTheFixAndHeadingOpensTheMapTextsAndDials() throws Exception {
        openCounsellingFromTheLauncher();
        host.play("tap Turn on");
        host.play("grant");
        host.play("location 48.20849 16.37208 12 Stephansplatz 1|1010 Wien");
        host.play("wait 1500");
        assertTrue(text(R.id.time), text(R.id.time).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("48.20849º 16.37208º 12.0 m", text(R.id.latitude) + " " + text(R.id.longitude) + " " + text(R.id.accuracy));
        assertEquals("Stephansplatz 1 1010 Wien", text(R.id.addressTextLine1) + " " + text(R.id.addressTextLine2));

        host.play("sensor accelerometer 0 0 9.81");
        host.play("sensor magnetic_field 20 0 -40");
        assertEquals("270º W", text(R.id.degreeNorthDirection));
        // facing west, north lies to the right: the arrow turns a quarter clockwise
        assertEquals(90f, (Float) ReflectionHelpers.getField(host.top().findViewById(R.id.northArrow).getAnimation(), "mToDegrees"), 0.5f);

        screen.reset();
        host.play("tap Show in maps");
        host.play("tap Call the health counselling");
        host.play("choose OK");
        String shown = screen.toString();
        assertTrue(shown, shown.contains("intent for another app: android.intent.action.VIEW https://maps.google.de/maps?q=48.20849,16.37208&"));
        assertTrue(shown, shown.contains("title: Contact the health counselling"));
        String body = "HC;;;48.20849;16.37208;;;12;;Stephansplatz 1,1010 Wien";
        assertTrue(shown, shown.contains("intent for another app: android.intent.action.SENDTO smsto:+43 1 000001 sms_body=" + body + " "));
        host.play("answer RESULT_OK");
        assertTrue(screen.toString(), screen.toString().contains("intent for another app: android.intent.action.DIAL tel:+43 1 000000"));

        screen.reset();
        host.play("sim absent");
        host.play("tap Call the health counselling");
        assertTrue(screen.toString(), screen.toString().contains("message: This device cannot make calls: please check its SIM card."));
    }

    @Test
    public void policyShowsStoredValuesAndAnEditThatTheCounsellingThenShows() throws Exception {
        openCounsellingFromTheLauncher();
        host.play("tap Cancel");
        host.play("tap Policy number");
        assertTrue(host.top() instanceof InsurancePolicyErvAt);
        assertEquals("?", text(R.id.insurancePolicyNumber));
        host.play("tap Policy number");
        host.play("type insurancePolicyInput P-12345");
        host.play("choose OK");
        assertEquals("P-12345", text(R.id.insurancePolicyNumber));
        assertEquals("?", text(R.id.insurancePolicyUserSurname));

        host.play("back");
        assertTrue(host.top() instanceof InsuredHealthCounseling);
        assertEquals("P-12345", text(R.id.insurancePolicyNumber));
        host.play("tap Policy number");
        assertEquals("P-12345", text(R.id.insurancePolicyNumber));
    }

    @Test
    public void expansionDownloadEndsUnlicensedAndTheSplashDoesNotGoOn() throws Exception {
        host.launch();
        host.play("grant");
        host.play("wait 1000");
        host.play("tap Accept");
        host.play("wait 2000");
        // a later start on a test network, where the app declares an expansion file
        host.play("qualifiers +mcc001");
        host.stack.clear();
        host.launch();
        assertTrue(host.top() instanceof ExpansionFileDownloaderActivity);
        host.play("choose OK");
        assertEquals("The download failed: this app has no licence", text(R.id.statusText));
        host.play("back");
        host.play("choose OK");
        assertNull(host.top());

        host.play("start com.beltavio.android.backend.utils.expansionFile.ExpansionFileDownloaderActivity");
        host.play("choose OK");
        Activity downloader = host.top();
        assertEquals("The download failed: this app has no licence", text(R.id.statusText));
        assertTrue(downloader instanceof ExpansionFileDownloaderActivity && !downloader.isFinishing());
    }
}
