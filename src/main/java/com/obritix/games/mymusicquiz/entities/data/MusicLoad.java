/*
 * Scans the device's external media store and builds the song library held in MusicMaps. loadMusic
 * first records every genre with the URI of its member list. It then walks the audio rows, keeping
 * only music in listed formats and in folders that are not excluded, and stores a MusicData per
 * kept row while reporting progress to the optional task. getAlbumArt and getGenre are the lazy
 * lookups that MusicData calls later. getGenre depends on the genre map that loadMusic fills, so
 * it finds nothing before a load.
 */
package com.obritix.games.mymusicquiz.entities.data;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.obritix.games.mymusicquiz.Parameters;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.utils.GraphicUtils;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.Iterator;
import java.util.Map;

public class MusicLoad {

    private static final String TAG = MusicLoad.class.getCanonicalName();

    private static final boolean LOAD_COVER_ART = false;
    private static final boolean LOAD_GENRE = false;

    public static boolean loadMusic(Activity activity, BaseActivity.ProgressableTask task) {
        // Empties the maps first so that a repeated load does not mix old and new songs.
        MusicMaps.clearData();

        if (task != null)
            task.setProgress(0);

        // Get Genre IDs to be then able to recall them
        // Keep only Genres related to external music files
        Cursor genreCursor = activity.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null, null);

        // On an empty cursor isAfterLast is already true after this call, so the loop does not
        // run.
        genreCursor.moveToFirst();

