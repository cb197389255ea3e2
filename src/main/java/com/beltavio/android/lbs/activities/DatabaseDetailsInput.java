/*
 * Shows a name field and a tappable icon. A tap on the icon starts an image picker, and
 * onActivityResult scales the chosen image into the icon. Save checks the name, creates the
 * database file on a background task, and only then returns the path and finishes on the UI
 * thread. If the user cancels, no result is set.
 */
package com.beltavio.android.lbs.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.beltavio.android.backend.backendAccess.BackendAccess;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.lbs.R;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

/**
 * Creates a database of the user's own, with a name and an icon, from the empty template. Its
 * path is the result, as db_modify_filepath_key.
 */
public class DatabaseDetailsInput extends Activity {

    public static final int REQUEST_CODE = AppUtils.nextRequestCode();
    static final int PICK_ICON_REQUEST_CODE = AppUtils.nextRequestCode();
    /**
     * Icons are always 250 by 250 pixels: the default is loaded at that size and a picked image is
     * scaled to it, so a non-square pick is stretched to the square.
     */
    private static final int ICON_SIZE = 250;

    /**
     * The bitmap that save hands to createUserDb. It starts as the default and is replaced by each
     * pick that can be read.
     */
    private Bitmap icon;
    private ImageView iconView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.database_details_input);
        iconView = (ImageView) findViewById(R.id.dbIcon);
        setIcon(AppUtils.loadResourceBitmap(R.drawable.default_user_created_db_icon, ICON_SIZE, ICON_SIZE));
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pick comes back in onActivityResult under PICK_ICON_REQUEST_CODE.
                startActivityForResult(AppUtils.createImageCaptureIntent(false, true, DatabaseDetailsInput.this,
                        getString(R.string.pick_an_image), null), PICK_ICON_REQUEST_CODE);
            }
        });
        findViewById(R.id.saveDbButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed first, so a name of only spaces counts as empty.
                save(((EditText) findViewById(R.id.dbName)).getText().toString().trim());
            }
        });
    }

    private void setIcon(Bitmap bitmap) {
        icon = bitmap;
        iconView.setImageBitmap(bitmap);
    }

    private void save(final String name) {
        // An empty name stops here with a toast; nothing is created and the screen stays open.
        if (name.isEmpty()) {
            AppUtils.showShortToast(getString(R.string.db_needs_a_name));
            return;
        }
        // A random UUID gives each database a fresh file name in the external database directory,
        // so two databases with the same display name do not share a file.
        final File dbFile = new File(BackendAccess.getExternalDbDir(true), UUID.randomUUID() + ".h2.db");
        // createUserDb runs as a background task, and the result and finish happen on the UI
        // thread only after it returns.
        AppUtils.executeTask(new Runnable() {
            @Override
            public void run() {
                BackendAccess.createUserDb(dbFile, name, icon);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The caller reads the new file's absolute path from this extra.
                        setResult(RESULT_OK, new Intent().putExtra("db_modify_filepath_key", dbFile.getAbsolutePath()));
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_ICON_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // A camera result may carry a small bitmap in the "data" extra; otherwise the picked
            // image is read from the content URI in getData.
            Bitmap picked = (Bitmap) data.getParcelableExtra("data");
            if (picked == null && data.getData() != null) {
                try {
                    InputStream in = getContentResolver().openInputStream(data.getData());
                    picked = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    picked = null;
                }
            }
            // A cancelled or unreadable pick changes nothing.
            if (picked != null) {
                setIcon(Bitmap.createScaledBitmap(picked, ICON_SIZE, ICON_SIZE, true));
            }
        }
    }
}
