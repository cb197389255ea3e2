/*
 * Shows a terms-of-use document from the app's assets and lets the user accept or decline it.
 * onCreate reads the asset name from the launching intent and sets up the window, then loadTerms
 * wires the two buttons, a scroll listener and a WebView that loads the asset inside a ScrollView.
 * The accept button is set visible once the scroll view reaches its end. That is checked on every
 * scroll change, and once 300 ms after the page finishes loading for text short enough to need no
 * scrolling. Accepting returns RESULT_OK; declining ends the process.
 */
package com.beltavio.android.backend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.activities.LaunchSplashscreen;

public class AppTermsOfUseActivity extends Activity {

    /**
     * Intent extra key for the terms file name, relative to the app's asset folder; onCreate reads
     * it and loadTerms builds the asset URL from it.
     */
    public static final String EXTRA_TERMS_ASSET_FILENAME = "terms_asset_filename_intent_extra_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, since Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Colour 0x00000000 has zero alpha, so the window background is fully transparent and only
        // the layout is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        setContentView(LayoutRes.app_terms_of_use_screen_layout);

        String termsAssetFilename = getIntent().getStringExtra(EXTRA_TERMS_ASSET_FILENAME);
        if (termsAssetFilename == null) {
            finish();
        }

        loadTerms(termsAssetFilename);
    }

    private void loadTerms(String termsAssetFilename) {

        final View fullTermsLayout = findViewById(ViewIds.termsOfUseLayout);
        // The terms layout stays hidden until onPageFinished shows it, so the screen never shows a
        // frame with no text in it.
        fullTermsLayout.setVisibility(View.GONE);

        // setting header
        ((TextView) findViewById(ViewIds.termsHeadlineText)).setText(AppUtils.getAppLabel());

        // set decline and accept button
        final View acceptButton = findViewById(ViewIds.acceptTermsOfUseButton);
        acceptButton.setClickable(true);
        // Accepting the app's terms stores the flag in preferences and the result, then starts the
        // entry activity as a new task in place of the old one, which sees the terms as accepted.
        // A database's terms only return the result to the map that waits for it.
        final boolean appTerms = AppUtils.getStringRes(AppStrings.app_terms_of_use_asset_filename).equals(termsAssetFilename);
        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before the branch, so a caller waiting for this activity gets
                // RESULT_OK for either kind of terms.
                setResult(RESULT_OK);
                if (appTerms) {
                    // clicked accept - these terms are accepted in prefs file, start main activity!
                    AppUtils.getPreferences().putBoolean(Preferences.Keys.TERMS_OF_USE_ACCEPTED_BY_USER, true);

                    Intent intent = new Intent(AppTermsOfUseActivity.this, LaunchSplashscreen.class);
                    // NEW_TASK together with CLEAR_TASK drops the existing back stack, so the
                    // splash screen becomes the root and Back cannot return to the terms.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                finish();
            }
        });

        View declineButton = findViewById(ViewIds.declineTermsOfUseButton);
        declineButton.setClickable(true);
        declineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // clicked decline - quit app
                finish();
                // Exiting after finish ends the whole process, so every static state is gone and
                // the next launch starts from scratch.
                System.exit(0);
            }
        });

        final ScrollView scrollView = (ScrollView) findViewById(ViewIds.termsScrollView);
        // The view tree observer fires on every scroll change, and each call rechecks whether the
        // end has been reached.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                enableAcceptIfScrolledToEnd(scrollView, acceptButton);
            }
        });

        scrollView.scrollTo(0, 0);

        // set webview, show full terms
        WebView webView = (WebView) findViewById(ViewIds.termsOfUseWebview);
        WebSettings settings = webView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // The outer ScrollView does the scrolling, so its scroll position is what
        // isScrolledToBottom measures.
        webView.setScrollContainer(false);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        webView.loadUrl("file:///android_asset/" + termsAssetFilename);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any link tapped in the terms opens in an external viewer through ACTION_VIEW,
                // and returning true keeps the WebView from loading it itself.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                AppUtils.getContext().startActivity(browserIntent);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                fullTermsLayout.setVisibility(View.VISIBLE);
                // The 300 ms delay lets the newly visible layout be measured. The height guard
                // skips the check while everything is still zero, because 0 - (0 + 0) <= 0 would
                // count as scrolled to the end.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollView.getHeight() > 0 || fullTermsLayout.getHeight() > 0) {
                            enableAcceptIfScrolledToEnd(scrollView, acceptButton);
                        }
                    }
                }, 300);
            }
        });
    }

    /**
     * Makes the button visible but never hides it again, so reaching the end once is enough.
     */
    final void enableAcceptIfScrolledToEnd(ScrollView scrollView, View accept) {
        if (isScrolledToBottom(scrollView)) {
            accept.setVisibility(View.VISIBLE);
        }
    }

    private boolean isScrolledToBottom(ScrollView scrollView) {
        // Compares the last child's bottom with the visible bottom edge. For example, with a child
        // bottom of 2000, a height of 800 and scrollY 1200, the result is 2000 - 2000 = 0, so it
        // returns true; at scrollY 1100 the result is 100, so it returns false. The scroll view
        // needs at least one child.
        return scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom()
                        - (scrollView.getHeight() + scrollView.getScrollY()) <= 0;
    }
}