        while (!genreCursor.isAfterLast()) {
            String genreId = genreCursor.getString(0);
            // Builds the genre's members URI, for example ".../genres/7/members". getGenre later
            // queries this URI to test membership.
            Uri genreUri = Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString() + "/" + genreId + "/members");
            MusicMaps.insertGenreId(genreUri, genreCursor.getString(1));
            MusicMaps.insertValue(MusicMaps.KEYS.GENRE, genreCursor.getString(1));
            genreCursor.moveToNext();
        }

        genreCursor.close();

        String[] audioProjection = new String[]{
                MediaStore.Audio.Media.IS_MUSIC,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.AudioColumns.YEAR,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE
        };

        // min_length is in seconds and is multiplied to milliseconds, so a value of 30 gives
        // "duration > 30000".
        String selectionQuery = "(" + MediaStore.Audio.Media.TITLE + " IS NOT NULL AND " + MediaStore.Audio.Media.ARTIST + " IS NOT NULL) " +
                "AND " + MediaStore.Audio.AudioColumns.DURATION + " > " + Parameters.Preferences.min_length * 1000; // min duration in milliseconds

        if (Parameters.isDebug()) Log.d(TAG, "Executing query: " + selectionQuery);

        Cursor audioCursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                audioProjection, selectionQuery, null, null);

        int mCount = audioCursor.getCount();

        // The max is kept at least 1 so that a progress bar never gets a zero range.
        if (task != null)
            task.setMax(mCount > 0 ? mCount : 1);

        if (Parameters.isDebug()) Log.d(TAG, "Found " + mCount + " total songs");

        // The index i is the cursor position, and skipped rows still use up their positions.
        // Stored indices can therefore have gaps, and progress jumps ahead only when a row is
        // kept.
        for (int i = 0; i < mCount; i++) {
            audioCursor.moveToPosition(i);

            MusicData d = new MusicData(i);

            int columnIndex = audioCursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);
            String isMusic = audioCursor.getString(columnIndex);

            // IS_MUSIC is read as text and parsed, so a row with a zero flag is dropped before any
            // other column is read.
            if (Integer.parseInt(isMusic) > 0) {
                // Keep only known supported file formats in the selection
                columnIndex = audioCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                String pathname = audioCursor.getString(columnIndex);

                int k = pathname.lastIndexOf(".");
                // The format check runs only when a dot follows the first character. A pathname
                // with no dot passes unchecked.
                if (k > 0) {
                    boolean match = false;

                    String extension = pathname.substring(k + 1);

                    if (extension.equalsIgnoreCase("aac") || extension.equalsIgnoreCase("flac") || extension.equalsIgnoreCase("mp3") ||
                            extension.equalsIgnoreCase("ogg") || extension.equalsIgnoreCase("wav"))
                        match = true;

                    if (!match)
                        continue;
                }

                // The folder is recorded before the exclusion test, so excluded folders still show
                // up in the folder list and can be included again later.
                k = pathname.lastIndexOf("/");
                if (k > 0) {
                    String folder = pathname.substring(0, k).toString();

                    MusicMaps.insertFolder(folder);

                    boolean exclude = Parameters.Preferences.folders_excluded.contains(folder);
                    if (exclude)
                        continue;
                }

                d.DATA = pathname;

                columnIndex = audioCursor.getColumnIndex(MediaStore.Audio.Media._ID);
                if (columnIndex != -1) {
                    d._ID = audioCursor.getString(columnIndex);
                }

                columnIndex = audioCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                if (columnIndex != -1) {
                    d.TITLE = audioCursor.getString(columnIndex);
                    MusicMaps.insertValue(MusicMaps.KEYS.TITLE, d.TITLE);
                }

                columnIndex = audioCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                if (columnIndex != -1) {
                    d.ARTIST = audioCursor.getString(columnIndex);
                    MusicMaps.insertValue(MusicMaps.KEYS.ARTIST, d.ARTIST);
                }

                columnIndex = audioCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM);
                if (columnIndex != -1) {
                    d.ALBUM = audioCursor.getString(columnIndex);
                    MusicMaps.insertValue(MusicMaps.KEYS.ALBUM, d.ALBUM);
                }

                columnIndex = audioCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ID);
                if (columnIndex != -1) {
                    d.ALBUM_ID = audioCursor.getString(columnIndex);
                }

                columnIndex = audioCursor.getColumnIndex(MediaStore.Audio.AudioColumns.YEAR);
                if (columnIndex != -1) {
                    String s = audioCursor.getString(columnIndex);
                    // A missing year is stored as -1, which updateCounters ignores because it only
                    // counts positive years, and which is not a year of the library.
                    if (TextUtils.isStringNotNullNorEmpty(s))
                        d.year = Integer.valueOf(s);
                    else
                        d.year = -1;

                    if (d.year > 0)
                        MusicMaps.insertValue(MusicMaps.KEYS.YEAR, d.year);
                }

                columnIndex = audioCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                if (columnIndex != -1) {
                    // A missing duration column leaves duration at 0, which convertDuration shows
                    // as "0s".
                    d.duration = Long.valueOf(audioCursor.getString(columnIndex));
                    MusicMaps.insertValue(MusicMaps.KEYS.DURATION, d.duration);
                }

                d.durationString = MusicData.convertDuration(d.duration);

                columnIndex = audioCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                d.DISPLAY_NAME = audioCursor.getString(columnIndex);

                columnIndex = audioCursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
                String s = audioCursor.getString(columnIndex);
                // Converts bytes to whole megabytes and truncates, so 5767168 bytes (5.5 MB) is
                // stored as 5.
                d.size = (long) (Long.valueOf(s) / 1048576f);

                MusicMaps.addMusicData(i, d);

                if (task != null)
                    task.setProgress(i + 1);
            }
        }

        if (Parameters.isDebug())
            Log.d(TAG, "Found " + MusicMaps.getMusicDataSize() + " songs after folder exclusion");

        audioCursor.close();

        return true;
    }

    public static Drawable getAlbumArt(String album_id) {
        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");

        // The album id is parsed as an integer and added as the last path segment of the album-art
        // URI. A non-numeric id throws here.
        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, Integer.valueOf(album_id));
        if (albumArtUri != null) {
            // Asks GraphicUtils for a decoded image sized to 256 by 256. If the result is null,
            // the random art below is used.
            Drawable drawable = GraphicUtils.decodeImage(BaseActivity.getActivityContext(), albumArtUri, 256, 256, 2);
            if (drawable != null) {
                return drawable;
            }
        }

        return BaseActivity.getRandomAlbumArt();
    }

    public static String getGenre(String song_id) {
        // Runs one query per known genre and returns the first genre whose member list contains
        // the song. The cost therefore grows with the number of genres.
        Iterator<Map.Entry<Uri, String>> it = MusicMaps.getGenreIdMapIterator();

        String genre;
        while (it.hasNext()) {
            Map.Entry<Uri, String> map = it.next();

            Uri genreMembersUri = map.getKey();
            genre = map.getValue();

            Cursor membersCursor = BaseActivity.getActivityContext().getContentResolver().query(genreMembersUri,
                    new String[]{MediaStore.Audio.Media._ID}
                    , MediaStore.Audio.Media._ID + " = " + song_id, null, null);

            // The query can return a null cursor, for example after removable storage is gone, so
            // that genre is skipped.
            if (membersCursor == null) // Need to handle this (when some SD has been removed also the Genre Uri is no more supported)
                continue;

            if (membersCursor.getCount() != 0) {
                membersCursor.close();
                return genre;
            }

            membersCursor.close();
        }

        // Reached when no genre lists the song, or when the genre map is empty because no load has
        // run.
        return null;
    }
}
