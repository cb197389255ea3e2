/*
 * Returning Class objects rather than views lets the caller create them itself, and any subclass
 * of MainMenuBar or SplashScreenLayout is accepted.
 */
package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.views.layers.interaction.SplashScreenLayout;
import com.beltavio.android.lbs.views.layers.interaction.MainMenuBar;

/**
 * An activity showing the LBS screen names the classes of its main menu and splash screen; each
 * has a public (Context, AttributeSet) constructor.
 */
public interface ViewClassProvider {
    Class<? extends MainMenuBar> getMainMenuBarClass();

    Class<? extends SplashScreenLayout> getSplashScreenClass();
}
