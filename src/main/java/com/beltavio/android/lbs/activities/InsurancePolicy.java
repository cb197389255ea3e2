/*
 * onCreate makes policyAccess, which loads the text of every tag from the preferences once.
 * Subclasses then build their fields with createInsuranceViewIds, which read from that in-memory
 * map. Each edit writes through to both the preferences and the map, so the two stay in step.
 * checkValidity and isActiveAt judge the policy from the stored number and validity dates.
 */
package com.beltavio.android.lbs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import at.ixdavan.bauinf.utils.DateUtils;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the insurance policy screens: each field shows a stored value of the policy, and a tap
 * on its title or value lets the user edit and store it.
 */
public abstract class InsurancePolicy extends Activity {

    /**
     * Made in onCreate and used by createInsuranceViewIds and editValue, so a subclass must call
     * super.onCreate before it builds fields.
     */
    protected InsurancePolicyAccess policyAccess;

    protected List<InsuranceViewIds> insuranceFields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        policyAccess = new InsurancePolicyAccess();
    }

    /**
     * Runs on each start, before the screen adds its fields.
     */
    protected void initValues() {
    }

    /**
     * Shows the tag's stored value ("?" when there is none) and lets a tap edit it.
     */
    protected InsuranceViewIds createInsuranceViewIds(final TextView title, final TextView value,
                                                      final InsurancePolicyAccess.InsuranceDataTag tag) {
        // The text comes from the map filled at construction, not from the preferences, so the
        // field shows what was loaded then or stored by an edit since.
        showValue(value, policyAccess.getTagValue(tag.tagKeyString));
        View.OnClickListener editListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editValue(title, value, tag);
            }
        };
        // The title and the value both open the same editor, so the whole row responds to a tap.
        title.setOnClickListener(editListener);
        value.setOnClickListener(editListener);
        return new InsuranceViewIds(title, value, tag);
    }

    private void showValue(TextView value, String text) {
        // null and empty both show "?", so an edit that clears the text shows "?" again.
        value.setText(text != null && !text.isEmpty() ? text : "?");
    }

    private void editValue(TextView title, final TextView value, final InsurancePolicyAccess.InsuranceDataTag tag) {
        final EditText input = new EditText(this);
        input.setId(R.id.insurancePolicyInput);
        String stored = policyAccess.getTagValue(tag.tagKeyString);
        // The editor opens with the stored text, or empty when there is none.
        input.setText(stored != null ? stored : "");
        new AlertDialog.Builder(this)
                .setTitle(title.getText())
                .setView(input)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed text is stored even when it is empty, so OK on a cleared
                        // field replaces the old value with an empty string, while Cancel stores
                        // nothing.
                        String text = input.getText().toString().trim();
                        policyAccess.setTagValue(tag, text);
                        showValue(value, text);
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    /**
     * The views of one field of the screen.
     */
    protected static class InsuranceViewIds {
        final TextView title;
        final TextView value;
        final InsurancePolicyAccess.InsuranceDataTag tag;

        InsuranceViewIds(TextView title, TextView value, InsurancePolicyAccess.InsuranceDataTag tag) {
            this.title = title;
            this.value = value;
            this.tag = tag;
        }
    }

    /**
     * The stored policy data, one text per tag, kept in the app's preferences under the tag's key.
     * Dates are written as DateUtils reads them, e.g. "2024-01-31".
     */
    static class InsurancePolicyAccess {

        /**
         * Each key string is also the preference key, so renaming one leaves its stored value
         * unread.
         */
        enum InsuranceDataTag {
            INSURANCE_USER_GIVEN_NAME("insurance/user/givenName"),
            INSURANCE_USER_SURNAME("insurance/user/surname"),
            INSURANCE_USER_COMPANY("insurance/user/company"),
            INSURANCE_USER_BIRTHDAY("insurance/user/birthday"),
            INSURANCE_USER_TELEPHONE_NUMBER("insurance/user/telephoneNumber"),
            INSURANCE_USER_MAIL_ADDRESS("insurance/user/mailAddress"),
            INSURANCE_USER_TRIP_START_DATE("insurance/trip/start"),
            INSURANCE_USER_TRIP_END_DATE("insurance/trip/end"),
            INSURANCE_POLICY_NUMBER("insurance/policy/number"),
            VALID_FROM_DATE("insurance/policy/validFrom"),
            VALID_TO_DATE("insurance/policy/validTo");

            final String tagKeyString;

            InsuranceDataTag(String tagKeyString) {
                this.tagKeyString = tagKeyString;
            }
        }

        /**
         * Keyed by tagKeyString. After loadInsurancePolicy there is an entry for every tag,
         * holding the stored text or null.
         */
        private final Map<String, String> values = new HashMap<String, String>();

        InsurancePolicyAccess() {
            loadInsurancePolicy();
        }

        void loadInsurancePolicy() {
            Preferences preferences = AppUtils.getPreferences();
            // A reload replaces every entry with the current text in the preferences.
            values.clear();
            for (InsuranceDataTag tag : InsuranceDataTag.values()) {
                values.put(tag.tagKeyString, preferences.getString(tag.tagKeyString, null));
            }
        }

        /**
         * @return the stored text, or null
         */
        String getTagValue(String tagKey) {
            return values.get(tagKey);
        }

        void setTagValue(InsuranceDataTag tag, String value) {
            // The preferences are written first and the map after, so later reads match what was
            // stored.
            AppUtils.getPreferences().putString(tag.tagKeyString, value);
            values.put(tag.tagKeyString, value);
        }

        /**
         * @return whether the date lies from the first day of validity through the last one
         */
        boolean isActiveAt(GregorianCalendar date) {
            Date from = DateUtils.parseDate(getTagValue(InsuranceDataTag.VALID_FROM_DATE.tagKeyString));
            Date to = DateUtils.parseDate(getTagValue(InsuranceDataTag.VALID_TO_DATE.tagKeyString));
            // A null from parseDate for either date makes the policy inactive.
            if (from == null || to == null) {
                return false;
            }
            Calendar end = Calendar.getInstance();
            end.setTime(to);
            // from is inclusive and end is one day after to, exclusive. If to parses to midnight
            // of day D, any time on D passes and midnight of D+1 does not.
            end.add(Calendar.DAY_OF_MONTH, 1);
            return !date.getTime().before(from) && date.getTime().before(end.getTime());
        }

        /**
         * @return whether there is a policy number and the policy is active at the date
         */
        boolean checkValidity(GregorianCalendar date) {
            String number = getTagValue(InsuranceDataTag.INSURANCE_POLICY_NUMBER.tagKeyString);
            // A missing or empty number fails before any date is parsed, because && stops at the
            // first false.
            return number != null && !number.isEmpty() && isActiveAt(date);
        }
    }
}
