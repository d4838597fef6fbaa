/*
 * Shared helpers for Robolectric tests. freshPhone resets the device and the app's static state
 * before each test, and startMenu walks from the splash to the menu. The idle helpers advance the
 * paused main looper so posted work and frames run. Tests call freshPhone first, then startMenu,
 * then the other helpers as needed.
 */
package com.obritix.games.mymusicquiz;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.GoogleApiClientActivity;
import com.obritix.games.mymusicquiz.activities.MenuActivity;
import com.obritix.games.mymusicquiz.activities.SplashActivity;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.host.DeviceStandIns;
import com.obritix.games.mymusicquiz.sqlite.DatabaseHelper;
import com.obritix.games.mymusicquiz.utils.MessageUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;

/**
 * What the tests share: a fresh phone for each test (the device stand-ins of stubs/host, AsyncTasks
 * run at once on the calling thread, the app's process-wide state as at a cold start) and the way
 * to the menu as the app itself goes there.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Call from @Before: the library stand-in, direct AsyncTasks, paused frames, a cold process. */
    public static void freshPhone() {
        DeviceStandIns.install();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Frames wait for the clock, so the app's endless animation chains cannot keep idle() going.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // Static fields are reset by name through reflection, so renaming one of these fields
        // breaks every test at setup, not at compile time.
        ReflectionHelpers.setStaticField(BaseActivity.class, "initialized", false);
        ReflectionHelpers.setStaticField(BaseActivity.class, "db", null);
        ReflectionHelpers.setStaticField(BaseActivity.class, "fadeRunner", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "db", null);
        ReflectionHelpers.setStaticField(GoogleApiClientActivity.class, "mGoogleApiClient", null);
        MusicMaps.clearData();
        MessageUtils.removeAllMessages();
        // Preferences are static too; without these values a setting changed by one test would
        // carry into the next.
        Parameters.Preferences.min_length = 60;
        Parameters.Preferences.folders_excluded = new HashSet<>();
        Leaderboards.reset();
        Achievements.reset();
    }

    /** The bundle written to a Parcel and read back, as Android keeps a state outside the process. */
    public static Bundle throughParcel(Bundle state, ClassLoader loader) {
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first byte written.
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The loader is needed for the bundle to unparcel the app's own classes inside it.
        read.setClassLoader(loader);
        return read;
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock run for ms milliseconds, a frame at a time, running what falls due. */
    public static void idleFor(long ms) {
        // Steps of at most 16 ms match the frame delay set in freshPhone, so every frame falls due
        // in turn; 40 ms runs as 16, 16 and 8.
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
    }

    /** The Intent that the activity started last, or null. */
    public static Intent nextStarted(Activity activity) {
        // The shadow takes the intent off its list, so a second call returns an earlier one or
        // null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The loaded song with that title (there must be one). */
    public static MusicData songTitled(final String title) {
        // A one-element array, because the anonymous callback cannot assign a local; if several
        // songs match, the last one visited wins.
        final MusicData[] found = new MusicData[1];
        MusicMaps.iterate(new MusicMaps.MusicDataCallback() {
            @Override
            public void doAction(int index, MusicData value) {
                if (title.equals(value.TITLE)) found[0] = value;
            }
        });
        assertNotNull(title, found[0]);
        return found[0];
    }

    /** Opens the app as its launcher does: the splash loads the library and hands on to the menu. */
    public static ActivityController<MenuActivity> startMenu() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // If the splash has started nothing within these 2 s of app time, menuIntent is null.
        idleFor(2000);
        Intent menuIntent = nextStarted(splash.get());
        // The splash is taken down before the menu is built, as when the app hands on from one to
        // the other.
        splash.pause().stop().destroy();
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup();
        // Gives the menu 4 s of app time for its own posted work and animations before the test
        // goes on.
        idleFor(4000);
        return menu;
    }
}
