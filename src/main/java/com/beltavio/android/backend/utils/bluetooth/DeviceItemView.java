package com.beltavio.android.backend.utils.bluetooth;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltavio.android.backend.DrawableRes;

/**
 * Provides a list item layout for the Bluetooth device list.
 *
 *
 */
@SuppressWarnings({ "deprecation", "ResourceType" })
class DeviceItemView extends LinearLayout {
    // Builds one row: a Bluetooth icon, then a vertical column with the device name over its MAC
    // address.
    public DeviceItemView(Context context, DeviceListItem device) {
        super(context);

        // ResourceType is suppressed because setId gets a computed int, DEVICE_ID_BASE plus the
        // list index, not a generated resource id.
        setId(device.getDeviceId());
        setOrientation(HORIZONTAL);
        // setPadding and setMargins take raw pixels, not dp, so the 6-pixel gaps look smaller on
        // dense screens.
        setPadding(0, 6, 0, 6);

        LinearLayout.LayoutParams lpb = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpb.setMargins(6, 0, 6, 0);

        // Add the bluetooth icon to the Item
        ImageView btIcon = new ImageView(context);
        btIcon.setImageDrawable(context.getResources().getDrawable(DrawableRes.bt));
        addView(btIcon, lpb);

        // Add text layout
        LinearLayout.LayoutParams lpa = new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(VERTICAL);
        // FILL_PARENT is the deprecated name of MATCH_PARENT. The text column takes the width left
        // after the icon.
        textLayout.setGravity(Gravity.BOTTOM);

        // Add the device name to textLayout
        TextView nameTextView = new TextView(context);
        nameTextView.setTextSize(16f);
        nameTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        nameTextView.setText(device.getDeviceName());
        textLayout.addView(nameTextView);

        // Add the device mac ID to textLayout
        TextView macTextView = new TextView(context);
        macTextView.setTextSize(16f);
        macTextView.setText(device.getDeviceMacId());
        textLayout.addView(macTextView);

        // Add the text panel to the Item
        addView(textLayout, lpa);
    }
}
