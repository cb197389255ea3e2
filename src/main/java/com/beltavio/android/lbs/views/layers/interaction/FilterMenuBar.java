/*
 * Builds its whole view tree in code: a search row, a horizontal row of category buttons, and a
 * ResultList under them. The query and category fields decide what refresh lists, and the query
 * wins whenever it is set. show rebuilds the category buttons from the database and then lists
 * again. Routing converts the local positions of the listed objects to global points and passes
 * them to the hosting BELTAVIONavigationActivity. A popup can be placed at the bottom, one at a
 * time.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.SearchQuery;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.screen.ScreenHolder;
import at.ixdavan.bauinf.utils.CommRegistry;
import at.ixdavan.bauinf.utils.GeoPoint;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.views.layers.interaction.PopupView;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.PoiDetailsInput;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.views.LbsViewController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The search and filter menu over the map: a text search, the categories under the home screen's
 * primary category and the list of what is found; a tap on an entry opens it in the info screen.
 * A category lists its POIs, "all" those of the screen; a long press on a category edits it and
 * "+" adds one (PoiDetailsInput). A search finds the screen's POIs whose name or description holds
 * the text and the locations the database finds for it. The list routes to what it shows (see
 * ResultList).
 */
public class FilterMenuBar extends LinearLayout {
    /**
     * Set by show and cleared by hide. setMenuVisible and the focus callback only show or refresh
     * the menu while this is true.
     */
    private boolean active;
    private final EditText searchText;
    private final LinearLayout categories;
    private final ResultList resultList;
    /** What the list shows: the search text, or else the category (null for all). */
    private String query;
    /**
     * Only consulted when query is null. Tapping a category sets it and clears query.
     */
    private PoiCategory category;
    /**
     * The popup currently added to this menu, or null.
     */
    private PopupView popup;

    /**
     * The list of what is found and the details of the entry chosen, with routes to the entry, to
     * the nearest of the list or through all of it in order.
     */
    public class ResultList extends LinearLayout {
        /**
         * Package-private so that update() can notify it and the route buttons can read its items.
         */
        final ArrayAdapter<ObjectOfInterest> adapter;
        private final TextView details;
        private final Button routeTo;
        /**
         * The object whose details are showing, and the one routeTo routes to.
         */
        private ObjectOfInterest shown;

        ResultList(Context context) {
            super(context);
            setOrientation(VERTICAL);
            ListView list = new ListView(context);
            adapter = new ArrayAdapter<ObjectOfInterest>(context, android.R.layout.simple_list_item_1);
            list.setAdapter(adapter);
            // The menu's parent must be an LbsViewController; otherwise the cast throws on a tap.
            list.setOnItemClickListener((parent, view, position, id) ->
                ((LbsViewController) FilterMenuBar.this.getParent())
                    .setInfoScreenVisibility(true, adapter.getItem(position)));
            // Zero height with weight 1 lets the list fill the space left over by the details and
            // buttons below it.
            addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            details = new TextView(context);
            details.setVisibility(GONE);
            addView(details);
            routeTo = new Button(context);
            routeTo.setText(R.string.route_to);
            // routeTo is only visible when shown has a position (see showDetails), so shown is
            // never null when it is tapped.
            routeTo.setOnClickListener(v -> route(shown.getName(), Collections.singletonList(shown), false));
            addView(routeTo);
            LinearLayout routes = new LinearLayout(context);
            routes.addView(routeButton(R.string.route_to_nearest, true));
            routes.addView(routeButton(R.string.route_through_all, false));
            addView(routes);
        }

        private Button routeButton(int text, final boolean nearest) {
            Button b = new Button(getContext());
            b.setText(text);
            b.setOnClickListener(v -> {
                // Copies every listed item in display order; route later skips those without a
                // position.
                List<ObjectOfInterest> all = new ArrayList<ObjectOfInterest>();
                for (int i = 0; i < adapter.getCount(); i++) {
                    all.add(adapter.getItem(i));
                }
                // The route's name is the search text, else the category's label, else the
                // all-categories text.
                route(query != null ? query : category != null ? category.getLabel()
                    : getContext().getString(R.string.all_categories), all, nearest);
            });
            return b;
        }

