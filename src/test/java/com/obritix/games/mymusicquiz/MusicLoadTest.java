/*
 * Checks that MusicLoad.loadMusic turns a tab-separated library into the songs, value lists and
 * folder list of MusicMaps, and that MusicMaps.isMusicDataValid decides whether a loaded library
 * can start a game. Each test writes its rows to a temporary file with library() and song() and
 * hands the path to DeviceStandIns.install. It then loads through the SplashActivity, through
 * startMenu, or by calling loadMusic directly, and reads the result back through MusicMaps.
 * Preferences live in static fields of Parameters.Preferences, so a test changes them before it
 * loads and checks them after.
 */
package com.obritix.games.mymusicquiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.SplashActivity;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.data.MusicLoad;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.host.DeviceStandIns;
import com.obritix.games.mymusicquiz.host.ShadowDexFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexFile.class)
public class MusicLoadTest {

    /**
     * Column order of every library file; song() joins its arguments in this same order, so the
     * two must change together.
     */
    private static final String HEADER = "title\tartist\talbum\tyear\tduration_ms\tpath\tgenre\tis_music";

    /**
     * Gives each test its own files, which are deleted after the test, so libraries never mix
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by openSplash; the direct loadMusic calls that follow reuse it as their activity.
     */
    private SplashActivity splash;

    @Before
    public void setUp() {
        // Runs before every test, so the static preferences and songs that an earlier test changed
        // do not carry over.
        AppTestSupport.freshPhone();
    }

    // Rule: loadMusic keeps only music rows with a title and an artist, a known audio extension
    // (any case, or none), a length above the minimum and a folder that is not excluded; excluded
    // folders stay listed; the progress runs to the kept rows; a reload replaces the old songs and values.
    @Test
    public void loadMusicFiltersTheLibrary() throws IOException {
        openSplash(library(
                song("Plain Song", "Artist A", "Album A", "1990", 120000, "/m/A/plain.mp3", "Rock", 1),
                song("Upper Ext", "Artist A", "Album A", "", 120000, "/m/A/upper.FLAC", "Rock", 1),
                song("Wave Song", "Artist A", "Album A", "1990", 120000, "/m/A/wave.wav", "Rock", 1),
                song("No Dot", "Artist A", "Album A", "1990", 120000, "/m/A/nodot", "Rock", 1),
                song("Apple Song", "Artist A", "Album A", "1990", 120000, "/m/A/apple.m4a", "Rock", 1),
                song("Ringtone", "Artist A", "Album A", "1990", 120000, "/m/A/ring.ogg", "", 0),
                song("No Artist", "", "Album A", "1990", 120000, "/m/A/noartist.mp3", "Rock", 1),
                song("Just Sixty", "Artist A", "Album A", "1990", 60000, "/m/A/sixty.mp3", "Rock", 1),
                song("Sixty One", "Artist A", "Album A", "1990", 61000, "/m/A/sixtyone.mp3", "Rock", 1),
                song("Skipped", "Artist B", "Album B", "1995", 200000, "/m/B/skip.mp3", "Pop", 1)));
        // Added after the splash has already loaded once, so only the explicit loadMusic below
        // applies the exclusion.
        Parameters.Preferences.folders_excluded.add("/m/B");
        List<Integer> progress = new ArrayList<>();
        int[] max = new int[1];
        // Records what loadMusic reports: the last maximum it sets and every progress value in
        // order.
        BaseActivity.ProgressableTask task = new BaseActivity.ProgressableTask() {
            @Override
            public void setMax(Integer m) {
                max[0] = m;
            }

            @Override
            public void setProgress(Integer p) {
                progress.add(p);
            }
        };

        // Of the ten rows, five pass: the ringtone (is_music 0), the row with no artist, the 60000
        // ms one and the /m/B one are dropped. "Sixty One" at 61000 ms passes, so the length must
        // be strictly above the minimum.
        assertTrue(MusicLoad.loadMusic(splash, task));
        assertEquals(new TreeSet<>(Arrays.asList("Plain Song", "Upper Ext", "Wave Song", "No Dot", "Sixty One")), titles());
        assertEquals(titles(), new TreeSet<>(MusicMaps.getValuesList(MusicMaps.KEYS.TITLE)));
        // The excluded /m/B still appears, taken from its row's parent folder, even though none of
        // its songs was kept.
        assertArrayEquals(new String[]{"/m/A", "/m/B"}, MusicMaps.getFoldersArray());
        // The maximum given to the task is 8 here, not the 5 songs kept, so the bar's maximum and
        // its final value can differ.
        assertEquals(8, max[0]);
        assertEquals(Integer.valueOf(0), progress.get(0));
        // Six calls are one opening 0 plus one for each of the five kept songs.
        assertEquals(6, progress.size());
        MusicData upper = AppTestSupport.songTitled("Upper Ext");
        // An empty year is read as -1, and 120000 ms is formatted as two minutes and zero seconds.
        assertEquals(-1, upper.year);
        assertEquals("2m:00s", upper.durationString);

        // min_length is compared in seconds: with 150, every 120 s and 61 s row fails and only the
        // 200 s "Skipped" row is long enough, now that /m/B is no longer excluded.
        Parameters.Preferences.min_length = 150;
        Parameters.Preferences.folders_excluded.clear();
        // A null task is accepted, so a load can run without any progress display.
        MusicLoad.loadMusic(splash, null);
        assertEquals(new TreeSet<>(Arrays.asList("Skipped")), titles());
        // After the reload, the title values hold only "Skipped", so a reload replaces the old
        // lists and does not merge into them.
        assertEquals(titles(), new TreeSet<>(MusicMaps.getValuesList(MusicMaps.KEYS.TITLE)));
    }

