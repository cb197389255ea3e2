/*
 * Splits a route's points into sections wherever Z changes and gives a ViewPager one TextView page
 * per section. addRouteInfo rebuilds the sections and notifies the pager. instantiateItem then
 * sums a section's length on the ground and formats it with the section's last Z. Because
 * getItemPosition returns POSITION_NONE, the pager drops every old page after each rebuild.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.ixdavan.bauinf.db.PathPoint;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.res.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a route's description, one for each section: a section ends where the route changes
 * its height (stairs), so each floor walked on gets its own page with its length on the ground.
 */
public class RouteInfoPagerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Each inner list is one section, and neighbouring sections share a point, because a new
     * section starts with the previous section's last point.
     */
    private final List<List<PathPoint>> sections = new ArrayList<List<PathPoint>>();

    public RouteInfoPagerAdapter(Context context) {
        this.context = context;
    }

    /** Shows the route's sections in place of those shown; a section starts where the last ends. */
    public void addRouteInfo(List<PathPoint> points) {
        sections.clear();
        List<PathPoint> section = null;
        for (PathPoint p : points) {
            // A new section starts at the first point, or when a section that already holds at
            // least two points meets a point with a different Z. Z values 0,0,1,1 give [p0,p1] and
            // [p1,p2,p3], so the step from p1 to p2 counts in the second section.
            if (section == null || section.size() > 1 && p.getZ() != section.get(section.size() - 1).getZ()) {
                PathPoint end = section == null ? null : section.get(section.size() - 1);
                section = new ArrayList<PathPoint>();
                if (end != null) {
                    section.add(end);
                }
                sections.add(section);
            }
            section.add(p);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(Strings.route_section, position + 1);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        List<PathPoint> section = sections.get(position);
        double length = 0;
        // Only X and Y count, so a change of height adds nothing: the points (0,0), (3,4) and
        // (3,10) give 5 + 6 = 11.
        for (int i = 1; i < section.size(); i++) {
            length += Math.hypot(section.get(i).getX() - section.get(i - 1).getX(),
                section.get(i).getY() - section.get(i - 1).getY());
        }
        TextView page = new TextView(context);
        // The floor shown is the Z of the section's last point.
        page.setText(context.getString(Strings.route_section_details, AppUtils.formatDistance(length),
            section.get(section.size() - 1).getZ()));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object page) {
        container.removeView((View) page);
    }

    @Override
    public boolean isViewFromObject(View view, Object page) {
        return view == page;
    }

    /** Pages of an earlier route are made anew. */
    @Override
    public int getItemPosition(Object page) {
        return POSITION_NONE;
    }
}
