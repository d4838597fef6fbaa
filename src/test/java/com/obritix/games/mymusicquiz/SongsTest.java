/*
 * Drives the song screens under Robolectric: the management settings and library reload, the
 * searchable song list with sample playback and long press, and the song detail with cover, genre
 * and a delayed sample. Each test starts from a fresh phone and reaches management through the
 * menu in openManagement. Time moves in 10 ms steps through run, so that delayed tasks posted by
 * other tasks get to run. Lists are measured and laid out by hand with layOut so that their rows
 * exist as children to click and read. The one media player is read from BaseActivity's static
 * field.
 */
package com.obritix.games.mymusicquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.MenuActivity;
import com.obritix.games.mymusicquiz.activities.SongDetailActivity;
import com.obritix.games.mymusicquiz.activities.SongsListActivity;
import com.obritix.games.mymusicquiz.activities.SongsManagementActivity;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.host.DeviceStandIns;
import com.obritix.games.mymusicquiz.host.ShadowDexFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexFile.class)
public class SongsTest {

    /**
     * A library folder that starts included; the management test unchecks it so that its songs are
     * left out.
     */
    private static final String KESTREL = "/sdcard/Music/DJ Kestrel/Night Circuit";

    @Before
    public void setUp() {
        // Resets shared state before each test, so the library starts with 41 songs and default
        // preferences.
        AppTestSupport.freshPhone();
    }

    // Job 16: the menu's options open song management; Save stores the minimum length and the
    // excluded folder without losing the other PREF keys, and the library is reloaded with them.
    @Test
    public void manageSongsSavesSettingsAndReloadsTheLibrary() {
        SongsManagementActivity screen = openManagement();
        assertEquals(41, MusicMaps.getMusicDataSize());
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("PREF", Context.MODE_PRIVATE);
        // Other keys in the same preferences file, written beforehand so the test can check that
        // Save keeps them.
        pref.edit().putBoolean("ALREADY_PLAY", true).putInt("AD_COUNTER", 3).commit();

        EditText minLength = screen.findViewById(R.id.edit_mintime);
        // The minimum length field is in seconds and shows 60 by default.
        assertEquals("60", minLength.getText().toString());
        minLength.setText("200");
        CheckedTextView row = folderRow(screen, KESTREL);
        assertTrue(row.isChecked());
        row.performClick();
        assertFalse(row.isChecked());
        screen.findViewById(R.id.butRefresh).performClick();
        // Half a second lets the save, the reload and the popup that follows it run.
        run(500);

        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertEquals(200, pref.getInt("MIN_LENGTH", -1));
        // Excluded folders are stored as one string, each folder followed by "|".
        assertEquals(KESTREL + "|", pref.getString("FOLDERS_EXCLUDED", null));
        assertTrue(pref.getBoolean("ALREADY_PLAY", false));
        assertTrue(pref.getBoolean("FIRST_CONNECT", false));
        assertEquals(3, pref.getInt("AD_COUNTER", -1));
        // 30 songs longer than 200 s, 2 of them in the excluded folder
        assertEquals(28, MusicMaps.getMusicDataSize());
        MusicMaps.iterate(new MusicMaps.MusicDataCallback() {
            @Override
            public void doAction(int index, MusicData d) {
                // duration is in milliseconds, so 200 s is 200000.
                assertTrue(d.TITLE, d.duration > 200000);
                // The trailing slash means only songs inside that folder count, not a sibling
                // folder whose name starts with the same text.
                assertFalse(d.TITLE, d.DATA.startsWith(KESTREL + "/"));
            }
        });
        assertEquals("Found: 28", ((TextView) screen.findViewById(R.id.textRefresh)).getText().toString());
        assertEquals("Songs found: 28", popupText(R.id.alert_description));
        assertEquals("Songs loaded", popupText(R.id.alert_title));
        // the excluded folder stays listed, unchecked, so that it can be taken back
        assertFalse(folderRow(screen, KESTREL).isChecked());
    }

