/*
 * Coordinates the screen layers of the location view. It builds the POI, map/list/image, menu,
 * splash, info-screen and progress layers on top of the inherited navigation controller and routes
 * UI requests to them. Screen switches go through showLayer and restoreLayers, then set the
 * sliding layout's mode and hide the search menu and info screen; restoreLayerState picks the mode
 * from what the sliding layout currently shows. Whether the filter menu is active is state that
 * popups, POI loading and the info screen all check. A banner ad is driven by the adRequested
 * flag, which showAd sets, hideAd clears, and the banner listener reads before showing a fetched
 * ad or retrying after an error.
 */
package com.beltavio.android.lbs.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.app.AppBinary;
import at.ixdavan.bauinf.db.lookup.MobileAppSettings;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.utils.SettingsManager;
import at.ixdavan.bauinf.utils.GeoPoint;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.backendAccess.BackendAccess;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.ToggleListener;
import com.beltavio.android.backend.views.layers.interaction.PopupView;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.ViewClassProvider;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiItem;
import com.beltavio.android.lbs.views.layers.content.POILayer;
import com.beltavio.android.lbs.views.layers.interaction.AppProgressLayout;
import com.beltavio.android.lbs.views.layers.interaction.FilterMenuBar;
import com.beltavio.android.lbs.views.layers.interaction.InfoScreenLayout;
import com.beltavio.android.lbs.views.layers.interaction.LbsSplashScreenLayout;
import com.beltavio.android.lbs.views.layers.interaction.ListNotification;
import com.beltavio.android.lbs.views.layers.interaction.MainMenuBar;
import com.beltavio.android.lbs.views.layers.interaction.SlidingMapTextScreenLayout;
import com.flurry.android.ads.FlurryAdBanner;
import com.flurry.android.ads.FlurryAdBannerListener;
import com.flurry.android.ads.FlurryAdErrorType;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * Extends the navigation view controller with this app's layers. Every layer field except the ad
 * fields is filled by setupLayers, and many public methods dereference them without a null check.
 */
public class LbsViewController extends BELTAVIONavigationViewController
{

    static final String TAG = LbsViewController.class.getSimpleName();

    protected boolean active;

    POILayer poiLayer;
    MainMenuBar mainMenuBar;
    FilterMenuBar filterMenuBar;
    private SlidingMapTextScreenLayout slidingMapLayout;
    private InfoScreenLayout infoScreenLayout;
    private ListNotification listNotification;
    private AppProgressLayout appProgressLayout;

    /**
     * Banner ad state: adBanner and adContainer are created lazily by loadAd, and adRequested
     * records whether an ad is still wanted. The listener reads that flag asynchronously, so a
     * fetch that completes after hideAd stays hidden.
     */
    FlurryAdBanner adBanner = null;
    RelativeLayout adContainer = null;
    boolean adRequested = false;

    /**
     * Screen combination last shown. Every show*Screen method sets it to
     * FULL_MAP_SCREEN_LAYERS_COMBINATION, and restoreLayerState switches on it.
     */
    private Layer currentLayer;
    /**
     * Remembers that the filter menu was active when the info screen opened, so closing the info
     * screen can reopen it. setSearchMenuVisible(false) clears it.
     */
    private boolean filterMenuWasOpen;

    public LbsViewController( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        // Starts on the full map UI layout layer; restoreLayerState handles this value through its
        // default branch.
        currentLayer = Layer.FULL_MAP_UI_LAYOUT_LAYER;
        filterMenuWasOpen = false;

    }

    @SuppressWarnings("MagicNumber")
    @Override
    protected void setupViews( boolean viewDestroy, Context context, AttributeSet attrs )
    {
        super.setupViews( viewDestroy, context, attrs );
    }

    /**
     * Called with viewDestroy true to tear down and false to build. A teardown removes and nulls
     * the views, destroys any banner, and returns the base class's array unchanged; a build
     * replaces that array with this class's list.
     */
    @Override
    protected ToggleListener[] setupLayers( boolean viewDestroy, Context context, AttributeSet attrs )
    {
        ToggleListener[] layers = super.setupLayers( viewDestroy, context, attrs );
        LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );

