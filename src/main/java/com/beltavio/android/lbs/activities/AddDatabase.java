/*
 * Shows the ways to add a database app and closes itself once the user has left it and comes back.
 * On creation it asks for the camera permission. The chooser list is built either at once, when
 * the permission is already held, or from onRequestPermissionsResult, and the QR entry is offered
 * only when the camera was granted. The create-new-database entry depends on the General setting
 * allow_local_db_creation. When neither entry is available, the activity shows a toast and
 * finishes. finishOnResume is set in onPause and cleared each time the chooser is built.
 */
package com.beltavio.android.lbs.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import at.ixdavan.bauinf.utils.SettingsManager;

import com.beltavio.android.backend.backendAccess.BackendAccess;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.imageloader.ImageRequest;
import com.beltavio.android.backend.utils.imageloader.MenuAdapter;
import com.beltavio.android.lbs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose how to add a new database app.
 */
public class AddDatabase extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * The tag to mark log messages about this activity with.
     */
    public static final String TAG = AddDatabase.class.getSimpleName();

    /**
     * Request code from AppUtils.generateRequestCode, passed to ensurePermission and compared in
     * onRequestPermissionsResult to recognise the camera answer.
     */
    public static final int cameraPermissionCode = AppUtils.generateRequestCode();


    /**
     * When true, the next onResume finishes the activity. It is raised in onPause and lowered by
     * showMethodChooser, so only a pause that is not followed by a rebuild of the chooser closes
     * this screen.
     */
    private boolean finishOnResume = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_beltavio_app);
        setContentView(R.layout.add_database_method_chooser);

        // The chooser is not built here directly: it appears only once the camera permission is
        // known, either now or in the permission callback.
        requestCameraPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from an activity started from the list, such as the details input or the code
        // reader, lands here with the flag still set, so the chooser closes instead of staying on
        // the stack.
        if (finishOnResume) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Set before super.onPause so the flag is in place for any later onResume.
        finishOnResume = true;
        super.onPause();
    }


    private void requestCameraPermission() {
        // When ensurePermission returns true the chooser is built now with the QR entry; otherwise
        // nothing is built until onRequestPermissionsResult runs.
        if (AppUtils.ensurePermission(this, Manifest.permission.CAMERA, cameraPermissionCode)) {
            showMethodChooser(true);
        }
    }

    private void showMethodChooser(boolean qrOptionEnabled) {
        // Lowers the flag so the resume that follows a permission dialog does not finish the
        // activity.
        finishOnResume = false;

        ListView addDatabaseFunctionList = (ListView) findViewById(R.id.addDatabaseFunctionList);
        List<ImageRequest> addableDatabaseActions = new ArrayList<>();

        // Defaults to false, so the create entry appears only when the setting is explicitly
        // enabled.
        boolean allowLocalDbCreation
                = SettingsManager.getSettings("General").getBoolean("allow_local_db_creation", false);
        if (allowLocalDbCreation) {
            addableDatabaseActions.add(createNewDbItem());
        }

        if (qrOptionEnabled) {
            addableDatabaseActions.add(BackendAccess.getQrCodeItem());
        }

        // Example: allow_local_db_creation is false and the camera is denied, so the list is
        // empty, the else branch hides the list, shows a toast and finishes.
        if (addableDatabaseActions.size() > 0) {
            Integer appLauncherFontColor
                    = AppUtils.getColorRes(R.color.appLauncherContentFontColor);
            for (ImageRequest f : addableDatabaseActions) {
                f.setTextColor(appLauncherFontColor);
            }

            MenuAdapter menuAdapter = new MenuAdapter(
                    AppUtils.getContext(),
                    R.layout.centered_text_icon_menu_row,
                    addableDatabaseActions);
            addDatabaseFunctionList.setAdapter(menuAdapter);
            addDatabaseFunctionList.setOnItemClickListener(
                    new ItemClickListener(this, addableDatabaseActions));

            addDatabaseFunctionList.setOnItemLongClickListener(
                    new ItemLongClickListener(this, addableDatabaseActions));
        } else {
            addDatabaseFunctionList.setVisibility(View.GONE);
            // The toast text is the cancel string resource.
            AppUtils.showLongToast(AppUtils.getStringRes(R.string.cancel));
            finish();
        }
    }


    /**
     * Public and static so other code can offer the same entry. Selecting it runs CreateNewDbTask,
     * which opens DatabaseDetailsInput. The icon is default_user_created_db_icon loaded with 250
     * and 250.
     */
    public static ImageRequest createNewDbItem() {
        String createNewDb = AppUtils.getStringRes(R.string.create_new_db);
        return new ImageRequest(new CreateNewDbTask(),
                             null,
                             createNewDb,
                             AppUtils.loadResourceBitmap(R.drawable.default_user_created_db_icon, 250, 250),
                             0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Neither request code triggers any action here; both results are only logged.
        if (requestCode == BackendAccess.IMAGE_CODE_READER_REQUEST_CODE) {
            Log.d(TAG, "onActivityResult for IMAGE_CODE_READER_ACTIVITY result " + resultCode);
        } else if (requestCode == DatabaseDetailsInput.REQUEST_CODE) {
            Log.d(TAG, "onActivityResult for DB_DETAILS_INPUT_REQUEST_CODE result " + resultCode);
        }


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                              int[] grantResults) {
        if(requestCode == cameraPermissionCode) {
            // An empty grantResults array, as delivered for a cancelled request, counts as denied.
            // The chooser is still shown, but without the QR entry.
            boolean granted = (grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            showMethodChooser(granted);
        }
    }
}
