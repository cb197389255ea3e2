/*
 * Supplies MainMenu and LbsSplashScreenLayout as its view classes. After the base class loads a
 * screen, it queries the POIs of the current location for that screen's properties. The query and
 * the app icon lookup run on loadScreen's thread, and the results reach the LbsViewController on
 * the UI thread, where a missing controller drops them. Back goes to the controller first.
 */
package com.beltavio.android.lbs.activities.generic;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.app.AppBinary;
import at.ixdavan.bauinf.db.app.AppBinaryFunction;
import at.ixdavan.bauinf.db.screen.ScreenHolder;

import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.backendAccess.BELTAVIODatabaseAccess;
import com.beltavio.android.backend.views.layers.interaction.SplashScreenLayout;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.ViewClassProvider;
import com.beltavio.android.lbs.poi.PoiItem;
import com.beltavio.android.lbs.views.LbsViewController;
import com.beltavio.android.lbs.views.layers.interaction.LbsSplashScreenLayout;
import com.beltavio.android.lbs.views.layers.interaction.MainMenuBar;
import com.beltavio.android.resources.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map app for one database (the extra "DbToLoadName", else the last used or the chosen one):
 * its home screen in the LBS view, with the POIs of the screen's primary category, a splash with
 * the location's name, and a main menu of the search, the tours, the positioning, the floors and
 * the scan of a QR code.
 */
public class GenericLbsApp extends BELTAVIONavigationActivity implements ViewClassProvider {

    /** The main menu of the map app. */
    public static class MainMenu extends MainMenuBar {
        public MainMenu(Context context, AttributeSet attrs) {
            super(context, attrs);
            // The cast requires the menu's context to be the GenericLbsApp itself, not a wrapper
            // around it.
            final GenericLbsApp app = (GenericLbsApp) context;
            // Each action casts the view controller only when its entry is picked, so the
            // controller must be an LbsViewController by then.
            addEntry(context.getString(R.string.search), () -> ((LbsViewController) app.getViewController()).openFilterMenu());
            addEntry(context.getString(Strings.available_tours), app::showTourDialog);
            addEntry(context.getString(AppStrings.positioning), app::showPositioningOptions);
            addEntry(context.getString(AppStrings.floor_up), app::selectNext);
            addEntry(context.getString(AppStrings.floor_down), app::selectPrevious);
            // The scan is sent as an implicit intent to whatever app handles the ZXing scan
            // action, and its result arrives under REQUEST_QR_SCAN.
            addEntry(context.getString(AppStrings.scan_qr_code), () -> app.startActivityForResult(
                new Intent("com.google.zxing.client.android.SCAN"), REQUEST_QR_SCAN));
        }
    }

    @Override
    public Class<? extends MainMenuBar> getMainMenuBarClass() {
        return MainMenu.class;
    }

    @Override
    public Class<? extends SplashScreenLayout> getSplashScreenClass() {
        return LbsSplashScreenLayout.class;
    }

    @Override
    public boolean loadScreen(ScreenHolder screen) {
        // POIs are added only when the base class reports the screen loaded and a location is set,
        // and the return value is passed on unchanged either way.
        boolean loaded = super.loadScreen(screen);
        if (loaded && currentLocation != null) {
            final List<PoiItem> pois = new ArrayList<PoiItem>();
            // Each POI of the location that fits the screen's properties is wrapped as a PoiItem
            // before the UI thread sees it.
            for (POI poi : BELTAVIODatabaseAccess.getInstance().getPois(currentLocation, screen.getProperties())) {
                pois.add(new PoiItem(poi));
            }
            AppBinary icon = AppBinary.find(AppBinaryFunction.TYPE.APP_ICON_512x512);
            // Without a 512x512 app icon, the splash gets an empty image list rather than null.
            final List<AppBinary> splashImages = icon != null ? Collections.singletonList(icon)
                    : Collections.<AppBinary>emptyList();
            // The name is captured now, so the UI task shows the location of this load.
            final String locationName = currentLocation.getName();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LbsViewController lbsView = (LbsViewController) getViewController();
                    if (lbsView == null) {
                        // the screen was left while it loaded
                        return;
                    }
                    lbsView.setSplashScreenContent(locationName, splashImages);
                    // Only the first list passed to setPOIs holds items; the other three are the
                    // same shared empty list.
                    List<PoiItem> none = Collections.emptyList();
                    lbsView.setPOIs(pois, none, none, none);
                }
            });
        }
        return loaded;
    }

    /** Back closes the info screen, then the menus, then the app as the map screen does. */
    @Override
    public void onBackPressed() {
        // handleBackPress returns true when the controller has used the press, and only otherwise
        // does the activity's own back handling run.
        if (!((LbsViewController) getViewController()).handleBackPress()) {
            super.onBackPressed();
        }
    }
}