        if (viewDestroy) {
            removeLayerView(poiLayer);
            poiLayer = null;
            removeLayerView(splashScreen);
            splashScreen = null;
            removeLayerView(slidingMapLayout);
            slidingMapLayout = null;
            removeLayerView(mainMenuBar);
            mainMenuBar = null;
            removeLayerView(filterMenuBar);
            filterMenuBar = null;
            if (adBanner != null) {
                adBanner.destroy();
                adBanner = null;
            }
        } else {
            poiLayer = new POILayer( context, attrs );
            poiLayer.setLayoutParams( overlayParams );
            addLayerView( poiLayer, Layer.POI_LAYER );

            slidingMapLayout = new SlidingMapTextScreenLayout( context, attrs );
            slidingMapLayout.setLayoutParams( fullParams );
            addLayerView( slidingMapLayout, Layer.FULL_MAP_UI_LAYOUT_LAYER );


            // The main menu bar class comes from the context, which must implement
            // ViewClassProvider, and is built by reflection through its (Context, AttributeSet)
            // constructor. Any failure, including a context that is not a provider, is only
            // printed and no new instance is assigned.
            try {

                mainMenuBar = ( (ViewClassProvider) context ).getMainMenuBarClass().getConstructor(
                        Context.class,
                        AttributeSet.class
                ).newInstance( context, attrs );

                mainMenuBar.setLayoutParams( fullParams );
                addLayerView( mainMenuBar, Layer.MAIN_MENU_BAR_UI_LAYOUT_LAYER );
            } catch( Exception ex )
            {
                ex.printStackTrace();
            }

            filterMenuBar = new FilterMenuBar( context, attrs );
            filterMenuBar.setLayoutParams( overlayParams );
            addLayerView( filterMenuBar, Layer.SEARCH_MENU_BAR_UI_LAYOUT_LAYER );

            // Same reflective construction for the splash screen, whose isShowing state
            // setMenusVisible and setMainMenuVisible read directly.
            try {
                splashScreen = ( (ViewClassProvider) context ).getSplashScreenClass().getConstructor(
                        Context.class,
                        AttributeSet.class
                ).newInstance( context, attrs );

                splashScreen.setLayoutParams( fullParams );
                addLayerView( splashScreen, BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER );
            } catch( Exception ex )
            {
                ex.printStackTrace();
            }

            // The info screen and progress layers start hidden, and their layer toggles are set
            // inactive to match, so showLayer and setProgress begin from a consistent off state.
            infoScreenLayout = new InfoScreenLayout( context, attrs );
            infoScreenLayout.setLayoutParams( overlayParams );
            addLayerView( infoScreenLayout, Layer.INFO_SCREEN_LAYER );
            infoScreenLayout.setVisibility( GONE );
            Layer.INFO_SCREEN_LAYER.setActive( false );

            appProgressLayout = new AppProgressLayout( context, attrs );
            appProgressLayout.setLayoutParams( overlayParams );
            addLayerView( appProgressLayout, Layer.APP_PROGRESS_LAYER );
            appProgressLayout.setVisibility( GONE );
            Layer.APP_PROGRESS_LAYER.setActive( false );

            // The list notification is not added as a layer; it appears only as a popup through
            // showListNotification.
            listNotification = new ListNotification( context, attrs );
            listNotification.setLayoutParams( fullParams );

            // This list replaces the array the base class returned, mixing base layers with this
            // class's own, with the splash screen layer last.
            layers = new ToggleListener[]{
                    BaseLayer.IMAGE_LAYER,
                    BaseLayer.PLAN_LAYER,
                    Layer.POI_LAYER,
                    BaseLayer.ROUTING_LAYER,
                    BaseLayer.POSITION_LAYER,
                    BaseLayer.TOUCH_FEEDBACK_LAYER,
                    BaseLayer.MAP_BUTTONS_LAYER,
                    Layer.FULL_MAP_UI_LAYOUT_LAYER,
                    Layer.MAIN_MENU_BAR_UI_LAYOUT_LAYER,
                    Layer.SEARCH_MENU_BAR_UI_LAYOUT_LAYER,
                    Layer.INFO_SCREEN_LAYER,
                    BaseLayer.ROTATION_LAYER,
                    BaseLayer.STATUS_BAR_LAYER,
                    BaseLayer.SENSOR_CONDITION_SELECTION_LAYER,
                    Layer.APP_PROGRESS_LAYER,
                    BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER
            };

        }

