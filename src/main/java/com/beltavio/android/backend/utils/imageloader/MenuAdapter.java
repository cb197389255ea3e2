/*
 * Feeds a list or spinner with named rows, each with an icon, a tinted icon background and a text
 * color. It works in one of two modes set by the constructor: a list of ImageRequests, or a name
 * list with maps from name to bitmap and to color. The requests field is non-null only in the
 * first mode, and bindView branches on it. Both getView and getDropDownView use the same binding,
 * and the item at a position is its name.
 */
package com.beltavio.android.backend.utils.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltavio.android.backend.ViewIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter class which displays named items with icons, as suitable for a menu.
 * <p/>
 * A Layout item should be displayed for each name, bitmap pair. In addition,
 * a relative layout named menuEntryIconBackground
 * should be given a background color which matches iconColors.
 * <p/>
 *
 * Also handles bitmaps and color backgrounds given via ImageRequests.
 */
public class MenuAdapter extends ArrayAdapter {
    /**
     * Returns the name string rather than the request, so callers of getItem get the key in both
     * modes.
     */
    @Override
    public Object getItem(int position) {
        return getName(position);
    }

    private int layoutResId = -1;
    private List<String> names = null;
    private Map<String, Bitmap> bitmaps = null;
    private RelativeLayout iconBackground = null;
    private Map<String, Integer> iconColors = null;
    /**
     * Non-null only when built from requests; bindView uses that to choose the mode.
     */
    private List<ImageRequest> requests = null;
    /**
     * nameView, iconView and iconBackground are overwritten on every bind and only hold the last
     * row bound.
     */
    private TextView nameView = null;
    private ImageView iconView = null;
    private Integer textColorOverride = null;

    private LayoutInflater inflater = null;

    public MenuAdapter(Context context, int layoutResourceId, List requests) {
        super(context, layoutResourceId);
        List<String> nameList = new ArrayList<String>();
        this.requests = requests;
        // Each element must be an ImageRequest or the loop fails on the cast; names follow the
        // list's order, so position n matches requests.get(n).
        for(ImageRequest request : (List<ImageRequest>) requests) {
            nameList.add(request.getKey());
        }
        this.layoutResId = layoutResourceId;
        this.names = nameList;
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        super.addAll(nameList);
    }
    public MenuAdapter(Context context, int layoutResourceId,
                       List<String> nameList,
                       Map<String, Bitmap> bitmaps,
                       Map<String, Integer> iconColors) {
        super(context, layoutResourceId);
        this.layoutResId = layoutResourceId;
        // The given list is stored as is, so names, and with it getCount, follow later changes to
        // that list.
        this.names = nameList;
        this.bitmaps = bitmaps;
        this.iconColors = iconColors;
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        super.addAll(nameList);
    }

    @Override
    public int getCount() {
        return names.size();
    }

    public String getName(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    /**
     * Fills a menu item view with its name, icon, icon background and text color.
     */
    public View bindView(int position, View convertView, ViewGroup parent) {
        View menuView = convertView;

        // if we're not recycling, inflate a new view
        if(menuView == null) {
            menuView = inflater.inflate(layoutResId, parent, false);
        }

        // set name
        nameView = (TextView) menuView.findViewById(ViewIds.menuEntryName);
        String name = names.get(position);
        nameView.setText(name);

        // connect imageview
        iconView = (ImageView) menuView.findViewById(ViewIds.menuEntryIcon);
        // BitmapLoadTask compares this tag when its decode ends. If a recycled row moved from
        // position 3 to 10, the finished image for 3 sees tag 10 and is dropped.
        iconView.setTag(position);

        // get background
        iconBackground = (RelativeLayout) menuView.findViewById(ViewIds.menuEntryIconBackground);

        // show icon bitmap
        if(requests != null) {
            ImageRequest imageRequest = requests.get(position);
            imageRequest.showIn(iconView);
            // MULTIPLY tints the background drawable with the request's color; transparent is the
            // default when a request has none.
            iconBackground.getBackground().setColorFilter(
                    imageRequest.getBackgroundColor(),
                    PorterDuff.Mode.MULTIPLY);
            Integer textColor = imageRequest.getTextColor();
            if(textColor != null) {
                nameView.setTextColor(textColor);
            }
        }
        else {
            // A name missing from the bitmap map clears the icon. A missing color leaves the
            // background's existing filter in place.
            iconView.setImageBitmap(bitmaps.get(names.get(position)));
            Integer color = iconColors.get(names.get(position));
            if (color != null) {
                iconBackground.getBackground().setColorFilter(
                        color,
                        PorterDuff.Mode.MULTIPLY);
            }
            // The override applies only in map mode; in request mode each request's own text color
            // is used.
            if(textColorOverride != null) {
                nameView.setTextColor(textColorOverride);
            }
        }



        return menuView;
    }

    public void setTextColor(Integer textColorOverride) {
        this.textColorOverride = textColorOverride;
    }
}
