/*
 * Tests the insurance policy data. Values stored through InsurancePolicyAccess appear in the
 * policy screen and in the health counselling screen, and an edit made in the policy screen's
 * dialog is stored and read by the other screen. The stored validity range decides whether a
 * moment is active. Values outlive the InsurancePolicyAccess instance that wrote them, so every
 * screen and every new accessor sees the same data.
 */
package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.InsurancePolicy.InsurancePolicyAccess;
import com.beltavio.android.lbs.activities.InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class InsurancePolicyTest {

    @Before
    public void setUp() {
        // Gives AppUtils a context in every test, before any policy value is written or read.
        AppUtils.setContext(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void fieldsShowStoredValuesAndAnEditIsStoredAndShownByTheCounselling() {
        new InsurancePolicyAccess().setTagValue(InsuranceDataTag.INSURANCE_POLICY_NUMBER, "P-12345");
        InsurancePolicyErvAt policy = Robolectric.buildActivity(InsurancePolicyErvAt.class).setup().get();
        assertEquals("P-12345", text(policy, R.id.insurancePolicyNumber));
        // A field with no stored value shows "?".
        assertEquals("?", text(policy, R.id.insurancePolicyUserSurname));

        // Clicking the field's title opens an edit dialog whose view is the text input.
        policy.findViewById(R.id.insurancePolicyUserSurnameTitle).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Muster");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted to the main looper; after that the screen shows the
        // new surname.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Muster", text(policy, R.id.insurancePolicyUserSurname));

        // A new counselling screen reads the stored surname and policy number, so the edit reached
        // the store and not only the view.
        InsuredHealthCounseling counselling = Robolectric.buildActivity(InsuredHealthCounseling.class).setup().get();
        assertEquals("Muster", text(counselling, R.id.insurancePolicyUserSurname));
        assertEquals("P-12345", text(counselling, R.id.insurancePolicyNumber));
    }

    @Test
    public void validityDatesDecideWhetherThePolicyIsActive() {
        InsurancePolicyAccess policy = new InsurancePolicyAccess();
        // GregorianCalendar counts months from zero, so 5 is the sixth month; with no dates
        // stored, no moment is active.
        assertFalse(policy.isActiveAt(new GregorianCalendar(2024, 5, 1)));
        policy.setTagValue(InsuranceDataTag.VALID_FROM_DATE, "2024-06-01");
        policy.setTagValue(InsuranceDataTag.VALID_TO_DATE, "2024-06-30");
        // A fresh accessor sees the dates that were just stored.
        policy = new InsurancePolicyAccess();
        // The range runs from the start of its first day to the end of its last: one minute before
        // it is inactive, the evening of the last day is active, and midnight of the next day is
        // inactive.
        assertFalse(policy.isActiveAt(new GregorianCalendar(2024, 4, 31, 23, 59)));
        assertTrue(policy.isActiveAt(new GregorianCalendar(2024, 5, 1)));
        assertTrue(policy.isActiveAt(new GregorianCalendar(2024, 5, 30, 18, 0)));
        assertFalse(policy.isActiveAt(new GregorianCalendar(2024, 6, 1)));
    }
}