        return layers;
    }

    /**
     * Hands the four POI lists to the POI layer, either on the calling thread or on a new thread.
     * The work goes to the new thread when the filter menu is active or, failing that, when the
     * sliding layout shows the image.
     */
    public void setPOIs( final List<PoiItem> restPois,
                         final List<PoiItem> buildingPois,
                         final List<PoiItem> roomPois,
                         final List<PoiItem> userSearchPois )
    {
        // hasPOIs is called only while the filter menu is inactive, and its result is not used
        // here.
        if( !filterMenuBar.isActive() ) {
            poiLayer.hasPOIs();
        }

        boolean refreshMenus = filterMenuBar.isActive();
        if( !refreshMenus ) {
            refreshMenus = slidingMapLayout.isImageShown();
        }

        // while a menu or the image view covers the map, fill the POI layer in the background
        if( refreshMenus )
        {
            Thread thread = new Thread(
                    new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            poiLayer.setPOIs( restPois, buildingPois, roomPois, userSearchPois );
                        }

                    },
                    "Pre-caching PoiLayer"
            );
            // A daemon thread does not keep the process alive, and minimum priority asks the
            // scheduler to favour other threads.
            thread.setDaemon( true );
            thread.setPriority( Thread.MIN_PRIORITY );
            thread.start();

        }
        else
        {
            // With nothing covering the map, the layer is filled synchronously on the calling
            // thread.
            poiLayer.setPOIs( restPois, buildingPois, roomPois, userSearchPois );
        }

    }

    /**
     * Fills the shared list notification and shows it through showPopup, so it lands in the filter
     * menu when that is active. It then collapses the sliding panel and refreshes the filter menu.
     */
    public void showListNotification( final Bitmap image, final String text )
    {

        listNotification.setNotificationText( image, text );
        showPopup( listNotification );

        slidingMapLayout.getSlidingPanel().collapse();
        filterMenuBar.refresh();

    }

    /**
     * Routes the popup: when the filter menu is active it is shown inside that menu, otherwise by
     * the base controller.
     */
    @Override
    public void showPopup( PopupView popup )
    {
        if ( !filterMenuBar.isActive() ){
            super.showPopup( popup );

        }else{
            filterMenuBar.showPopup( popup );
        }
    }

    /**
     * Hides both the base popup and the filter menu's popup, since showPopup may have put it in
     * either. The null check covers calls before setupLayers built the menu or after a teardown.
     */
    @Override
    public void hidePopup()
    {
        super.hidePopup();

        if( filterMenuBar != null ){
            filterMenuBar.hidePopup();
        }

    }

    /**
     * If a popup is showing at call time, it is hidden 2000 ms later from the view's message
     * queue; if none is showing, nothing is scheduled.
     */
    public void scheduleAdDisplay()
    {
        if (isPopupShown()) {
            postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    LbsViewController.this.hidePopup();
                }
            }, 2000 );
        }

    }

    /**
     * Expands the sliding panel only when image mode is active in the broad sense (image shown in
     * split mode, or image as main content), then refreshes the filter menu.
     */
    public void refreshMenus()
    {

        if( isImageModeActive( false ) )
        {
            slidingMapLayout.getSlidingPanel().expand();
        }

        filterMenuBar.refresh();
    }

    /**
     * Turns the set into three flags, one for each of FULL_IMAGE, SPLIT and LIST found in it; an
     * empty set leaves all three false. Example: {SPLIT, LIST} yields false, true, true.
     */
    public void setAllowedViewModes( EnumSet<ScreenProperties.ViewMode> allowedViewModes )
    {

        boolean allowFullImage = false;
        boolean allowSplit = false;
        boolean allowList = false;

        if( allowedViewModes.size() > 0 ) {

            for( ScreenProperties.ViewMode m : allowedViewModes ) {

                if( m.equals( ScreenProperties.ViewMode.FULL_IMAGE ) )
                {
                    allowFullImage = true;
                }
                else if( m.equals( ScreenProperties.ViewMode.SPLIT ) )
                {
                    allowSplit = true;
                }
                else if( m.equals( ScreenProperties.ViewMode.LIST ) )
                {
                    allowList = true;
                }
            }
        } else {
            allowFullImage = false;
            allowSplit = false;
            allowList = false;
        }

        slidingMapLayout.setAllowedViewModes( allowFullImage, allowSplit, allowList );
    }

    /**
     * true shows the map. false does not hide the map alone but returns the sliding layout to its
     * default view, and setListLayersVisible follows the same pattern.
     */
    public void setMapLayersVisible( boolean visible )
    {
        if( visible )
        {
            slidingMapLayout.showMap( visible );
        }
        else
        {
            slidingMapLayout.showDefault( visible );
        }
    }

    public void setListLayersVisible( boolean visible )
    {
        if( visible )
        {
            slidingMapLayout.showList( visible );
        }
        else
        {
            slidingMapLayout.showDefault( visible );
        }

    }

    /**
     * With mainContentOnly true, this answers only whether the map is the main content. With
     * false, in split mode it asks whether the map is shown at all, otherwise again whether it is
     * the main content. Example: split mode with the map shown but not main content gives true for
     * false and false for true. The list and image variants below follow the same rule.
     */
    public boolean isMapModeActive( boolean mainContentOnly )
    {
        return ( !mainContentOnly
                && (
                    ( slidingMapLayout.isSplitMode() && slidingMapLayout.isMapShown() )
                        || ( !slidingMapLayout.isSplitMode() && slidingMapLayout.isMapMainContent() )
                    )
                )
                || ( mainContentOnly && slidingMapLayout.isMapMainContent() );
    }

    public boolean isListModeActive( boolean mainContentOnly )
    {
        return ( !mainContentOnly
                && (
                ( slidingMapLayout.isSplitMode() && slidingMapLayout.isListShown() )
                        || ( !slidingMapLayout.isSplitMode() && slidingMapLayout.isListMainContent() )
                )
        )
                || ( mainContentOnly && slidingMapLayout.isListMainContent() );
    }

    public boolean isImageModeActive( boolean mainContentOnly )
    {
        return ( !mainContentOnly
                && (
                ( slidingMapLayout.isSplitMode() && slidingMapLayout.isImageShown() )
                        || ( !slidingMapLayout.isSplitMode() && slidingMapLayout.isImageMainContent() )
                )
        )
                || ( mainContentOnly && slidingMapLayout.isImageMainContent() );
    }

    /**
     * Shows the shared layer combination, reapplies the layer state held in the inherited
     * savedLayers and savedLayerFlags, then switches the sliding layout.
     * setSearchMenuVisible(false) runs before setInfoScreenVisibility(false) and clears
     * filterMenuWasOpen, so closing the info screen here does not reopen the filter menu.
     */
    public void showFullMapScreen()
    {
        currentLayer = Layer.FULL_MAP_SCREEN_LAYERS_COMBINATION;
        showLayer( currentLayer );
        restoreLayers( savedLayers, savedLayerFlags );

        slidingMapLayout.setFullMapMode( true );
        setSearchMenuVisible( false );
        setInfoScreenVisibility( false );

        postInvalidate();
    }

    /**
     * True only when the sliding layout is in full-screen state and the map is shown.
     */
    public boolean isFullImageShown()
    {
        return slidingMapLayout.isFullScreen() && slidingMapLayout.isMapShown();
    }

    /**
     * Same sequence as showFullMapScreen, but puts the sliding layout into split mode.
     */
    public void showSplitScreen()
    {
        currentLayer = Layer.FULL_MAP_SCREEN_LAYERS_COMBINATION;
        showLayer( currentLayer );
        restoreLayers( savedLayers, savedLayerFlags );

        slidingMapLayout.setSplitMode( true );
        setSearchMenuVisible( false );
        setInfoScreenVisibility( false );

        postInvalidate();
    }

    public boolean isListShown()
    {
        return slidingMapLayout.isListShown();
    }

    /**
     * Acts only while isSplitShown, that is, while the image is shown. Image as main content goes
     * to the full map screen; otherwise it goes to the split screen.
     */
    public void toggleScreenMode()
    {
        if( isSplitShown() )
        {
            if( isImageModeActive( true ) )
            {
                showFullMapScreen();
            }
            else
            {
                showSplitScreen();
            }
        }
    }

    /**
     * Unlike the other two screens, this leaves the search menu and info screen as they are.
     */
    public void showListScreen()
    {
        currentLayer = Layer.FULL_MAP_SCREEN_LAYERS_COMBINATION;
        showLayer( currentLayer );
        restoreLayers( savedLayers, savedLayerFlags );

        slidingMapLayout.setListMode( true );
        postInvalidate();
    }

    /**
     * Null-safe, unlike most helpers here.
     */
    public boolean isSplitShown()
    {
        return slidingMapLayout != null && slidingMapLayout.isImageShown();
    }

    /**
     * Hiding while the splash screen shows is deferred to a new thread that waits on the splash
     * screen's monitor. wait() returns only after another thread notifies that monitor, and the
     * loop re-checks isShowing after each wake-up. The menus are then hidden only if the info
     * screen is not open. Showing, or hiding without a splash, applies at once on the calling
     * thread.
     */
    public void setMenusVisible( final boolean visible )
    {
        if( !visible && splashScreen.isShowing() )
        {
            // wait in the background until the splash screen is gone
            new Thread( new Runnable() { @Override public void run()
            {
                synchronized( splashScreen ) {
                    while( splashScreen != null && splashScreen.isShowing() ) {
                        try {
                            splashScreen.wait();
                        } catch( InterruptedException ex ) {
                            ex.printStackTrace();
                        }
                    }

                    if( !isInfoScreenShown() ) {
                        if( filterMenuBar != null ) {
                            filterMenuBar.setMenuVisible( visible );
                        }
                        if( mainMenuBar != null ) {
                            mainMenuBar.setMenuVisible( visible );
                        }
                    }
                }
            } } ).start();
            return;
        }

        filterMenuBar.setMenuVisible( visible );
        mainMenuBar.setMenuVisible( visible );
    }

    public boolean isMainMenuShown()
    {
        return mainMenuBar != null && mainMenuBar.isMenuOpen();
    }

    /**
     * Opens or closes the main menu. While the splash screen shows, the change waits on a new
     * thread in either direction, as in setMenusVisible, and setMenuOpen is then called from that
     * thread.
     */
    public void setMainMenuVisible( final boolean visible )
    {
        if( splashScreen.isShowing() )
        {
            // wait in the background until the splash screen is gone
            new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized( splashScreen ) {
                        while( splashScreen.isShowing() ) {
                            try {
                                splashScreen.wait();
                            } catch( InterruptedException ex ) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    mainMenuBar.setMenuOpen( visible );
                }
            } ).start();
            return;
        }

        mainMenuBar.setMenuOpen( visible );
    }

    public void openFilterMenu()
    {
        filterMenuBar.open();
    }

    public void closeFilterMenu()
    {
        filterMenuBar.close();
    }

    public void resetFilterMenu()
    {
        filterMenuBar.reset();
    }

    /**
     * Hiding or showing object info is treated as a POI selection with no POI.
     */
    public void setObjectInfoVisible( boolean visible )
    {
        setPoiSelected( visible, null );
    }

    public void setPoiSelected( boolean selected, ObjectOfInterest poi )
    {
        filterMenuBar.setPoiSelected( selected, poi );
    }

    public void refreshFilter()
    {
        filterMenuBar.refreshFilter();
    }

    public void updateFilterMenu()
    {
        filterMenuBar.update();
    }

    /**
     * Runs on the UI thread, so the result list change and the menu update happen there whatever
     * thread calls this; requestId is passed through to the result list.
     */
    public void addAdditionalInfo( final String requestId, final Collection<AdditionalInfo> infos )
    {

        AppUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                filterMenuBar.getResultList().addAdditionalInfo(requestId, infos);
                updateFilterMenu();
            }

        });
    }

    /**
     * Same UI-thread pattern as addAdditionalInfo, showing details for the given object.
     */
    public void showPoiDetails( final ObjectOfInterest parcelable )
    {
        AppUtils.runOnUiThread( new Runnable()
        {

            @Override
            public void run() {
                filterMenuBar.getResultList()
                            .showDetails( parcelable );

                updateFilterMenu();
            }

        } );

    }

    public void applyAdditionalInfoFunction( AddInfoFunction.Type type, String requestId )
    {
        filterMenuBar.applyAdditionalInfoFunction( type, requestId );
        postInvalidate();
    }

    public boolean isFilterMenuActive()
    {
        return filterMenuBar != null && filterMenuBar.isActive();
    }

    /**
     * Hiding also clears filterMenuWasOpen, so a hidden menu is not reopened when the info screen
     * closes.
     */
    public void setSearchMenuVisible( boolean visible )
    {

        if ( visible ) {
            filterMenuBar.show();
        }else {
            filterMenuBar.hide();
            filterMenuWasOpen = false;
        }

    }

    public InfoScreenLayout getInfoScreenLayout()
    {
        return infoScreenLayout;
    }

    /**
     * Order matters: the layer toggle is set first, then the layer combination, and closing also
     * reapplies the saved layers. Menus are hidden while the info screen is open and shown again
     * when it closes. Once the flag is true it stays true across repeated opens until a close or
     * setSearchMenuVisible(false). Example: with the filter active, open the info screen (flag
     * true), then close it, and the filter menu is shown again.
     */
    public void setInfoScreenVisibility( boolean visible, ObjectOfInterest parcelable )
    {
        Layer.INFO_SCREEN_LAYER.setActive( visible );
        if( visible ){
            showLayer( Layer.INFO_SCREEN_LAYER );
        }else{
            showLayer( Layer.FULL_MAP_SCREEN_LAYERS_COMBINATION );
            restoreLayers( savedLayers, savedLayerFlags );
        }
        setMenusVisible( !visible );

        if( visible ){

            if( !filterMenuWasOpen ){

                filterMenuWasOpen = filterMenuBar.isActive();
            }
        }else{

            if( filterMenuWasOpen ){

                setSearchMenuVisible( true );
                filterMenuWasOpen = false;
            }
        }

        infoScreenLayout.setContentVisible( visible, parcelable );
        postInvalidate();

    }

    public void setInfoScreenVisibility( boolean visible )
    {
        setInfoScreenVisibility( visible, null );
    }

    public boolean isInfoScreenShown()
    {
        return infoScreenLayout.isContentVisible();
    }

    /**
     * The layer toggle is updated even when the progress layout is missing. Otherwise the layout
     * gets the description before its progressing state, followed by a redraw and a relayout.
     */
    public void setProgress( boolean progressing, Bitmap image, String text )
    {

        Layer.APP_PROGRESS_LAYER.setActive( progressing );

        if( appProgressLayout != null ) {
            appProgressLayout.setProgressDescription( image, text );
            appProgressLayout.setProgressing( progressing );
            postInvalidate();
            requestLayout();
        }

    }

    /**
     * splashScreen must be an LbsSplashScreenLayout, or the casts throw ClassCastException.
     */
    @SuppressWarnings( "MagicNumber" )
    public void setSplashScreenContent( String location, List<AppBinary> splashImages )
    {
        ( (LbsSplashScreenLayout) splashScreen ).setLocationName( location );
        ( (LbsSplashScreenLayout) splashScreen ).setStartImages( splashImages );

        // The setting is read as seconds and converted to milliseconds: a value of 3 gives 3000,
        // and a missing value leaves the minimum show time at 0.
        Integer splashScreenDuration = ApplicationSettings.getInteger(
                MobileAppSettings.Keys.SPLASH_SCREEN_DURATION.toString()
        );

        long showTime = 0;
        if ( splashScreenDuration != null ) {
            showTime = splashScreenDuration.intValue() * 1000;
        }

        splashScreen.setMinimalSplashScreenShowTime( showTime );
        splashScreen.postInvalidate();
    }

    /**
     * Flags the info screen's list content as changed and schedules a redraw; nothing is rebuilt
     * here.
     */
    public void notifyListChanged(){

        infoScreenLayout.setListContentHasChanged( true );
        postInvalidate();
    }

    /**
     * Does nothing until the backend reports that startup is complete.
     */
    public void restoreLayerState()
    {
        if( BackendAccess.isStartupComplete() ){

            // Every value of currentLayer takes the FULL_MAP_SCREEN_LAYERS_COMBINATION branch. The
            // checks run in order: full image, then the list alone, then the split screen as the
            // fallback.
            switch ( currentLayer ) {

                default:
                case FULL_MAP_SCREEN_LAYERS_COMBINATION:

                    // isFullImageShown and isListModeActive(true) read the sliding layout's
                    // current state, so this reapplies the mode already on screen.
                    if (isFullImageShown() )
                    {
                        showFullMapScreen();
                    }
                    else if( isListModeActive( true ) ){

                        showListScreen();

                    } else {

                        showSplitScreen();

                    }

                break;

            }


        }

    }

    /**
     * True only when a banner exists, its container was found and the container is VISIBLE.
     */
    @SuppressWarnings( "MagicNumber" )
    public synchronized boolean isAdVisible()
    {
        return adBanner != null && adContainer != null && adContainer.getVisibility() == VISIBLE;
    }

    /**
     * Clearing adRequested first keeps a later fetch hidden and stops error retries. The container
     * is hidden on the UI thread, followed by a redraw after 100 ms.
     */
    public synchronized void hideAd()
    {
        adRequested = false;

        AppUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if( adContainer != null ) {
                    adContainer.setVisibility( GONE );
                }
                postInvalidateDelayed( 100 );
            }
        });
    }

    /**
     * Returns without requesting anything when the "allow_ads" setting in "General" is false or
     * absent, or when the app is debuggable. Otherwise it marks the ad as wanted and, on the UI
     * thread, makes sure the banner exists and fetches an ad.
     */
    public synchronized void showAd( @Nullable final GeoPoint location, final String... words )
    {

        if( !SettingsManager.getSettings( "General" )
                            .getBoolean( "allow_ads", false ) ) {
            return;
        }

        if (AppUtils.isDebuggable()) {
            return;
        }

        adRequested = true;
                    AppUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    initAd();
                    fetchAd(location, words);

        }});
    }

    final void initAd()
    {
        loadAd();
    }

    /**
     * The first call, or any call after the banner was destroyed, finds the container in the
     * background service's activity, keeps it hidden, creates the banner with the configured ad
     * space and attaches the listener. Any later call with a live banner asks it to fetch and
     * display instead.
     */
    final void loadAd()
    {
        if (adBanner == null) {
            adContainer = (RelativeLayout)BackgroundService.getActivity().findViewById(R.id.flurryAdView);
            adContainer.setVisibility(GONE);

            final String appSpaceName = AppUtils.getStringRes( R.string.flurry_app_space_name );
            Log.d(TAG, "FlurryAd initializing appSpaceName " + appSpaceName);
            adBanner = new FlurryAdBanner(AppUtils.getContext(), adContainer, appSpaceName);

            final FlurryAdBannerListener listener = new FlurryAdBannerListener() {
                @Override
                public void onFetched(FlurryAdBanner flurryAdBanner) {
                    // The fetched ad becomes visible only if it is still wanted; otherwise it
                    // stays in the hidden container.
                    if (adRequested) {
                        adContainer.setVisibility(VISIBLE);
                        postInvalidateDelayed(100);
                        adBanner.displayAd();

                        Log.d(TAG, "FlurryAd: onFetched ad set to visible");
                    }
                    Log.d(TAG, "FlurryAd: onFetched");
                }

                @Override
                public void onRendered(FlurryAdBanner flurryAdBanner) {
                    Log.d(TAG, "FlurryAd: onRendered");
                }

                @Override
                public void onShowFullscreen(FlurryAdBanner flurryAdBanner) {
                    Log.d(TAG, "FlurryAd: onShowFullscreen");
                }

                @Override
                public void onCloseFullscreen(FlurryAdBanner flurryAdBanner) {
                    Log.d(TAG, "FlurryAd: onCloseFullscreen");
                }

                @Override
                public void onAppExit(FlurryAdBanner flurryAdBanner) {
                    Log.d(TAG, "FlurryAd: onAppExit");
                    // Dropping the banner means the next loadAd builds a fresh one.
                    if (adBanner != null) {
                        adBanner.destroy();
                        adBanner = null;
                    }
                }

                @Override
                public void onClicked(FlurryAdBanner flurryAdBanner) {
                    Log.d(TAG, "FlurryAd: onClicked");
                }

                @Override
                public void onError(FlurryAdBanner flurryAdBanner, FlurryAdErrorType flurryAdErrorType, int errorCode) {

                    Log.d(TAG, "FlurryAd: onError adErrorType: " + flurryAdErrorType + " code: " + errorCode);

                    // On any error the banner is destroyed and its container hidden; a retry is
                    // scheduled only while the ad is still wanted.
                    adBanner.destroy();
                    adBanner = null;

                    adContainer.setVisibility(GONE);

                    // retry after 5 seconds
                    if (adRequested) {
                        // new Handler() without arguments binds to the calling thread's Looper.
                        // After 5000 ms loadAd builds a new banner, since adBanner was set to
                        // null, and that banner fetches.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadAd();
                                adBanner.fetchAd();
                            }
                        }, 5000);
                    }
                }

                @Override
                public void onVideoCompleted(FlurryAdBanner flurryAdBanner) {
                    Log.d(TAG, "FlurryAd: onVideoCompleted");
                }
            };

            adBanner.setListener(listener);

        } else {

            adBanner.fetchAndDisplayAd();
        }
    }

    /**
     * Needs loadAd to have created the banner first, as showAd does.
     */
    private void fetchAd( @Nullable GeoPoint location, String... words )
    {
        adBanner.fetchAd();
    }

    public void onResumeAd() {
    }

    public void onPauseAd() {
    }

    /**
     * Destroys and drops the banner; adRequested is left as it is.
     */
    public void destroyAd() {
        if (adBanner != null) {
            adBanner.destroy();
            adBanner = null;
        }
    }

    /**
     * Returns true when the press was consumed. The info screen gets the press first, and is
     * closed only if it does not handle the press itself. Otherwise, when the filter menu or main
     * menu is open, the current screen mode is reapplied and both menus are closed.
     */
    public boolean handleBackPress()
    {
        if( isInfoScreenShown() )
        {
            if (!infoScreenLayout.handleBackPress())
                setInfoScreenVisibility( false );

            return true;
        }
        else if( isFilterMenuActive() || isMainMenuShown() )
        {
            // close search menu and main menu
            restoreLayerState();
            setSearchMenuVisible( false );
            setMainMenuVisible( false );

            return true;
        }

        return false;
    }

    /**
     * Resets the main menu and refreshes the filter; both fields must already be built.
     */
    public void resetMenus()
    {
        mainMenuBar.reset();
        filterMenuBar.refreshFilter();
    }
}
