/*
 * Shows a stored insurance policy in a layout with more fields than the plain variant: company,
 * birthday, mail address and trip start and end dates. onStart reloads the policy through the
 * inherited policyAccess and then calls initValues, which rebuilds the inherited insuranceFields
 * list of title view, value view and data tag triples. initValues also shows the buy button only
 * when a buy link is configured, and shows a terms-of-use button only when a terms asset file name
 * is configured. The policy load has to come before initValues on each start.
 */
package com.beltavio.android.lbs.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.beltavio.android.backend.AppTermsOfUseActivity;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.lbs.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class InsurancePolicyErvCh extends InsurancePolicy {

    private final String logTag = this.getClass().getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insurance_policy_erv_ch);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The reload happens on every start, so the fields are rebuilt against freshly loaded data
        // each time the screen comes back.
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

        // Replacing the list rather than adding to it keeps repeated onStart calls from stacking
        // duplicate entries.
        insuranceFields = new ArrayList<>();

        // Each triple links a title view and a value view to the tag of the value shown there. The
        // order of these adds is the order of the list.
        insuranceFields.add(createInsuranceViewIds(
                (TextView) findViewById(R.id.insurancePolicyUserGivenNameTitle),
                (TextView) findViewById(R.id.insurancePolicyUserGivenName),
                InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_GIVEN_NAME));
        insuranceFields.add(createInsuranceViewIds(
                (TextView) findViewById(R.id.insurancePolicyUserSurnameTitle),
                (TextView) findViewById(R.id.insurancePolicyUserSurname),
                InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_SURNAME));
        insuranceFields.add(createInsuranceViewIds(
                (TextView) findViewById(R.id.insurancePolicyUserCompanyTitle),
                (TextView) findViewById(R.id.insurancePolicyUserCompany),
                InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_COMPANY));
        insuranceFields.add(createInsuranceViewIds(
                (TextView) findViewById(R.id.insurancePolicyUserBirthdayTitle),
                (TextView) findViewById(R.id.insurancePolicyUserBirthday),
                InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_BIRTHDAY));
        insuranceFields.add(createInsuranceViewIds(
                (TextView) findViewById(R.id.insurancePolicyUserTelephoneNumberTitle),
                (TextView) findViewById(R.id.insurancePolicyUserTelephoneNumber),
                InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_TELEPHONE_NUMBER));
        insuranceFields.add(createInsuranceViewIds(
                (TextView) findViewById(R.id.insurancePolicyUserMailAddressTitle),
                (TextView) findViewById(R.id.insurancePolicyUserMailAddress),
                InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_MAIL_ADDRESS));

        // The trip dates are kept separate from the policy validity dates added below, which use
        // their own tags.
        insuranceFields.add(createInsuranceViewIds(
                (TextView) findViewById(R.id.insurancePolicyTravelStartDateTitle),
                (TextView) findViewById(R.id.insurancePolicyTravelStartDate),
                InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_TRIP_START_DATE));
        insuranceFields.add(createInsuranceViewIds(
                (TextView) findViewById(R.id.insurancePolicyTravelEndDateTitle),
                (TextView) findViewById(R.id.insurancePolicyTravelEndDate),
                InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_TRIP_END_DATE));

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
        // The check uses the current date and time.
        policyAccess.checkValidity(new GregorianCalendar());
        validityNote.setVisibility(View.INVISIBLE);

        View buyButton = findViewById(R.id.buyInsurance);
        String buyLink = AppUtils.getStringRes(R.string.insurance_buy_weblink);
        // When the link resource is null or empty, the button is removed from the layout with
        // GONE. Otherwise LinkMovementMethod makes the links inside the link view's text tappable.
        if (buyLink!=null && !buyLink.isEmpty()) {
            buyButton.setVisibility(View.VISIBLE);
            TextView tv_buyLink = (TextView) findViewById(R.id.insurance_buy_weblink);
            tv_buyLink.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            buyButton.setVisibility(View.GONE);
        }

        View termsButton = findViewById(R.id.termsOfUse);
        final String termsOfUseAssetFilename = AppUtils.getStringRes(R.string.app_terms_of_use_asset_filename);
        // The terms button has the same rule as the buy button: it is shown only when the asset
        // file name resource is non-null and non-empty.
        boolean showTermsOfUse = termsOfUseAssetFilename != null && !termsOfUseAssetFilename.isEmpty();
        if (showTermsOfUse) {
            // The name is captured in a final local, so the click handler sends whatever name was
            // read when initValues last ran.
            termsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(AppUtils.getContext(), AppTermsOfUseActivity.class);
                    // This extra key matches the one the launch screen sends when it forces the
                    // terms. Here the activity is started without waiting for a result, so it only
                    // displays the terms and records no acceptance.
                    i.putExtra("terms_asset_filename_intent_extra_key", termsOfUseAssetFilename);
                    startActivity(i);
                }
            });
            termsButton.setVisibility(View.VISIBLE);
        } else {
            // GONE also leaves the button with no click listener, because one is set only in the
            // branch above.
            termsButton.setVisibility(View.GONE);
        }
    }
}