    // Job 17: search changes the count and the rows (and the list lays out while it runs and after
    // it), a tap plays a 15 s sample, a long press opens the song's detail with MUSIC_DATA.
    @Test
    public void songsListSearchesPlaysAndOpensDetail() {
        SongsManagementActivity management = openManagement();
        management.findViewById(R.id.butList).performClick();
        Intent listIntent = AppTestSupport.nextStarted(management);
        assertEquals(SongsListActivity.class.getName(), listIntent.getComponent().getClassName());
        // The list screen is built here from the intent the management screen started, because
        // starting an activity in Robolectric only records the intent.
        SongsListActivity screen = Robolectric.buildActivity(SongsListActivity.class, listIntent).setup().get();
        run(100);
        TextView count = screen.findViewById(R.id.textCount);
        ListView list = screen.findViewById(R.id.listview);
        // The count text starts with the total and a line break, and more text follows.
        assertTrue(count.getText().toString().startsWith("Found: 41\n"));
        assertEquals(41, list.getAdapter().getCount());

        EditText search = screen.findViewById(R.id.editSearch);
        search.setText("LEDGER");
        List<Runnable> background = new ArrayList<>();
        // The search's background steps are queued instead of run, then the executor is set back
        // to inline so the result is posted normally. This lets the test put a layout pass between
        // the background step and the result.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the search's background step ends, and the list lays out before its result is posted
        background.get(0).run();
        list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);
        // The posted result is delivered here: four songs match the search.
        run(100);
        assertTrue(count.getText().toString().startsWith("Found: 4\n"));
        assertEquals(4, list.getAdapter().getCount());
        // the next layout pass (here: the list moved by a pixel, as a parent's layout does)
        list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);
        // Row texts are checked right after that layout pass and again after a full layout, so
        // stale rows in either case fail the test.
        assertEquals("Rooftop Ledger", rowText(list, 0, R.id.title_text));
        layOut(list);
        assertEquals(4, list.getChildCount());
        assertEquals("Rooftop Ledger", rowText(list, 0, R.id.title_text));
        assertEquals("Skyline Ledger (2016)", rowText(list, 1, R.id.album_text));

        MusicData second = (MusicData) list.getAdapter().getItem(1);
        // A tap on the second row starts its sample on the shared player.
        list.performItemClick(list.getChildAt(1), 1, 1);
        run(100);
        layOut(list);
        ShadowMediaPlayer player = shadowOf(player());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(second.DATA), player.getDataSource());
        int at = player.getCurrentPositionRaw();
        // The sample starts at or after 10% of the song and at least 14 s before its end, both in
        // milliseconds.
        assertTrue("seek " + at, at >= second.duration * 0.1 && at <= second.duration - 14000);
        // Only the playing row shows the play icon.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.play_image).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.play_image).getVisibility());
        // 20 s is past the 15 s sample, so playback has stopped by then.
        run(20000);
        assertFalse(player().isPlaying());

        layOut(list);
        // The list is laid out again first so the fourth row exists as a child to press.
        longPress(list, 3);
        Intent detail = AppTestSupport.nextStarted(screen);
        assertEquals(SongDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail gets the whole song as a parcelable extra under MUSIC_DATA.
        MusicData data = detail.getParcelableExtra("MUSIC_DATA");
        assertEquals("Last Train Anthem", data.TITLE);
    }

    // Job 18: the detail shows the album's cover when it has art, else a placeholder, the genre
    // from the genre tables, "Unknown" for no year, and plays a sample 1.5 s after it opens.
    @Test
    public void songDetailShowsCoverGenreAndPlaysASample() throws IOException {
        AppTestSupport.startMenu();
        // BaseActivity's placeholder drawables, read so that a real cover can be told apart from
        // them.
        Drawable[] placeholders = ReflectionHelpers.getStaticField(BaseActivity.class, "album_arts");
        // the cover is read twice (its size, then its pixels), and each stream is closed
        Uri art = ContentUris.withAppendedId(DeviceStandIns.ALBUM_ART_URI, Long.parseLong(AppTestSupport.songTitled("Rooftop Ledger").ALBUM_ID));
        // The art bytes are read once here, before the supplier below takes over the stream for
        // that Uri.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        byte[] png;
        try (InputStream in = resolver.openInputStream(art)) {
            png = in.readAllBytes();
        }
        int[] streams = new int[2];
        // Each open of the art Uri counts in streams[0] and each close in streams[1]; close is
        // overridden only to count.
        shadowOf(resolver).registerInputStreamSupplier(art, () -> {
            streams[0]++;
            return new ByteArrayInputStream(png) {
                @Override
                public void close() {
                    streams[1]++;
                }
            };
        });

        SongDetailActivity withArt = openDetail("Rooftop Ledger");
        // Two opens matched by two closes means no stream is left open.
        assertEquals("opened", 2, streams[0]);
        assertEquals("closed", 2, streams[1]);
        Drawable cover = ((ImageView) withArt.findViewById(R.id.cover_image)).getDrawable();
        assertTrue(cover instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) cover).getBitmap());
        // A BitmapDrawable that is not one of the placeholders means the cover came from the art.
        assertFalse(Arrays.asList(placeholders).contains(cover));
        assertEquals("Hip-Hop", ((TextView) withArt.findViewById(R.id.genre_text)).getText().toString());
        assertEquals("2011", ((TextView) withArt.findViewById(R.id.year_text)).getText().toString());
        // 1.6 s passes the 1.5 s delay before the sample starts.
        run(1600);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        assertEquals(DataSource.toDataSource("/sdcard/Music/Fathom and Flint/Concrete Garden/03 Rooftop Ledger.mp3"),
                shadowOf(player()).getDataSource());

        SongDetailActivity noArt = openDetail("Campfire Demo");
        Drawable placeholder = ((ImageView) noArt.findViewById(R.id.cover_image)).getDrawable();
        assertTrue(Arrays.asList(placeholders).contains(placeholder));
        assertEquals("Country", ((TextView) noArt.findViewById(R.id.genre_text)).getText().toString());
        assertEquals("Unknown", ((TextView) noArt.findViewById(R.id.year_text)).getText().toString());
    }

    private static SongsManagementActivity openManagement() {
        MenuActivity menu = AppTestSupport.startMenu().get();
        // The waits let the menu's posted work run before each click, and the second click must
        // start SongsManagementActivity, which the assertion checks.
        run(2500);
        menu.findViewById(2).performClick();
        run(1500);
        menu.findViewById(24).performClick();
        Intent intent = AppTestSupport.nextStarted(menu);
        assertEquals(SongsManagementActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is only recorded, so the screen is built from it here and given 100
        // ms to settle.
        SongsManagementActivity screen = Robolectric.buildActivity(SongsManagementActivity.class, intent).setup().get();
        run(100);
        return screen;
    }

    // Lets the clock run in small steps: idleFor jumps to its end at once, so a task posted with a
    // delay by another (a dialog after a load, a long press after a tap) would not run in it.
    private static void run(long ms) {
        // ms is rounded up to a multiple of 10: run(15) idles 20 ms in two steps.
        for (long t = 0; t < ms; t += 10) {
            AppTestSupport.idleFor(10);
        }
    }


    private static SongDetailActivity openDetail(String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongDetailActivity.class);
        intent.putExtra("MUSIC_DATA", AppTestSupport.songTitled(title));
        // setup runs the lifecycle through resume, and the 100 ms that follow are less than the
        // delay before the detail's sample starts.
        SongDetailActivity detail = Robolectric.buildActivity(SongDetailActivity.class, intent).setup().get();
        run(100);
        return detail;
    }

    private static MediaPlayer player() {
        // BaseActivity holds one player statically, so every screen's sample shows up here.
        return ReflectionHelpers.getStaticField(BaseActivity.class, "mMediaPlayer");
    }

    private static CheckedTextView folderRow(SongsManagementActivity screen, String folder) {
        ListView list = screen.findViewById(R.id.listview_folders);
        // Rows exist as children only after a layout, and only rows that fit in the 4000 px height
        // are searched.
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckedTextView row = list.getChildAt(i).findViewById(R.id.checkedTextView);
            if (row.getText().toString().equals(folder)) return row;
        }
        // No matching row means the folder is not listed, which fails the test.
        throw new AssertionError("no row for " + folder);
    }

    private static void layOut(ListView list) {
        // EXACTLY specs fix the list at 1080 × 4000 px, and the layout at the origin creates the
        // row views for the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    // Holds a finger on the row until the list's long-press timer fires.
    private static void longPress(ListView list, int row) {
        View child = list.getChildAt(row);
        // The touch lands in the middle of the row, in the list's coordinates.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger is held for 1.5 s, past the long-press timeout, so the long click fires.
        run(1500);
        // ACTION_CANCEL ends the gesture without a tap, so no item click follows the long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, x, y, 0));
    }

    // The text of a view in the popup windows the app shows above its activity.
    private static String popupText(int id) {
        // Popups have their own root views, so every root the window manager knows is searched;
        // the first TextView with the id wins, and null means none is showing.
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View v = wm.getRootView(name).findViewById(id);
            if (v instanceof TextView) return ((TextView) v).getText().toString();
        }
        return null;
    }
}
