/*
 * Adapts a list of DeviceListItem rows to an Android list widget: count, item and row id come
 * straight from the list, and every row is drawn by a new DeviceItemView.
 */
package com.beltavio.android.backend.utils.bluetooth;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/** The list of found devices, one DeviceItemView a row. */
class DeviceListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<DeviceListItem> items;

    DeviceListAdapter(Context context, ArrayList<DeviceListItem> items) {
        this.context = context;
        // The list is kept by reference, so rows the owner adds or removes show once
        // notifyDataSetChanged is called.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DeviceListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getDeviceId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call builds a fresh view for the row.
        return new DeviceItemView(context, items.get(position));
    }
}
