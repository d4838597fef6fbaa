// Stands in for the parts of a phone that Robolectric does not give the app: the MediaStore music
// library (provider "media") and playable media files for MediaPlayer. The DexFile listing is the
// shadow ShadowDexFile, which a test enables with @Config(shadows = ShadowDexFile.class).
package com.obritix.games.mymusicquiz.host;

import android.content.ContentUris;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Usage in a Robolectric test (fresh per test: Robolectric clears providers and media infos):
 *
 * <pre>
 * &#64;Config(shadows = ShadowDexFile.class)
 * public class SomeTest {
 *     &#64;Before public void setUp() { DeviceStandIns.install(); }
 * }
 * </pre>
 */
public final class DeviceStandIns {

    /** The library used when -Dlibrary is not set. */
    public static final String DEFAULT_LIBRARY = "stubs/sample_library.tsv";

    public static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private static LibraryFile installed;
    private static MediaStoreStandIn provider;

    private DeviceStandIns() {
    }

    /** The library file named by -Dlibrary, else stubs/sample_library.tsv. */
    public static String libraryPath() {
        String p = System.getProperty("library");
        if (p == null || p.trim().isEmpty()) p = DEFAULT_LIBRARY;
        return p;
    }

    /** {@link #install(String)} with {@link #libraryPath()}. */
    public static LibraryFile install() {
        return install(libraryPath());
    }

    /**
     * Reads the library file, registers the MediaStore stand-in for authority "media" (and the
     * cover-art streams of the albums that have art) and gives
     * ShadowMediaPlayer a media info (the song's duration, no preparation delay) for every song
     * path, so that setDataSource(path)/prepare()/seekTo()/start() work. Call from the test thread
     * (e.g. in @Before) before the app's activities are built.
     */
    public static LibraryFile install(String libraryPath) {
        LibraryFile library;
        try {
            library = LibraryFile.read(new File(libraryPath).getAbsolutePath());
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read the music library " + libraryPath, e);
        }
        MediaStoreStandIn p = new MediaStoreStandIn(library);
        // attachInfo + onCreate, then ShadowContentResolver.registerProviderInternal("media", p)
        ContentProviderController.of(p).create(MediaStoreStandIn.AUTHORITY);
        ShadowContentResolver resolver = Shadow.extract(RuntimeEnvironment.getApplication().getContentResolver());
        for (java.util.Map.Entry<Long, Boolean> album : library.albumArt.entrySet()) {
            final long albumId = album.getKey();
            if (album.getValue()) {
                // the inputStreamMap of ShadowContentResolver is shared by every ContentResolver
                resolver.registerInputStreamSupplier(
                        ContentUris.withAppendedId(ALBUM_ART_URI, albumId),
                        () -> new ByteArrayInputStream(p.coverPng(albumId)));
            }
        }
        for (LibraryFile.Song s : library.songs) {
            // Each song gets its file's duration and a preparation delay of 0, so prepare()
            // completes at once with no file read, unlike a device MediaPlayer, which has to open
            // and parse the file first.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s.path),
                    new ShadowMediaPlayer.MediaInfo((int) s.durationMs, 0));
        }
        installed = library;
        provider = p;
        return library;
    }

    /** The library of the last {@link #install(String)}, or null. */
    public static LibraryFile library() {
        return installed;
    }

    /** The provider of the last {@link #install(String)}, or null. */
    public static MediaStoreStandIn provider() {
        return provider;
    }
}
