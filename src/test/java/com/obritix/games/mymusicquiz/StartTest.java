/*
 * Checks that starting the app through the splash screen on a fresh phone loads a valid library of
 * at least twenty songs and leaves the menu open.
 */
package com.obritix.games.mymusicquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obritix.games.mymusicquiz.activities.MenuActivity;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.host.ShadowDexFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexFile.class)
public class StartTest {

    @Before
    public void setUp() {
        AppTestSupport.freshPhone();
    }

    @Test
    public void splashLoadsTheLibraryAndOpensTheMenu() {
        MenuActivity menu = AppTestSupport.startMenu().get();
        assertTrue(MusicMaps.isMusicDataValid());
        assertTrue(MusicMaps.getMusicDataSize() >= 20);
        // The menu must not have finished itself after the load.
        assertEquals(false, menu.isFinishing());
    }
}
