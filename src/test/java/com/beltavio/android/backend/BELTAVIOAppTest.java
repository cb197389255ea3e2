/*
 * Under Robolectric, checks that the application instance built from the manifest is BELTAVIOApp.
 * It also checks that its package name equals the build's APPLICATION_ID.
 */
package com.beltavio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.beltavio.config.BuildConfig;

@RunWith(RobolectricTestRunner.class)
public class BELTAVIOAppTest {

    @Test
    public void manifestStartsTheAppClassUnderItsApplicationId() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BELTAVIOApp);
        assertEquals(BuildConfig.APPLICATION_ID, RuntimeEnvironment.getApplication().getPackageName());
    }
}