    // Rule: the settings saved by song management are read back at the next start, and the splash
    // loads the library with them (both excluded folders and the minimum length).
    @Test
    public void savedSettingsApplyAtTheNextStart() {
        // The folders are stored as one string with "|" after each path; commit() writes at once,
        // so startMenu reads these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                .putInt("MIN_LENGTH", 200)
                .putString("FOLDERS_EXCLUDED", "/sdcard/Music/DJ Kestrel/Night Circuit|/sdcard/Music/Marisol Okafor/Indigo Hours|")
                .commit();
        AppTestSupport.startMenu();
        assertEquals(200, Parameters.Preferences.min_length);
        // The trailing "|" gives no empty third entry: exactly the two paths come back.
        assertEquals(new HashSet<>(Arrays.asList("/sdcard/Music/DJ Kestrel/Night Circuit",
                "/sdcard/Music/Marisol Okafor/Indigo Hours")), Parameters.Preferences.folders_excluded);
        // 30 songs longer than 200 s; 2 in Night Circuit and 2 in Indigo Hours
        assertEquals(26, MusicMaps.getMusicDataSize());
    }

    // Rule: isMusicDataValid needs 20 songs and 4 distinct titles, artists and albums, and holds
    // for the sample library; "<unknown>" artists do not count as an artist.
    @Test
    public void musicDataValidNeedsEnoughSongsArtistsAndAlbums() throws IOException {
        // Loads the shared sample library, which has enough songs to pass the check.
        openSplash(DeviceStandIns.libraryPath());
        assertTrue(MusicMaps.isMusicDataValid());

        assertEquals(true, validAfterLoading(20, 4, 4, 4));
        assertEquals(false, validAfterLoading(19, 4, 4, 4));
        assertEquals(false, validAfterLoading(20, 3, 4, 4));
        assertEquals(false, validAfterLoading(20, 4, 3, 4));
        assertEquals(false, validAfterLoading(20, 4, 4, 3));
        // Artists follow i % 4, so i = 0, 4, 8, 12 and 16 get "<unknown>". That leaves "Artist 1"
        // to "Artist 3", only three real artists, although there are 20 titles and 4 albums.
        String[] rows = new String[20];
        for (int i = 0; i < 20; i++) {
            rows[i] = song("Song " + i, i % 4 == 0 ? "<unknown>" : "Artist " + i % 4, "Album " + i % 4,
                    "2000", 120000, "/m/f" + i + ".mp3", "Rock", 1);
        }
        DeviceStandIns.install(library(rows));
        MusicLoad.loadMusic(splash, null);
        assertEquals(20, MusicMaps.getMusicDataSize());
        // Every row is kept, so the false result comes only from the "<unknown>" artists not
        // counting.
        assertFalse(MusicMaps.isMusicDataValid());
    }

    // Installs a library of n songs with the given numbers of distinct titles, artists and albums,
    // loads it and tells whether the game may start.
    private boolean validAfterLoading(int n, int titles, int artists, int albums) throws IOException {
        // Distinct values cycle with i, for example n = 20 with titles = 3 repeats "Song 0", "Song
        // 1" and "Song 2", giving exactly three titles.
        String[] rows = new String[n];
        for (int i = 0; i < n; i++) {
            rows[i] = song("Song " + i % titles, "Artist " + i % artists, "Album " + i % albums, "2000",
                    120000, "/m/f" + i + ".mp3", "Rock", 1);
        }
        DeviceStandIns.install(library(rows));
        MusicLoad.loadMusic(splash, null);
        // Every row must be kept, so the result below depends only on the counts passed in.
        assertEquals(n, MusicMaps.getMusicDataSize());
        return MusicMaps.isMusicDataValid();
    }

    // The splash is the app's loader: it gives loadMusic an activity and the app's context.
    private void openSplash(String libraryPath) {
        // The library must be installed before the activity is built, because the splash loads
        // while it starts.
        DeviceStandIns.install(libraryPath);
        // setup() creates, starts and resumes the activity.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Gives the splash's pending work 100 of idle time through AppTestSupport before the test
        // reads MusicMaps.
        AppTestSupport.idleFor(100);
    }

    private String library(String... rows) throws IOException {
        // Writes the header and then the rows, one per line in UTF-8, to a new file, and returns
        // its path for DeviceStandIns.install.
        File f = tmp.newFile();
        List<String> lines = new ArrayList<>();
        lines.add(HEADER);
        lines.addAll(Arrays.asList(rows));
        Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
        return f.getPath();
    }

    private static String song(String title, String artist, String album, String year, long ms, String path,
            String genre, int isMusic) {
        // The length and the is_music flag are written as plain numbers. An empty year or artist
        // stays an empty field between two tabs.
        return String.join("\t", title, artist, album, year, String.valueOf(ms), path, genre, String.valueOf(isMusic));
    }

    private static TreeSet<String> titles() {
        // A sorted set makes the comparisons ignore load order and folds duplicate titles into
        // one.
        TreeSet<String> titles = new TreeSet<>();
        MusicMaps.iterate(new MusicMaps.MusicDataCallback() {
            @Override
            public void doAction(int index, MusicData d) {
                titles.add(d.TITLE);
            }
        });
        return titles;
    }

}