        void setItems(List<ObjectOfInterest> items) {
            adapter.clear();
            adapter.addAll(items);
            // New items hide the details, so routeTo never points at an item from the previous
            // list.
            showDetails(null);
        }

        /** Shows the object's details below the list; null hides them. */
        public void showDetails(ObjectOfInterest object) {
            shown = object;
            details.setText(object == null ? "" : object.getName() + "\n" + object.getDescription());
            details.setVisibility(object == null ? GONE : VISIBLE);
            // Locations and categories have no position, so their details show no route button.
            routeTo.setVisibility(object == null || object.getPosition() == null ? GONE : VISIBLE);
        }

        /** AdditionalInfo holds nothing to show yet. */
        public void addAdditionalInfo(String requestId, Collection<AdditionalInfo> infos) {
        }
    }

    public FilterMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // A clickable view consumes the touches it gets, so taps on the menu do not reach the map
        // underneath.
        setClickable(true);
        LinearLayout searchRow = new LinearLayout(context);
        searchText = new EditText(context);
        searchText.setSingleLine();
        searchRow.addView(searchText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button search = new Button(context);
        search.setText(R.string.search);
        search.setOnClickListener(v -> {
            // An empty text still counts as a search; every name contains "", so all of the
            // screen's POIs match, followed by any locations the search returns.
            query = searchText.getText().toString();
            refresh();
        });
        searchRow.addView(search);
        addView(searchRow);
        categories = new LinearLayout(context);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.addView(categories);
        addView(scroll);
        resultList = new ResultList(context);
        addView(resultList, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // Starts hidden; show makes it visible and fills it.
        setVisibility(GONE);
    }

    public ResultList getResultList() {
        return resultList;
    }

    public boolean isActive() {
        return active;
    }

    public void show() {
        active = true;
        setVisibility(VISIBLE);
        // The categories are rebuilt first. The last query or category is kept, so the list comes
        // back as it was left.
        refreshFilter();
        refresh();
    }

    public void hide() {
        active = false;
        setVisibility(GONE);
    }

    public void open() {
        show();
    }

    public void close() {
        hide();
    }

    /** Shows or hides the menu while it is active; it may be asked for on any thread. */
    public void setMenuVisible(boolean visible) {
        // Posted to the UI thread. Because active is read inside the task, a menu hidden before
        // the task runs stays hidden.
        post(() -> setVisibility(visible && active ? VISIBLE : GONE));
    }

    /** Clears the search and the choice of category. */
    public void reset() {
        searchText.setText("");
        query = null;
        category = null;
        // An empty list is shown until the next refresh, which then lists all POIs, as both query
        // and category are now null.
        resultList.setItems(new ArrayList<ObjectOfInterest>());
    }

    /** Lists anew what the search or the category finds. */
    public void refresh() {
        List<ObjectOfInterest> found = new ArrayList<ObjectOfInterest>();
        ScreenHolder home = ScreenHolder.getHomeScreen();
        if (query != null) {
            // Matching is case-insensitive: the text is lowercased once here, and contains
            // lowercases each field. "Lab" thus matches a name "Chem Lab" or a description
            // "laboratory".
            String text = query.toLowerCase();
            // The POIs of the home screen's properties, or find with null when there is no home
            // screen.
            for (POI poi : POI.find(null, home == null ? null : home.getProperties())) {
                if (contains(poi.getName(), text) || contains(poi.getDescription(), text)) {
                    found.add(ObjectOfInterest.fromPoi(poi));
                }
            }
            SearchQuery search = new SearchQuery();
            search.setSearchText(query);
            // Locations come after the POIs, in the order of the values of the map the search
            // returns.
            for (Location location : CommRegistry.getDatabase().search(search).getLocationResults().values()) {
                found.add(ObjectOfInterest.fromLocation(location));
            }
        } else {
            // With no category, this is the same POI set a search filters, unfiltered.
            for (POI poi : category != null ? POI.findByCategory(category)
                : POI.find(null, home == null ? null : home.getProperties())) {
                found.add(ObjectOfInterest.fromPoi(poi));
            }
        }
        resultList.setItems(found);
    }

    /**
     * Routes from the user's position through the places of the objects in order, or to the
     * nearest of them; the menu closes so that the map shows the route.
     */
    void route(String name, List<ObjectOfInterest> targets, boolean nearest) {
        // The context must be a BELTAVIONavigationActivity, or this cast throws.
        BELTAVIONavigationActivity activity = (BELTAVIONavigationActivity) getContext();
        if (!activity.isCurrentScreenRoutable()) {
            // Only a toast is shown; the menu stays open.
            AppUtils.showLongToast(getContext().getString(R.string.routing_not_available));
            return;
        }
        List<GeoPoint> waypoints = new ArrayList<GeoPoint>();
        for (ObjectOfInterest target : targets) {
            // Objects without a position, such as locations, add no waypoint. The list may
            // therefore be empty and is passed on anyway.
            if (target.getPosition() != null) {
                // Turns the local position into a global GeoPoint through the registry's mapping.
                waypoints.add(CommRegistry.getMapping().toGlobal(target.getPosition()));
            }
        }
        // The menu is closed before routing starts.
        close();
        activity.routeToWaypoints(name, waypoints, nearest);
    }

    private static boolean contains(String s, String lowerCaseText) {
        // The second argument must already be lowercase. A null field never matches.
        return s != null && s.toLowerCase().contains(lowerCaseText);
    }

    /** Shows the categories anew, as they are in the database now. */
    public void refreshFilter() {
        // Rebuilt from scratch, so buttons for deleted categories disappear. The order is all,
        // then the primary category's children, then "+".
        categories.removeAllViews();
        ScreenHolder home = ScreenHolder.getHomeScreen();
        PoiCategory primary = home == null ? null : home.getPrimaryCategory();
        // A null category selects all of the screen's POIs.
        addCategoryButton(getContext().getString(R.string.all_categories), null);
        if (primary != null) {
            for (PoiCategory c : primary.getChildren()) {
                addCategoryButton(c.getLabel(), c);
            }
            Button add = new Button(getContext());
            add.setText("+");
            // "+" passes the primary category under the parent key, so PoiDetailsInput makes a new
            // category under it. Without a primary category there is only the all button.
            add.setOnClickListener(v -> editCategory(PoiDetailsInput.categoryToModifyParentKey, primary));
            categories.addView(add);
        }
    }

    private void addCategoryButton(String label, final PoiCategory c) {
        Button b = new Button(getContext());
        b.setText(label);
        b.setOnClickListener(v -> {
            // The query is cleared because refresh prefers it; the search box keeps its text.
            query = null;
            category = c;
            refresh();
        });
        if (c != null) {
            b.setOnLongClickListener(v -> {
                editCategory(PoiDetailsInput.categoryToModifyKey, c);
                // Returning true consumes the long press, so no tap is handled as well.
                return true;
            });
        }
        categories.addView(b);
    }

    private void editCategory(String key, PoiCategory c) {
        // The extra's key tells PoiDetailsInput whether to edit this category or add under it; the
        // value is the category's id.
        getContext().startActivity(new Intent(getContext(), PoiDetailsInput.class).putExtra(key, c.getId()));
    }

    /** Back from editing a category, the menu shows the categories anew. */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus also comes back at other times, so the rebuild only happens while the menu is
        // active.
        if (hasWindowFocus && active) {
            refreshFilter();
        }
    }

    public void update() {
        // Makes the list redraw its rows from each item's toString, for example after a name was
        // changed through setName.
        resultList.adapter.notifyDataSetChanged();
    }

    /** Marks the POI as chosen by showing its details; false or null hides them. */
    public void setPoiSelected(boolean selected, ObjectOfInterest poi) {
        resultList.showDetails(selected ? poi : null);
    }

    /** AddInfoFunction names no kind yet, so there is no function to apply. */
    public void applyAdditionalInfoFunction(AddInfoFunction.Type type, String requestId) {
    }

    /** Shows the popup at the bottom of the menu in place of the one shown. */
    public void showPopup(PopupView view) {
        // At most one popup is shown, so the old one is removed first.
        hidePopup();
        // A view can have only one parent; adding it while it is still attached elsewhere would
        // throw IllegalStateException.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Added last, so it sits below the result list.
        addView(view);
        popup = view;
    }

    public void hidePopup() {
        if (popup != null) {
            // Only the popup added by showPopup is removed, and the field is cleared so that a
            // second call does nothing.
            removeView(popup);
            popup = null;
        }
    }
}
