/*
 * Shows the device position from the fused location provider with a reverse-geocoded address, a
 * compass built from the accelerometer and magnetometer, and the stored insurance policy fields,
 * and lets the user text or phone the counseling number. onCreate builds the GoogleApiClient and
 * reads numbers and separators from resources, and onStart connects the client and wires the
 * views. Location permission and GPS are checked in ensureLocationEnabled from onConnected,
 * onResume and the refresh button, and startLocationUpdates then registers for fixes that flow
 * through onLocationChanged into updatePositionInfo. The flags locationDisabled and dialogShowing
 * are shared by all these paths: they suppress repeated dialogs and decide whether a cached fix
 * may be shown or sent. The counseling button runs checkTelephoneAndRequest, a confirmation dialog
 * and requestCounseling; on the SMS path the text comes from buildSmsText, and the dialer opens
 * once the SMS screen returns.
 */
package com.beltavio.android.lbs.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import at.ixdavan.bauinf.utils.SeparatedTextBuilder;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.lbs.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Displays the current position, a compass and the insurance policy data, and lets the user call or text
 * the health counseling service.
 */

public class InsuredHealthCounseling extends Activity implements SensorEventListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Tag used by every Log call in this activity.
     */
    final String logTag = InsuredHealthCounseling.class.getSimpleName();
    /**
     * Request codes come from AppUtils.nextUniqueId() when the instance is created;
     * onActivityResult and onRequestPermissionsResult route results by comparing against these
     * fields.
     */
    private final int locationPermissionRequestCode = AppUtils.nextUniqueId();
    final int checkSettingsRequestCode = AppUtils.nextUniqueId();
    private final int dialRequestCode = AppUtils.nextUniqueId();
    private final int smsRequestCode = AppUtils.nextUniqueId();
    final int airplaneModeRequestCode = AppUtils.nextUniqueId();
    /**
     * Maps a permission name to its request code, and onCreate fills it with the fine location
     * permission only. requestPermissionIfNeeded looks the code up by name, so any permission it
     * requests must have an entry here, or unboxing the null lookup throws NullPointerException.
     */
    Map<String, Integer> permissionRequestCodes;


    /**
     * Starting value of updateInterval. The first startLocationUpdates call already adds one step
     * before requesting, so the first request uses 5000 + 11500 = 16500 ms, not 5000 ms.
     */
    private final int initialUpdateInterval = 5000; // ms

    /**
     * Upper bound for the request interval; once a step would pass it, the interval is clamped and
     * the self-rescheduling chain stops.
     */
    private final int maxUpdateInterval = 120000; // ms

    /**
     * Number of steps that divide the range: (120000 - 5000) / 10 = 11500 ms added per
     * startLocationUpdates call.
     */
    private final int maxRetryCount = 10;

    /**
     * Passed to SeparatedTextBuilder as its maximum length when the counseling SMS is built.
     */
    private final int smsMaxLength = 160;

    /**
     * Grows by 11500 ms on each startLocationUpdates call that finds a connected client: 16500,
     * 28000 and so on up to 120000 after ten calls. The eleventh call computes 131500 and is
     * clamped to 120000. Nothing here lowers it again, so it keeps its value for the life of this
     * instance.
     */
    private int updateInterval = initialUpdateInterval;

    /**
     * Both numbers are read from string resources in onCreate. smsNumber also decides smsEnabled
     * in onResume.
     */
    protected String telephoneNumber = "";
    protected String smsNumber = "";

    /**
     * Whether an SMS number is configured.
     */
    boolean smsEnabled = false;
    /**
     * First field of every counseling SMS, read from resources in onCreate.
     */
    protected String smsPrefix = "";
    /**
     * The default ";" is replaced in onCreate by a resource value. It separates the SMS fields and
     * the parts of getPositionDescription.
     */
    protected String fieldSeparator = ";";
    /**
     * Inner separator that truncateToSmsLength trims before it cuts whole fields.
     */
    protected final String listSeparator = ",";

    /**
     * Number of SMS parts passed when building the counseling SMS.
     */
    protected int smsPartCount = 1;

    /**
     * Set when the user cancels the GPS or permission dialog, declines the settings resolution, or
     * denies the permission. While it is true, ensureLocationEnabled returns true without
     * checking, startLocationUpdates does nothing, and getLocation and getAddress return null, so
     * no position goes into the SMS. The refresh button, the dialogs' turn-on buttons, a
     * successful settings resolution and a permission grant set it back to false.
     */
    boolean locationDisabled = false;
    /**
     * Guards against stacking the GPS dialog, the permission dialog and the settings resolution.
     * It is cleared on dialog dismiss, when the resolution result arrives, or when starting the
     * resolution throws.
     */
    boolean dialogShowing = false;

    /**
     * Built once in onCreate, connected in onStart and disconnected in onStop. Every location call
     * first checks isConnected.
     */
    GoogleApiClient googleApiClient = null;
    /**
     * Most recent fix, or null when none is known. stopLocationUpdates clears the position display
     * only when this is null.
     */
    Location lastLocation = null;

    /**
     * Address resolved by the geocoder, or null if none is known.
     */
    String address = null;
    /**
     * Fix time of the last successful geocoding, or -1 before any. After a geocoder IOException
     * the address line shows this time instead of an address.
     */
    long lastGeocodeTime = -1;
    private ImageView northArrow = null;
    private TextView degreeNorthDirection = null;
    /**
     * Copies of the latest raw readings from each sensor. They are combined only once both sensors
     * have reported.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magnetometerValues = new float[3];
    /**
     * Stay false until the first event from each sensor, so no rotation matrix is built from an
     * all-zero vector.
     */
    private boolean hasAccelerometerValues = false;
    private boolean hasMagnetometerValues = false;
    /**
     * Output buffers reused on every sensor event to avoid allocating per reading.
     */
    private float[] rotationMatrix = new float[9];
    private float[] orientationAngles = new float[3];
    /**
     * Low-pass weight: each new reading contributes 10 % and the history keeps 90 %.
     */
    private final float filterFactor = 0.9f;
    /**
     * Angle the arrow was last rotated to; it is the start angle of the next animation.
     */
    private double azimuthDegrees = 0.0;
    /**
     * The heading is smoothed through its sine and cosine rather than as an angle, so a change
     * from 179° to -179° averages to about 180° instead of passing through 0°. Both start at 0,
     * and the ratio inside atan2 still gives the right angle from the first reading.
     */
    private double filteredSin = 0.0;
    private double filteredCos = 0.0;
    /**
     * Activity started when the user taps the policy fields; onCreate sets it.
     */
    protected Class policyActivityClass = null;
    /**
     * Created in initViews, which runs in onStart. buildSmsText reads it, so the SMS can only be
     * built after the activity has started.
     */
    private InsurancePolicy.InsurancePolicyAccess policyAccess = null;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call in initViews or the position
        // methods.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.insured_health_counseling);

        // Only the fine location permission gets a code, matching the single permission this
        // activity requests.
        permissionRequestCodes = new HashMap<>();
        permissionRequestCodes.put(Manifest.permission.ACCESS_FINE_LOCATION, locationPermissionRequestCode);

        // The client registers this activity for connection callbacks. onConnected starts location
        // updates, and onConnectionFailed only logs.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // A new instance starts without any earlier refusal of location.
        locationDisabled = false;

        // getDefaultSensor returns null on devices without that sensor. onSensorChanged compares
        // event.sensor with these fields to tell the readings apart.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // init SMS settings and numbers
        smsPrefix = AppUtils.getStringRes(R.string.health_counseling_sms_prefix);
        // The separator must come from the same resources as the prefix, because the receiving
        // side splits the SMS on it.
        fieldSeparator = AppUtils.getStringRes(R.string.health_counseling_sms_data_separator);
        // Touching the policy fields opens this activity.
        policyActivityClass = InsurancePolicyErvAt.class;
        // Dialed by dialPhoneNumber. An empty smsNumber turns off the SMS path in onResume.
        telephoneNumber = AppUtils.getStringRes(R.string.health_counseling_telephone_number);
        smsNumber = AppUtils.getStringRes(R.string.health_counseling_sms_number);
    }

    @Override
    protected void onStart() {
        // connect() returns at once; onConnected runs later and does the first location check.
        super.onStart();
        // Connect the client.
        googleApiClient.connect();
        // Runs on every start, so the policy values are read again each time the activity returns
        // to the foreground.
        initViews();
    }

    @Override
    protected void onStop() {
        // Disconnecting before super.onStop ends location delivery while the activity is hidden.
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onResume() {
        // onResume runs after onStart, so the views and policyAccess already exist here.
        super.onResume();

        // Decides on each resume whether the counseling button goes through the SMS app or
        // straight to the dialer.
        smsEnabled = smsNumber != null && smsNumber.length() > 0;

        // ensureLocationEnabled is evaluated first, so its dialogs can appear even before the
        // client has connected. If the client is not yet connected, onConnected starts the updates
        // later.
        if (ensureLocationEnabled() && googleApiClient != null && googleApiClient.isConnected()) {
            startLocationUpdates();
        } else {
            stopLocationUpdates();
        }

        // Registered here and unregistered in onPause, so the compass only consumes sensor events
        // while visible.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Returns true when location may be used, and also when the user has already opted out
     * (locationDisabled), because startLocationUpdates itself ignores the opt-out case. Otherwise
     * it checks the runtime permission on Android M and later, then the GPS provider, and shows a
     * turn-on dialog at most once at a time. It returns false when the permission is missing or
     * GPS is off.
     */
    final boolean ensureLocationEnabled() {
        if (!locationDisabled) {
            boolean result = true;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // With a non-null fallback, requestPermissionIfNeeded never asks the system
                // directly. A missing permission runs the fallback dialog, whose positive button
                // then requests it.
                result = requestPermissionIfNeeded(Manifest.permission.ACCESS_FINE_LOCATION, true, getPermissionFallback());
            }

            if (result) {
                // The GPS check runs only when the permission is present, so only one dialog is
                // raised per call.
                result = AppUtils.isGpsEnabled();

                if (!result) {
                    // only open dialog if isn't shown
                    if (!dialogShowing) {
                        // The flag is set before the dialog is built, so a nested call during
                        // setup cannot open a second one.
                        dialogShowing = true;
                        // lastLocation is cleared before stopLocationUpdates so that the call also
                        // resets the displayed position to placeholders.
                        lastLocation = null;
                        address = null;
                        stopLocationUpdates();

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder.setTitle(AppUtils.getStringRes(R.string.gps_is_turned_off));
                        alertDialogBuilder.setMessage(AppUtils.getStringRes(R.string.to_help_you_better_we_need_gps));
                        alertDialogBuilder.setPositiveButton(AppUtils.getStringRes(R.string.turn_on),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int id) {
                                        // take user to gps settings screen
                                        locationDisabled = false;
                                        // locationDisabled is left false, so the next onResume
                                        // checks GPS again after the user returns from the
                                        // settings screen.
                                        AppUtils.openLocationSettings();
                                    }
                                });
                        alertDialogBuilder.setNegativeButton(AppUtils.getStringRes(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        // if this button is clicked, just close
                                        // the dialog box and do nothing
                                        locationDisabled = true;
                                    }
                                });

                        // show alert
                        final AlertDialog dialog = alertDialogBuilder.create();

                        // The dismiss listener clears the guard for both buttons and for
                        // back-press cancellation alike.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialogInterface) {
                                dialogShowing = false;
                            }
                        });

                        // show() does not block, so this call returns false while the dialog is
                        // still open.
                        dialog.show();
                    }
                }
            }

            // false here means the permission is missing or GPS is off; callers then stop updates
            // instead of starting them.
            return result;
        } else {
            // An opted-out user is not asked again. The refresh button resets locationDisabled to
            // ask anew.
            return true;
        }
    }

    @Override
    protected void onPause() {
        // Location and sensor delivery stop before super.onPause. The display keeps a known fix
        // because lastLocation stays set.
        stopLocationUpdates();
        sensorManager.unregisterListener(this, accelerometer);
        sensorManager.unregisterListener(this, magnetometer);

        super.onPause();
    }

    protected void initViews() {
        // The refresh button clears any earlier refusal, so pressing it always runs the permission
        // and GPS checks again.
        View view = findViewById(R.id.refreshPosition);

        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationDisabled = false;

                if (ensureLocationEnabled()) {
                    startLocationUpdates();
                    // Redraws from the cached fix right away. It does nothing while lastLocation
                    // is null.
                    updatePositionInfo();
                } else {
                    stopLocationUpdates();
                }
            }
        });

        // Opens the maps app only when a fix exists; without one the click only logs.
        view = findViewById(R.id.showInGoogleMapsButton);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "Show in Google Maps clicked");

                if (lastLocation != null) {
                    AppUtils.openMapsLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        };
        view.setClickable(true);
        view.setOnClickListener(onClickListener);

        //--- health counseling button
        view = findViewById(R.id.healthCounselingCallButton);
        // With an SMS number configured, the value passed is false and the confirmation ends in
        // requestCounseling(true), the SMS path. Without one it passes true, and
        // requestCounseling(false) dials.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "Confirm health counseling call clicked");

                checkTelephoneAndRequest(!smsEnabled);
            }
        });

        //--- health counseling button text
        TextView text = (TextView) findViewById(R.id.healthCounselingCallButtonText);
        // The button label comes from resources, not from the layout.
        text.setText(AppUtils.getStringRes(R.string.health_counseling_button_text));

        //---- compass
        northArrow = (ImageView) findViewById(R.id.northArrow);
        // Both views are rotated and updated in onSensorChanged, which only runs after onResume,
        // so they are set by then.
        degreeNorthDirection = (TextView) findViewById(R.id.degreeNorthDirection);

        //insurance icon OnClickListener
        ImageView insuranceLogo = (ImageView) findViewById(R.id.insurance_policy_logo);

        // The logo is optional in the layout; without it no web link is offered.
        if (insuranceLogo != null) {
            insuranceLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //web link from current insurance
                    String url = AppUtils.getStringRes(R.string.insurance_weblink);
                    // The URL comes from resources and is opened with ACTION_VIEW, so whichever
                    // app handles it is shown.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    AppUtils.getContext().startActivity(i);
                }
            });
        }

        // Acts on ACTION_UP only. Returning false for ACTION_DOWN hands it to the view's own
        // handler, and since every view using this listener is made clickable, that handler
        // consumes it, so the ACTION_UP of the same gesture still arrives here.
        View.OnTouchListener insuranceTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = true;

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:

                        Intent sendIntent = new Intent(InsuredHealthCounseling.this, policyActivityClass);
                        // FLAG_ACTIVITY_SINGLE_TOP reuses the policy activity if it is already on
                        // top instead of stacking another copy.
                        sendIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(sendIntent);

                        break;
                    default:
                        result = false;
                        break;
                }
                return result;
            }
        };

        // Each policy field below gets its value from this accessor. Title and value both open the
        // policy activity on touch.
        policyAccess = new InsurancePolicy.InsurancePolicyAccess();

        //User/Name/given name
        bindPolicyField(R.id.insurancePolicyUserGivenNameTitle, R.id.insurancePolicyUserGivenName,
                InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_GIVEN_NAME.tagKeyString, insuranceTouchListener);
        //User/Name/Surname
        bindPolicyField(R.id.insurancePolicyUserSurnameTitle, R.id.insurancePolicyUserSurname,
                InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_SURNAME.tagKeyString, insuranceTouchListener);
        //User/Name/Telephone number
        bindPolicyField(R.id.insurancePolicyUserTelephoneNumberTitle, R.id.insurancePolicyUserTelephoneNumber,
                InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_TELEPHONE_NUMBER.tagKeyString, insuranceTouchListener);
        //Policy/NO
        bindPolicyField(R.id.insurancePolicyNumberTitle, R.id.insurancePolicyNumber,
                InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_POLICY_NUMBER.tagKeyString, insuranceTouchListener);
        //Policy/start
        bindPolicyField(R.id.insurancePolicyStartDateTitle, R.id.insurancePolicyStartDate,
                InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.VALID_FROM_DATE.tagKeyString, insuranceTouchListener);
        //Policy/end
        bindPolicyField(R.id.insurancePolicyEndDateTitle, R.id.insurancePolicyEndDate,
                InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.VALID_TO_DATE.tagKeyString, insuranceTouchListener);

        // expand click area of user data
        View userDataTableLayout = findViewById(R.id.userDataTable);
        // The whole user table gets the same listener, so a touch between the fields also opens
        // the policy activity.
        userDataTableLayout.setClickable(true);
        userDataTableLayout.setFocusable(true);
        userDataTableLayout.setOnTouchListener(insuranceTouchListener);

        // expand click area of policy data
        View policyTableLayout = findViewById(R.id.policyDataTable);
        // Same enlarged touch area for the policy table.
        policyTableLayout.setClickable(true);
        policyTableLayout.setFocusable(true);
        policyTableLayout.setOnTouchListener(insuranceTouchListener);

        TextView insuranceValidityNote = (TextView) findViewById(R.id.insuranceValidityNote);
        policyAccess.isActiveAt(new GregorianCalendar()); //now

        insuranceValidityNote.setVisibility(View.GONE);
        findViewById(R.id.buyInsurance).setVisibility(View.GONE);
    }

    /**
     * Shows "?" when the tag value is null or empty, so a missing field is visible rather than
     * blank. Both the title and the value become clickable with the shared listener, and the value
     * is set bold.
     */
    private void bindPolicyField(int titleId, int valueId, String tagKey, View.OnTouchListener listener) {
        TextView textView = (TextView) findViewById(valueId);
        String fieldValue = policyAccess.getTagValue(tagKey);
        if (fieldValue != null && !fieldValue.isEmpty()) {
            textView.setText(fieldValue);
        } else {
            textView.setText("?");
        }
        textView.setClickable(true);
        textView.setOnTouchListener(listener);

        TextView titleView = (TextView) findViewById(titleId);
        titleView.setClickable(true);
        titleView.setOnTouchListener(listener);

        setBold(textView);
    }

    private void setMargins(View v, int l, int t, int r, int b) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

        if (p != null) {
            p.setMargins(l, t, r, b);
        }
    }

    private void setBold(TextView textView) {
        int style = Typeface.BOLD;

        // A null typeface with Typeface.BOLD gives the default family in bold.
        textView.setTypeface(null, style);
    }

    //call dialog based on use case (health counseling)
    public void requestCounseling(boolean isEmergencyCall) {
        // checkAirplaneMode shows its own dialog and returns true when airplane mode is on, and
        // then nothing is sent or dialed. true goes to the SMS app and false to the dialer.
        if (!checkAirplaneMode()) {
            if (isEmergencyCall) {
                sendCounselingSms();
            } else {
                dialPhoneNumber();
            }
        }
    }

    private void dialPhoneNumber() {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still presses
        // call, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // trim removes surrounding whitespace from the resource value, which would otherwise end
        // up in the tel: URI.
        Uri data = Uri.parse("tel:" + telephoneNumber.trim());
        intent.setData(data);
        startActivityForResult(intent, dialRequestCode);
    }

    public void sendCounselingSms() {
        // The body is built at tap time, so it carries the fix and address known at that moment.
        Intent intent = new Intent(Intent.ACTION_SENDTO);

        // make sure SMS is handled by SMS app and not e.g. by e-mail client
        intent.setType("text/plain");
        // The smsto: scheme targets messaging apps. The number is used as read from resources.
        intent.setData(Uri.parse("smsto:" + smsNumber));

        // close SMS after sending
        intent.putExtra("exit_on_sent", true);
        // The current smsPartCount is passed; the text comes back as one string in the sms_body
        // extra.
        intent.putExtra("sms_body", buildSmsText(smsPartCount));

        // When the messaging app returns, onActivityResult opens the dialer, so the SMS path
        // always ends with a prepared call as well.
        startActivityForResult(intent, smsRequestCode);
    }

    /**
     * If there is at least one SIM card available and if airplane mode is disabled, the user is asked before triggering the call.
     */
    private void checkTelephoneAndRequest(final boolean isEmergencyCall) {
        // Check if there is at least one SIM card installed and available.
        boolean hasSimCard = AppUtils.hasSimCard(this);

        // The error is shown only when both checks fail; either a detected SIM card or a ready SIM
        // lets the flow go on.
        if (!hasSimCard && !AppUtils.isSimReady(this)) {
            // inform user that it will not be possible to initiate the call on his device
            showCallError(AppUtils.getStringRes(R.string.please_check_telephone_functionality_of_device));
        } else {
            // check airplane mode before asking the user
            if (!checkAirplaneMode()) {
                // The title and message both insert the service name read from resources.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String serviceName = AppUtils.getStringRes(R.string.health_counseling_service_name);
                builder.setTitle(AppUtils.getFormattedStringRes(R.string.health_counseling_init_counseling_title,
                        new Object[]{serviceName}));
                builder.setMessage(AppUtils.getFormattedStringRes(R.string.health_counseling_init_counseling_message,
                        new Object[]{serviceName}));
                builder.setPositiveButton(AppUtils.getStringRes(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // isEmergencyCall is the negation of smsEnabled passed by the button, so
                        // with SMS enabled this evaluates to true (SMS), and without it to false
                        // (dial). The value after returning from airplane settings is false, which
                        // likewise picks SMS whenever it is enabled.
                        requestCounseling(smsEnabled && !isEmergencyCall);
                    }
                });
                builder.setNegativeButton(AppUtils.getStringRes(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //close dialog
                        dialog.cancel();
                    }
                });
                // Nothing is sent until the user confirms; cancel just closes the dialog.
                builder.show();
            }
        }
    }

    /**
     * Verify if the airplane mode of the phone is turned on. If "yes" a dialog is shown informing the user
     * that airplane mode needs to be disabled to initiate the call.
     *
     * @return true if airplane mode is ON, false otherwise
     */
    private boolean checkAirplaneMode() {
        // The dialog below is non-blocking, so the result is returned at once and the caller must
        // stop; the flow resumes through onActivityResult.
        boolean airplaneModeOn = AppUtils.isAirplaneModeOn(this);

        if (airplaneModeOn) {
            // display dialog and ask user to turn airplane mode off
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AppUtils.getStringRes(R.string.airplane_mode_is_on));
            builder.setMessage(AppUtils.getStringRes(R.string.to_initiate_an_emergency_call_you_need_to_disable_airplane_mode));

            // final so dialog can be dismissed from inside click listener
            final AlertDialog dialog = builder.create();

            // The positive button prefers the airplane-mode settings screen and falls back to the
            // general settings when no activity can handle it. Both use the same request code, so
            // returning from either restarts checkTelephoneAndRequest.
            dialog.setButton(Dialog.BUTTON_POSITIVE, AppUtils.getStringRes(R.string.turn_off),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int id) {
                            Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);

                            if (AppUtils.canHandleIntent(intent)) {
                                startActivityForResult(intent, airplaneModeRequestCode);
                            } else {
                                // use this fallback if airplane-mode-specific screen can not be found on device
                                intent = new Intent(Settings.ACTION_SETTINGS);
                                startActivityForResult(intent, airplaneModeRequestCode);
                            }

                            // The dialog is dismissed by hand because a button set through
                            // setButton on a created dialog is handled here, after the settings
                            // screen has been launched.
                            dialog.dismiss();
                        }
                    });

            dialog.setButton(Dialog.BUTTON_NEGATIVE, AppUtils.getStringRes(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int id) {
                            // Cancel replaces the dialog with the call error, naming airplane mode
                            // as the cause.
                            showCallError(AppUtils.getStringRes(R.string.airplane_mode_is_on));
                        }
                    });

            dialog.show();
        }

        return airplaneModeOn;
    }

    private void showCallError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppUtils.getStringRes(R.string.health_counseling_call_not_possible));
        builder.setMessage(message);
        // A null listener means OK only closes the dialog.
        builder.setPositiveButton(AppUtils.getStringRes(R.string.ok), null);
        builder.show();
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // getLastLocation can return null when no fix is cached. A SecurityException from a
            // missing permission is logged and lastLocation stays as it was.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        } catch (SecurityException ex) {
            Log.d(logTag, "getLastLocation failed", ex);
        }

        // Same check and start as onResume; this is usually the first point where the client is
        // connected.
        if (ensureLocationEnabled()) {
            startLocationUpdates();
            updatePositionInfo();
        } else {
            stopLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // ignore
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // No reconnect at once, which would fail again and again; onStart connects anew.
        Log.e(logTag, "Connection to the location services failed: " + result);
    }

    /**
     * Registers a single high-accuracy request and schedules another call of itself after
     * updateInterval, so the interval widens by 11500 ms per call until it reaches 120000 ms.
     * Stopping first keeps only one registration with the fused provider. Nothing happens when the
     * client is not connected or the user has opted out.
     */
    protected void startLocationUpdates() {
        // ensure location updates are stopped
        stopLocationUpdates();

        // Connection and opt-out are checked after the stop, so a disconnected or opted-out state
        // still leaves updates removed.
        if (googleApiClient != null && googleApiClient.isConnected() && !locationDisabled) {
            // increase interval in steps to reduce battery drain
            updateInterval += (maxUpdateInterval - initialUpdateInterval) / maxRetryCount;

            // will never request more seldom than 120 seconds
            if (updateInterval > maxUpdateInterval) {
                // The clamping call does not post another run, which ends the rescheduling chain.
                // A call that lands exactly on 120000 still posts once more.
                updateInterval = maxUpdateInterval;
            } else {
                // A no-argument Handler posts to the current thread's looper. Every caller here
                // runs on the main thread, so the next call runs there as well.
                final Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each posted run requests again with the next larger interval. Calls from
                        // other paths start their own posts as well.
                        startLocationUpdates();
                    }
                }, updateInterval);
            }

            Log.d(logTag, "startLocationUpdates with interval " + updateInterval + " ms");

            // Interval and fastest interval are equal, so fixes arrive no faster than
            // updateInterval.
            final LocationRequest request = LocationRequest.create();
            request.setInterval(updateInterval);
            request.setFastestInterval(updateInterval);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // On Android M and later the location settings are checked first and updates are
            // requested only on SUCCESS. Older versions request directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                        .addLocationRequest(request);
                // always show the dialog for enabling the location settings
                builder.setAlwaysShow(true);

                PendingResult<LocationSettingsResult> result =
                        LocationServices.SettingsApi.checkLocationSettings(
                                googleApiClient,
                                builder.build());

                // The callback arrives asynchronously, so the activity may have paused in between.
                result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

                    @Override
                    public void onResult(LocationSettingsResult locationSettingsResult) {
                        final Status status = locationSettingsResult.getStatus();

                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                try {
                                    // The fused provider calls onLocationChanged on this activity
                                    // for each fix.
                                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                                            request, InsuredHealthCounseling.this);
                                } catch (SecurityException ex) {
                                    Log.d(logTag, "requestLocationUpdates failed", ex);
                                }
                                break;
                            // A resolution dialog is started only if no other dialog is showing.
                            // Its result comes back in onActivityResult under
                            // checkSettingsRequestCode.
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied, but this can be fixed
                                // by showing the user a dialog.
                                if (!dialogShowing) {
                                    try {
                                        // The flag is set before starting, and the catch resets
                                        // it, so a failed start does not block later dialogs.
                                        dialogShowing = true;
                                        status.startResolutionForResult(
                                                InsuredHealthCounseling.this,
                                                checkSettingsRequestCode);
                                    } catch (IntentSender.SendIntentException e) {
                                        Log.d(logTag, "startResolutionForResult failed", e);
                                        dialogShowing = false;
                                    }
                                }

                                break;
                            // No user action can fix this state, so no updates are requested and
                            // no dialog is shown.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Location settings are not satisfied. However, we have no way to fix the
                                // settings so we won't show the dialog.
                                break;
                        }
                    }
                });
            } else {
                try {
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, this);
                } catch (SecurityException ex) {
                    Log.d(logTag, "requestLocationUpdates failed", ex);
                }
            }
        }
    }

    /**
     * Returns the grant status at call time, not the outcome of asking, because the answer arrives
     * later in onRequestPermissionsResult. With request false nothing is shown. A non-null
     * fallback replaces the direct system request.
     */
    private boolean requestPermissionIfNeeded(String permission, boolean request, Runnable fallbackOnRefusal) {
        boolean granted = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;

        if (!granted && request) {
            if (fallbackOnRefusal != null) {
                fallbackOnRefusal.run();
            } else {
                // ask for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        permissionRequestCodes.get(permission));
            }
        }

        return granted;
    }

    @NonNull
    public Runnable getPermissionFallback() {
        // Each call returns a new Runnable. It clears the position, stops updates and explains the
        // need for location before asking the system for the permission.
        return new Runnable() {
            @Override
            public void run() {
                // Clearing lastLocation first makes stopLocationUpdates reset the display to
                // placeholders.
                lastLocation = null;
                address = null;
                stopLocationUpdates();

                // only open dialog if isn't shown
                if (!dialogShowing) {
                    // Shares the dialogShowing guard with the GPS dialog, so only one of them can
                    // be open at a time.
                    dialogShowing = true;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InsuredHealthCounseling.this);
                    alertDialogBuilder.setTitle(AppUtils.getStringRes(R.string.gps_is_turned_off));
                    alertDialogBuilder.setMessage(AppUtils.getStringRes(R.string.to_help_you_better_we_need_gps));
                    alertDialogBuilder.setPositiveButton(AppUtils.getStringRes(R.string.turn_on),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int id) {
                                    // ask for the location permission
                                    locationDisabled = false;
                                    // The answer goes to onRequestPermissionsResult, which starts
                                    // updates on a grant or sets locationDisabled on a denial.
                                    ActivityCompat.requestPermissions(InsuredHealthCounseling.this,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            permissionRequestCodes.get(Manifest.permission.ACCESS_FINE_LOCATION));
                                }
                            });
                    alertDialogBuilder.setNegativeButton(AppUtils.getStringRes(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // if this button is clicked, just close
                                    // the dialog box and do nothing
                                    locationDisabled = true;
                                }
                            });

                    // show alert
                    final AlertDialog dialog = alertDialogBuilder.create();

                    // The click listeners run before the dismiss, so locationDisabled already
                    // holds the user's choice here, and a cancel clears the position once more.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialogInterface) {
                            dialogShowing = false;
                            if (locationDisabled) {
                                lastLocation = null;
                                address = null;
                                stopLocationUpdates();
                            }
                        }
                    });

                    dialog.show();
                }
            }
        };
    }

    /**
     * Removes the location listener when the client is connected and leaves the display alone
     * while a fix is cached. Callers that want the display reset null lastLocation first.
     */
    protected void stopLocationUpdates() {
        Log.d(logTag, "stopLocationUpdates");

        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }

        // With a cached fix the last position stays on screen, for example while the activity is
        // paused.
        if (lastLocation == null) {
            clearPositionInfo();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(logTag, "onLocationChanged new Location is " + location.toString());

        // Each new fix replaces the cached one and redraws right away.
        lastLocation = location;
        updatePositionInfo();
    }

    /**
     * Does nothing without a fix. Otherwise it writes latitude, longitude and accuracy at once,
     * then reverse-geocodes on a task. The task fills up to four address rows and the shared
     * address field, and about one second later replaces the fetching note with the fix time.
     */
    final void updatePositionInfo() {
        if (lastLocation != null) {
            Log.d(logTag, "Updating position information");

            final TextView timeView = (TextView) findViewById(R.id.time);
            // The placeholder stays until the task rewrites the time after geocoding and its
            // one-second pause.
            timeView.setText(AppUtils.getStringRes(R.string.fetching_data));

            ((TextView) findViewById(R.id.latitude)).setText(lastLocation.getLatitude() + "\u00ba");
            ((TextView) findViewById(R.id.longitude)).setText(lastLocation.getLongitude() + "\u00ba");
            ((TextView) findViewById(R.id.accuracy)).setText(lastLocation.getAccuracy() + " m");

            // Captured as final so the task's UI runnables can write to it.
            final TextView addressView = (TextView) findViewById(R.id.addressSubTitle);
            // The task keeps this fix: the UI thread may clear lastLocation while it runs.
            final Location location = lastLocation;

            // The task touches views only through AppUtils.runOnUiThread; everything else it reads
            // is captured here or in local variables.
            AppUtils.executeTask(new Runnable() {
                @Override
                public void run() {
                    Geocoder geocoder = new Geocoder(InsuredHealthCounseling.this);
                    final List<Address> addresses = new ArrayList<>();

                    try {
                        // At most one result is requested, and only the first address is used
                        // below.
                        addresses.addAll(geocoder.getFromLocation(
                                location.getLatitude(),
                                location.getLongitude(),
                                1));
                        // Recorded only on success, so a later failure can show when the address
                        // was last resolved.
                        lastGeocodeTime = location.getTime();
                    } catch (IOException ex) {
                        Log.e(logTag, "Error fetching geocoding data", ex);

                        // On failure the address line shows "@ " plus the last successful geocode
                        // time, or stays empty if none happened. The empty list then makes the
                        // next runnable skip, so this text remains.
                        AppUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addressView.setText(lastGeocodeTime > 0 ? "@ " + formatTime(lastGeocodeTime) : "");
                            }
                        });
                    }

                    AppUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty result leaves both the previous rows and the address field
                            // unchanged.
                            if (addresses.size() > 0) {
                                // address is reset so it holds only this result's lines, joined by
                                // commas.
                                addressView.setText("");
                                address = "";

                                Address addressFoundByGeocoder = addresses.get(0);
                                // getMaxAddressLineIndex is -1 when the address has no lines.
                                // lineCount counts the lines left to show: with index 1, rows one
                                // and two are filled, lineCount becomes -1, and rows three and
                                // four are hidden, giving address "line0,line1".
                                int maxLines = addressFoundByGeocoder.getMaxAddressLineIndex();
                                int lineCount = maxLines;

                                // show address line 1
                                View tableRow = findViewById(R.id.addressLine1);
                                TextView textView = (TextView) findViewById(R.id.addressTextLine1);

                                // Each row repeats the same test-fill-decrement, so rows are
                                // filled in order and hidden once the lines run out.
                                if (lineCount >= 0) {
                                    address += addressFoundByGeocoder.getAddressLine(0);
                                    textView.setText(addressFoundByGeocoder.getAddressLine(0));
                                    tableRow.setVisibility(View.VISIBLE);
                                    lineCount--;
                                } else {
                                    tableRow.setVisibility(View.GONE);
                                }

                                // show address line 2
                                tableRow = findViewById(R.id.addressLine2);
                                textView = (TextView) findViewById(R.id.addressTextLine2);

                                if (lineCount >= 0) {
                                    address += "," + addressFoundByGeocoder.getAddressLine(1);
                                    textView.setText(addressFoundByGeocoder.getAddressLine(1));
                                    tableRow.setVisibility(View.VISIBLE);
                                    lineCount--;
                                } else {
                                    tableRow.setVisibility(View.GONE);
                                }

                                // show address line 3
                                tableRow = findViewById(R.id.addressLine3);
                                textView = (TextView) findViewById(R.id.addressTextLine3);

                                if (lineCount >= 0) {
                                    address += "," + addressFoundByGeocoder.getAddressLine(2);
                                    textView.setText(addressFoundByGeocoder.getAddressLine(2));
                                    tableRow.setVisibility(View.VISIBLE);
                                    lineCount--;
                                } else {
                                    tableRow.setVisibility(View.GONE);
                                }

                                // show address line 4
                                tableRow = findViewById(R.id.addressLine4);
                                textView = (TextView) findViewById(R.id.addressTextLine4);

                                // Only four rows exist, so lines beyond index 3 are neither shown
                                // nor put into address.
                                if (lineCount >= 0) {
                                    address += "," + addressFoundByGeocoder.getAddressLine(3);
                                    textView.setText(addressFoundByGeocoder.getAddressLine(3));
                                    tableRow.setVisibility(View.VISIBLE);
                                } else {
                                    tableRow.setVisibility(View.GONE);
                                }
                            }
                        }
                    });

                    try {
                        // The pause runs on the task's thread, not the UI thread. An interruption
                        // only shortens it.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                    // show the time again because geocoding may take a considerable amount of time
                    AppUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the captured fix, so the time matches the coordinates that were
                            // geocoded.
                            String timeFormated = formatTime(location.getTime());
                            timeView.setText(timeFormated);
                        }
                    });
                }
            });
        }
    }

    /**
     * Resets the position views to placeholders: "..." for time, "?" for coordinates, accuracy and
     * the first address line, and empty for the other lines. Row visibility is not changed.
     */
    private void clearPositionInfo() {
        Log.d(logTag, "Clearing position information");

        ((TextView) findViewById(R.id.time)).setText("...");
        ((TextView) findViewById(R.id.latitude)).setText("?");
        ((TextView) findViewById(R.id.longitude)).setText("?");
        ((TextView) findViewById(R.id.accuracy)).setText("?");
        ((TextView) findViewById(R.id.addressTextLine1)).setText("?");
        ((TextView) findViewById(R.id.addressTextLine2)).setText("");
        ((TextView) findViewById(R.id.addressTextLine3)).setText("");
        ((TextView) findViewById(R.id.addressTextLine4)).setText("");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The values are copied because the framework may reuse a SensorEvent's array for later
        // events.
        if (event.sensor == accelerometer) {
            System.arraycopy(event.values, 0, accelerometerValues, 0, event.values.length);
            hasAccelerometerValues = true;
        } else if (event.sensor == magnetometer) {
            System.arraycopy(event.values, 0, magnetometerValues, 0, event.values.length);
            hasMagnetometerValues = true;
        }

        // Orientation is computed only when both sensors have reported at least once.
        if (hasAccelerometerValues && hasMagnetometerValues) {
            // A null inclination matrix is allowed; only the rotation matrix is needed to get the
            // azimuth.
            SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues);
            SensorManager.getOrientation(rotationMatrix, orientationAngles);

            // getOrientation puts the azimuth, in radians from -π to π, into index 0.
            float radians = orientationAngles[0];
            /* apply low-pass filter */
            double sin = Math.sin(-radians);
            // The angle is negated so the arrow turns against the device heading and keeps
            // pointing north. Each component moves 10 % toward the new value.
            filteredSin = filterFactor * filteredSin + (1 - filterFactor) * sin;
            double cos = Math.cos(-radians);
            filteredCos = filterFactor * filteredCos + (1 - filterFactor) * cos;

            // atan2 gives -180° to 180°. With a steady heading of π/2 (east) the components
            // converge to sin -1 and cos 0, giving -90°.
            double azimuth = Math.toDegrees(Math.atan2(filteredSin, filteredCos));
            azimuth = azimuth % 360;

            RotateAnimation rotateAnimation = new RotateAnimation((float) azimuthDegrees, (float) azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            // setFillAfter keeps the arrow at the end angle after the animation, since the view
            // itself is never rotated.
            rotateAnimation.setFillAfter(true);
            // Clearing first replaces an unfinished animation instead of letting two run at once.
            northArrow.clearAnimation();
            northArrow.startAnimation(rotateAnimation);

            azimuthDegrees = azimuth;
            // Turns the arrow angle back into a heading from 0 to 360. Azimuth -90 gives 90, shown
            // as "90º O". Azimuth 90 gives -90 + 360 = 270, shown as "270º W".
            int direction = (int) Math.round(-azimuthDegrees);
            direction = direction + ((-azimuthDegrees < 0) ? 360 : 0);
            degreeNorthDirection.setText(direction + "º " + getCompassDirection(direction));
        }
    }

    /**
     * Splits the circle into eight 45° sectors centered on the labels, with O for east and W for
     * west. Sectors start at 22.5°: 30 lands in (22.5, 67.5] and gives "NO", and 270 lands in
     * (247.5, 292.5] and gives "W". Values up to 22.5 or above 337.5 fall through to the default
     * "N".
     */
    private String getCompassDirection(int degrees) {
        String result = "N";
        final String[] directions = {"NO", "O", "SO", "S", "SW", "W", "NW", "N"};
        float delta = 360f / directions.length;
        float threshold = delta / 2;

        // The loop skips the last label; "N" is reached only through the default.
        for (int i = 0; i < directions.length - 1; i++) {
            if (degrees > threshold && degrees <= threshold + delta) {
                result = directions[i];
                break;
            } else {
                threshold += delta;
            }
        }

        return result;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Builds the SMS fields in fixed order: prefix, policy number, user phone, latitude,
     * longitude, surname, given name, accuracy, an empty field and the address. Missing location
     * values are still appended as empty fields, so each field keeps its position for the
     * receiver. Only fieldSeparator and smsMaxLength come from this class's settings.
     */
    public String buildSmsText(int partCount) {
        String sms = "";
        int maxLength = smsMaxLength;

        boolean policyAttached = false;
        SeparatedTextBuilder builder = new SeparatedTextBuilder(fieldSeparator, maxLength, " ", policyAttached, true, true);

        builder.append(smsPrefix);
        // The numbers passed with the policy fields (20, 20, 35, 35) are handed to
        // SeparatedTextBuilder.append together with the values.
        builder.append(policyAccess.getTagValue(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_POLICY_NUMBER.tagKeyString)
                , 20);

        String phoneNumberString = policyAccess.getTagValue(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_TELEPHONE_NUMBER.tagKeyString);

        //User/Name/Telephone number
        builder.append(phoneNumberString, 20);

        // getLocation returns null after an opt-out even when a fix is cached, so an opted-out
        // user's position is never sent.
        Location location = getLocation();

        //LAT, LON, 5 digits
        if (location != null) {
            // Five decimals rounded toward positive infinity: 48.2081743 becomes 48.20818 and
            // -16.3738189 becomes -16.37381.
            String latitude = formatCoordinate(location.getLatitude(), 5);
            builder.append(latitude);
            String longitude = formatCoordinate(location.getLongitude(), 5);
            builder.append(longitude);
        } else {
            // Two empty fields stand in for latitude and longitude so the following fields do not
            // shift.
            builder.append("");
            builder.append("");
        }

        //User/name last
        builder.append(policyAccess.getTagValue(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_SURNAME.tagKeyString)
                , 35);
        //User/name first
        builder.append(policyAccess.getTagValue(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_GIVEN_NAME.tagKeyString)
                , 35);

        if (location != null) {
            //accuracy, if distance is further than 9999 meters, the accuracy field would overflow and shift the
            // following fields
            float pos_quality = Math.min(9999.0f, location.getAccuracy());
            // Accuracy is capped at 9999 and rounded up to whole metres, so 12.3 is sent as "13"
            // and 12345.6 as "9999".
            builder.append(formatCoordinate(pos_quality, 0));
        } else {
            builder.append("");
        }

        // free field
        builder.append("");

        // free text field: address
        String addressLocation = getAddress();
        // getAddress returns null after an opt-out or before any geocoding. The value goes to the
        // builder as it is.
        builder.append(addressLocation);

        // The builder assembles all appended fields into the final text.
        sms = builder.build();

        // countSmsParts is called with no padding. Text longer than one part is only logged and
        // returned as it is.
        if (countSmsParts(sms, 0) > 1) {
            Log.e(logTag, "problem with sms length: sms.length() " + sms.length());
        }

        return sms;
    }

    protected Location getLocation() {
        // Hides the cached fix while the user has opted out.
        return !locationDisabled ? lastLocation : null;
    }

    protected String getAddress() {
        return !locationDisabled ? address : null;
    }

    /**
     * Returns a readable summary: fix time, latitude, longitude, accuracy, the address when known,
     * and a maps URL, all joined by fieldSeparator. It returns an empty string when the user has
     * opted out or no fix exists.
     */
    protected String getPositionDescription() {
        String result = "";

        if (!locationDisabled && lastLocation != null) {
            result = "My Position @" + formatTime(lastLocation.getTime());
            result += fieldSeparator + "Lat [deg]: " + lastLocation.getLatitude();
            result += fieldSeparator + "Lon [deg]:" + lastLocation.getLongitude();
            result += fieldSeparator + "Accuracy [m]: " + lastLocation.getAccuracy();

            if (address != null) {
                result += fieldSeparator + "Address: " + address;
            }

            result += fieldSeparator + "Google Maps: " + AppUtils.buildMapsUrl(
                    lastLocation.getLatitude(),
                    lastLocation.getLongitude());
        }

        return result;
    }

    protected String formatTime(long time) {
        // The time is formatted in the device's default time zone and only HH:mm:ss is kept, so
        // the date is lost.
        Date date = new Date(time);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss"); // HH:mm:ss

        return timeFormat.format(date);
    }

    /**
     * Truncates text so that it fits into the given number of SMS parts. Separator-separated parts are removed from the end
     * of the text until it fits. For separators other than the list separator (",") the list-separated parts are truncated
     * first. The removed separators are appended again so the number of fields stays the same.
     *
     * @param maxLength Maximum number of SMS parts
     * @param text      The text
     * @param separator The separator
     * @return The truncated text
     */
    protected String truncateToSmsLength(int maxLength, String text, String separator) {
        // Each pass checks the length first. If the text is too long, it trims list-separated
        // parts (for any other separator), then cuts the last field if still needed. wordCount
        // caps the passes at the number of split parts plus one. split treats the separator as a
        // regular expression; ";" and "," have no special meaning there.
        String truncatedText = text;
        int wordCount = ((truncatedText.split(separator)).length);
        int shortened = 0;
        boolean done;

        while (wordCount >= 0) {
            // shortened is passed as padding, which reserves room for the separators re-added at
            // the end.
            done = countSmsParts(truncatedText, shortened) <= maxLength;

            if (!done) {
                // if list shortening is possible then do that first
                if (!separator.equals(listSeparator)) {
                    // The recursion removes list parts from the end of the whole text, not only
                    // from its last field. A text with no list separator comes back unchanged.
                    truncatedText = truncateToSmsLength(maxLength, truncatedText, listSeparator);
                    done = countSmsParts(truncatedText, shortened) <= maxLength;
                }

                if (!done) {
                    // remove the last part after the separator, or the whole text if there is no separator
                    int index = truncatedText.lastIndexOf(separator);
                    // Without a separator index becomes the length, so nothing is removed and the
                    // loop just runs out its remaining passes.
                    if (index < 0) {
                        index = truncatedText.length();
                    } else {
                        shortened++;
                    }

                    truncatedText = truncatedText.substring(0, index);
                }
            } else {
                break;
            }

            wordCount--;
        }

        // re-append the removed separators so the field count is preserved
        for (int i = 0; i < shortened; i++) {
            // Example: "A;B;C" too long for one part loses ";C", fits as "A;B" plus one padding
            // character, and is returned as "A;B;" with three fields.
            truncatedText += separator;
        }

        return truncatedText;
    }

    protected String replaceSeparatorWithSpace(String text, String separator) {
        // A null text becomes an empty string. Every occurrence of the separator is replaced
        // literally.
        return text != null ? text.replace(separator, " ") : "";
    }

    /**
     * Counts how many SMS parts the text needs when padded with missingCharCount dots. It returns
     * 0 when SmsManager.getDefault() gives null.
     */
    protected int countSmsParts(String text, int missingCharCount) {
        int length = 0;
        SmsManager manager = SmsManager.getDefault();
        String textFinal = text;

        for (int i = 0; i < missingCharCount; i++) {
            textFinal += ".";
        }

        if (manager != null) {
            // divideMessage applies the platform's SMS splitting, so the count depends on the
            // text's encoding as well as its length.
            length = (manager.divideMessage(textFinal)).size();
        }

        return length;
    }

    protected String formatCoordinate(double value, int num) {
        // num 0 gives the pattern "#." and, with the separator hidden, a whole number; num 5 gives
        // "#.#####" with up to five trailing digits and no trailing zeros.
        String formatString = "#.";

        for (int i = 0; i < num; i++) {
            formatString += "#";
        }

        // Locale.US fixes "." as the decimal separator on every device, so a locale comma cannot
        // clash with the list separator. The pattern has no grouping, so 9999 stays "9999".
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        df.applyPattern(formatString);
        df.setDecimalSeparatorAlwaysShown(false);

        // round up (ceiling) to the given number of digits
        df.setRoundingMode(RoundingMode.CEILING);

        // CEILING rounds toward positive infinity, so negative values move toward zero, for
        // example -16.3738189 becomes -16.37381.
        return df.format(value);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is handled on its own; any other code is only logged as a warning.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == dialRequestCode) {
            Log.d(logTag, "DIAL_REQUEST_CODE done " + (resultCode == RESULT_OK ? "OK" : "CANCELED"));
        } else if (requestCode == airplaneModeRequestCode) {
            Log.d(logTag, "ASK_FOR_AIRPLANE_OFF_REQUEST_CODE done " + (resultCode == RESULT_OK ? "OK" : "CANCELED"));
            // Returning from the settings screen restarts the whole check with false. If airplane
            // mode is still on, its dialog appears again; otherwise the confirmation dialog is
            // shown.
            checkTelephoneAndRequest(false);
        } else if (requestCode == checkSettingsRequestCode) {
            Log.d(logTag, "LOCATION_REQUEST_CHECK_SETTINGS done " + (resultCode == RESULT_OK ? "OK" : "CANCELED"));
            // Clears the guard set when the resolution dialog was started.
            dialogShowing = false;

            if (resultCode == RESULT_OK) {
                locationDisabled = false;
                // A confirmed resolution clears the opt-out and registers again. Any other result
                // counts as an opt-out.
                startLocationUpdates();
            } else {
                // gps was not turned on
                locationDisabled = true;
            }
        } else if (requestCode == smsRequestCode) {
            Log.d(logTag, "SMS_SENDTO_REQUEST_CODE done " + (resultCode == RESULT_OK ? "OK" : "CANCELED"));

            // The dialer opens whatever result the messaging app returns, so the user can follow
            // the SMS with a call.
            dialPhoneNumber();
        } else {
            Log.w(logTag, "unknown requestCode in onActivityResult(...): " + requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request code is handled. An empty result array means the request was
        // cancelled and counts as a denial.
        if (requestCode == locationPermissionRequestCode) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted, start location updates
                locationDisabled = false;
                // Updates start only when the client is connected; otherwise onConnected starts
                // them later.
                startLocationUpdates();
            } else {
                // permission was denied, don't do location-related task.
                locationDisabled = true;
            }
        }
    }

}
