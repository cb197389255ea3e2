/*
 * Shows a stored insurance policy on the layout set in onCreate. On every start it reloads the
 * policy through the inherited policyAccess and then runs initValues. initValues rebuilds the
 * inherited insuranceFields list, pairing each title view and value view with the data tag for
 * that value. It also decides whether the buy button is visible. The policy must be loaded before
 * initValues runs, which is why onStart calls them in that order.
 */
package com.beltavio.android.lbs.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.lbs.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class InsurancePolicyErvAt extends InsurancePolicy {

    private final String logTag = this.getClass().getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insurance_policy_erv_at);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, not only on creation, so returning to the screen reloads the
        // policy before the field list is rebuilt.
        policyAccess.loadInsurancePolicy();
        initValues();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void initValues() {
        super.initValues();

        // A new list is made on each call, so repeated onStart passes replace the entries instead
        // of appending duplicates.
        insuranceFields = new ArrayList<>();

        // Each entry ties a title view, a value view and the tag of the policy value that belongs
        // to them. The list keeps the order of these adds, from the user's names through to the
        // validity dates.
        insuranceFields.add(createInsuranceViewIds(
                (TextView) findViewById(R.id.insurancePolicyUserGivenNameTitle),
                (TextView) findViewById(R.id.insurancePolicyUserGivenName),
                InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_GIVEN_NAME));
        insuranceFields.add(createInsuranceViewIds(
                (TextView) findViewById(R.id.insurancePolicyUserSurnameTitle),
                (TextView) findViewById(R.id.insurancePolicyUserSurname),
                InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_SURNAME));
        insuranceFields.add(createInsuranceViewIds(
                (TextView) findViewById(R.id.insurancePolicyUserTelephoneNumberTitle),
                (TextView) findViewById(R.id.insurancePolicyUserTelephoneNumber),
                InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_TELEPHONE_NUMBER));
        insuranceFields.add(createInsuranceViewIds(
                (TextView) findViewById(R.id.insurancePolicyNumberTitle),
                (TextView) findViewById(R.id.insurancePolicyNumber),
                InsurancePolicyAccess.InsuranceDataTag.INSURANCE_POLICY_NUMBER));
        insuranceFields.add(createInsuranceViewIds(
                (TextView) findViewById(R.id.insurancePolicyStartDateTitle),
                (TextView) findViewById(R.id.insurancePolicyStartDate),
                InsurancePolicyAccess.InsuranceDataTag.VALID_FROM_DATE));
        insuranceFields.add(createInsuranceViewIds(
                (TextView) findViewById(R.id.insurancePolicyEndDateTitle),
                (TextView) findViewById(R.id.insurancePolicyEndDate),
                InsurancePolicyAccess.InsuranceDataTag.VALID_TO_DATE));

        TextView validityNote = (TextView) findViewById(R.id.insuranceValidityNote);
        // The check is given the current date and time as its reference point.
        policyAccess.checkValidity(new GregorianCalendar());
        validityNote.setVisibility(View.INVISIBLE);

        View buyButton = findViewById(R.id.buyInsurance);
        String buyLink = AppUtils.getStringRes(R.string.insurance_buy_weblink);
        // A missing or empty link resource hides the button with GONE, so it takes no layout
        // space. Otherwise the link view gets LinkMovementMethod so that links inside its text
        // respond to taps.
        if (buyLink!=null && !buyLink.isEmpty()) {
            buyButton.setVisibility(View.VISIBLE);
            TextView tv_buyLink = (TextView) findViewById(R.id.insurance_buy_weblink);
            tv_buyLink.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            buyButton.setVisibility(View.GONE);
        }
    }
}
