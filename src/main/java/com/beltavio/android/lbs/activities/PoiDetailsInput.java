/*
 * Edits one point of interest backed by a PoiCategory. It can rename the point, change its icon,
 * create it as a child of a parent, or delete it. The category and parent ids come from intent
 * extras. loadCategories turns them into ObjectOfInterest instances, and whether poi ends up null
 * decides between create and edit mode. initViews wires up the name field, which is edited through
 * a dialog, the icon, which is replaced through camera or gallery, and the save and delete
 * buttons. Save and delete finish with a result that carries the category ids that are still
 * valid. The picked icon is kept in poiBitmap until save.
 */
package com.beltavio.android.lbs.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import at.ixdavan.bauinf.db.poi.PoiCategory;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PoiDetailsInput extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final String logTag = PoiDetailsInput.class.getSimpleName();

    // UI of this acitivity
    TextView label = null;
    private ImageView iconView = null;

    // intent keys
    public static final String categoryToModifyKey = "poi_category_to_modify_key";
    public static final String categoryToModifyParentKey = "poi_category_to_modify_parent_key";


    /**
     * Matched in onRequestPermissionsResult so the pending image pick can resume.
     */
    private static final int cameraPermissionRequestCode = AppUtils.nextRequestCode();

    /**
     * With this set to true, tapping the icon takes the camera path, which first asks for camera
     * permission.
     */
    public static final boolean cameraEnabled = true;
    public static final int pickImageRequestCode = AppUtils.nextRequestCode();
    /**
     * Both icon dimensions are static and are set in initViews. They are used later to size
     * fallback icons and to scale picked images.
     */
    public static int iconWidth;
    public static int iconHeight;
    /**
     * This holds the icon shown and later saved. It starts as the stored icon or a default, and is
     * replaced only by an image that was picked and decoded.
     */
    Bitmap poiBitmap = null;


    private File imageFile = null;

    /**
     * True whenever poi is still null after loading, meaning no usable category id was passed.
     */
    private boolean isNewPoi = false;
    private ObjectOfInterest parentPoi = null;
    ObjectOfInterest poi = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.poi_details_input_layout);

        Intent intent = getIntent();
        // Missing extras default to -1. Any id of 0 or below is treated as absent, so an extra of
        // 0 becomes null.
        int categoryId = intent.getIntExtra(categoryToModifyKey, -1);
        int parentCategoryId = intent.getIntExtra(categoryToModifyParentKey, -1);

        loadCategories(categoryId > 0 ? categoryId : null, parentCategoryId > 0 ? parentCategoryId : null);

        initViews();
    }

    private void loadCategories(Integer categoryId, Integer parentCategoryId) {
        if (parentCategoryId != null) {
            PoiCategory pc = PoiCategory.getById(parentCategoryId);
            // The parent is loaded only so that a new point can be created under it and so its id
            // can be returned.
            parentPoi = ObjectOfInterest.fromCategory(pc);
        }
        if (categoryId != null) {
            PoiCategory pc = PoiCategory.getById(categoryId);
            poi = ObjectOfInterest.fromCategory(pc);
        }
        // Edit mode depends only on poi being present; having a parent does not matter.
        isNewPoi = poi == null;
    }

    private void initViews() {

        findViewById(R.id.btnCloseFrame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A new point starts with an empty name.
        String objName = poi != null ? poi.getName() : "";

        TextView labelTitle = (TextView) findViewById(R.id.labelTitle);
        label = (TextView) findViewById(R.id.label);
        setupEditableField(labelTitle, label, objName, AppUtils.getStringRes(R.string.entry));


        // setup image and buttons for editing its/their image
        View iconTitle = findViewById(R.id.iconTitle);
        iconView = (ImageView) findViewById(R.id.icon);
        // The dimension values are truncated to whole pixels.
        iconHeight = (int) AppUtils.getDimensionRes(R.dimen.product_icon_height);
        iconWidth = (int) AppUtils.getDimensionRes(R.dimen.product_icon_width);
        // An existing point supplies its own icon at the icon size; a new point starts from a
        // default drawable.
        poiBitmap = poi != null ? poi.getIcon(iconWidth, iconHeight)
                        : AppUtils.loadResourceBitmap(R.drawable.poi_action_poi_info_symbol, iconWidth, iconHeight);
        iconView.setImageBitmap(poiBitmap);
        View.OnClickListener pickImageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null means: use the camera if permission can be obtained. Passing false
                // would skip the camera entirely.
                pickImage(cameraEnabled ? null : false);
            }
        };
        iconView.setOnClickListener(pickImageClickListener);
        iconTitle.setOnClickListener(pickImageClickListener);


        // Creating a new point relies on parentPoi, so a new point needs a parent id in the
        // intent.
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An existing POI keeps its description; a new one gets the literal "label". Only
                // the name comes from user input.
                savePoi(label.getText().toString(),
                        poi != null ? poi.getDescription() : "label",
                        poiBitmap);
                finishWithResult(true);
            }
        });

        View deleteButton = findViewById(R.id.deleteButton);
        // A new point has nothing to delete, so the button gets no listener and is hidden.
        deleteButton.setOnClickListener(isNewPoi ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen stays open when the delete fails.
                if (deletePoi()) {
                    finishWithResult(true);
                }
            }
        });
        deleteButton.setVisibility(isNewPoi ? View.GONE : View.VISIBLE);
    }

    public void pickImage(Boolean preferCamera) {

        // When permission is not yet granted, this returns. The request result then calls back
        // with an explicit true or false, so a second prompt is not triggered.
        if (preferCamera == null) {
            boolean granted = AppUtils.ensurePermission(this,
                    Manifest.permission.CAMERA, cameraPermissionRequestCode);
            if (!granted) {
                return;
            }
            preferCamera = true;
        }

        if (preferCamera) {
            imageFile = null;
        }
        Intent intent = AppUtils.createImageCaptureIntent(preferCamera, true, this, getString(R.string.pick_an_image), imageFile);
        startActivityForResult(intent, pickImageRequestCode);
    }

    /**
     * After a delete, poi is null, so only the parent id is returned. After creating a point, poi
     * is the new child, so its id is included.
     */
    private void finishWithResult(boolean success) {
        Intent intent = new Intent();
        if (poi != null) {
            intent.putExtra(categoryToModifyKey, poi.getCategory().getId());
        }
        if (parentPoi != null) {
            intent.putExtra(categoryToModifyParentKey, parentPoi.getCategory().getId());
        }

        setResult(success ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
    }

    /**
     * The value view is given an edit-box background but cannot take focus, so tapping either view
     * opens the edit dialog instead of typing in place.
     */
    private void setupEditableField(TextView labelTextView, TextView valueTextView, String value, final String editTitle) {
        // Both views start with a 5 dp bottom margin. Confirming a value in the dialog resets the
        // value view's margins to zero.
        int margin = AppUtils.dpToPx(5);
        setMargins(labelTextView, 0, 0, 0, margin);
        setMargins(valueTextView, 0, 0, 0, margin);

        // setBackground needs API 16 or later, so older devices keep the default background.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            valueTextView.setBackground(new EditText(PoiDetailsInput.this).getBackground());
        }
        valueTextView.setText(value);
        valueTextView.setFocusable(false);

        final TextView labelTextViewFinal = labelTextView;
        final TextView valueTextViewFinal = valueTextView;

        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hint in the dialog is the title view's current text.
                showEditDialog(editTitle, valueTextViewFinal, labelTextViewFinal.getText().toString());
            }
        };
        labelTextView.setOnClickListener(l);
        valueTextView.setOnClickListener(l);
    }

    private void setMargins(View view, int left, int top, int right, int bottom) {
        // Views whose layout params are not margin params would fail this cast. Views with no
        // layout params are skipped.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (p != null) {
            p.setMargins(left, top, right, bottom);
        }
    }

    private void showEditDialog(final String dialogTitle,
                                final TextView textView, String field) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title becomes, for example, "Entry ?" when the title text is "Entry".
        builder.setTitle(dialogTitle + " ?");
        LayoutInflater inflater = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.input_text_layout, null);
        final EditText inputText = (EditText) v.findViewById(R.id.inputText);
        inputText.setHint(field);
        String value = textView.getText().toString();
        boolean isEmpty = value == null || value.isEmpty();
        inputText.setText(value);
        // The text is selected only when the value is empty.
        if (isEmpty) inputText.selectAll();
        builder.setView(v);
        v.findViewById(R.id.clearInputText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputText.setText("");
            }
        });
        builder.setPositiveButton(AppUtils.getStringRes(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                String s = "" + inputText.getText();
                // An empty entry leaves the field unchanged and shows an error; the edit dialog is
                // already closed by its button. Whitespace such as "  " is not empty and is
                // accepted.
                if (s.isEmpty()) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(PoiDetailsInput.this);
                    alert.setTitle(getString(R.string.error_title));
                    // The name argument in the format is filled with an empty string.
                    alert.setMessage(getString(R.string.box_or_product_needs_valid_name, ""));
                    alert.setPositiveButton(AppUtils.getStringRes(R.string.button_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface alertDialog, int whichButton) {
                            alertDialog.dismiss();
                        }
                    });
                    alert.show();
                } else {
                    textView.setText(s);
                    setMargins(textView, 0, 0, 0, 0);
                }
            }
        });
        builder.setNegativeButton(AppUtils.getStringRes(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        inputText.requestFocus();
        // The soft keyboard is forced visible as soon as the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }



    /**
     * A new point is created under the parent, using poiBitmap or else a 500 by 500 default icon.
     * An existing point has its name, description and icon updated in place.
     */
    private void savePoi(String name, String description, Bitmap icon) {
        if (isNewPoi) {
            poi = parentPoi.createChild(name, description,
                    poiBitmap != null ? poiBitmap : AppUtils.loadResourceBitmap(R.drawable.poi_action_poi_info_symbol, 500, 500),
                    true);
        } else {
            poi.setName(name, true, false);
            poi.setDescription(description, true, false);
            poi.setIcon(icon, true, true);
        }
    }


    /**
     * Returns false when there is no point or when the delete fails. On success it clears poi so
     * the result no longer reports its id.
     */
    final boolean deletePoi() {
        if (poi == null) return false;
        if (poi.delete()) {
            poi = null;
            return true;
        }
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes, and cancelled picks, leave the icon as it is.
        if (requestCode == pickImageRequestCode) {
            if (resultCode ==RESULT_OK) {
                // a small image may be delivered directly in the extras
                Bundle extras = data != null ? data.getExtras() : null;
                // A small image may arrive as the "data" extra, in which case no Uri is read.
                Bitmap loadedBitmap = extras != null ? (Bitmap) extras.get("data") : null;
                if (loadedBitmap == null) {
                    // On API levels above M the file is exposed through a FileProvider whose
                    // authority is the package name plus ".fileProvider"; older levels use a plain
                    // file Uri.
                    final Uri imgFileUri = imageFile != null ? (Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? FileProvider.getUriForFile(AppUtils.getContext(), AppUtils.getContext().getPackageName() + ".fileProvider", imageFile)
                                                                                           : Uri.fromFile(imageFile))
                                : null;
                    // A Uri returned by the picker takes precedence over the file Uri.
                    Uri imgUri = data != null ? data.getData() : null;
                    if (imgUri == null) {
                        imgUri = imgFileUri;
                    }
                    if (imgUri != null) {
                        try {
                            InputStream input = getContentResolver().openInputStream(imgUri);
                            Bitmap inputBitmap = BitmapFactory.decodeStream(input);
                            input.close();

                            // content that is no image decodes to null and leaves the icon as it is
                            if (inputBitmap != null) {
                                // scale input bitmap
                                float heightToWithRatio = (float) inputBitmap.getHeight() / (float) inputBitmap.getWidth();
                                // The image is scaled to iconHeight and keeps its aspect ratio.
                                // For example, a 4000 by 3000 image has a ratio of 0.75, so with
                                // an iconHeight of 120 the width becomes 160.
                                loadedBitmap = Bitmap.createScaledBitmap(inputBitmap, (int) (iconHeight/heightToWithRatio), iconHeight, false);
                            }
                        } catch (IOException e) {
                            // Error fetching file from Uri...
                            e.printStackTrace();
                        }
                    }
                }
                // When the image could not be loaded, the previous icon stays both in the view and
                // for saving.
                if (loadedBitmap != null) {
                    poiBitmap = loadedBitmap;
                    iconView.setImageBitmap(poiBitmap);
                }
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == cameraPermissionRequestCode) {
            boolean isGranted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // A grant continues with the camera; a denial falls back to pickImage(false), which
            // does not use the camera.
            pickImage(isGranted);
        }
    }

}
