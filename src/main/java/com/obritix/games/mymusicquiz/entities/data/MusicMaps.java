/*
 * Keeps the song catalogue and the distinct values seen for each song attribute in static fields,
 * so every caller in the process shares one copy. Songs go into an int-keyed SparseArray, and
 * insertValue fills one set per attribute after checking the value's type and emptiness. It skips
 * any value that TextUtils.stringSame or equals already matches, and records new values through
 * DatabaseHelper before adding them to the set. Readers get the live sets, arrays, lazily cached
 * lists, sorted copies, or per-artist results gathered by scanning every song through iterate.
 * clearData, saveData and loadData reset the state or move it through a Bundle, and the cached
 * lists are dropped whenever the sets are replaced.
 */
package com.obritix.games.mymusicquiz.entities.data;

import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.sqlite.DatabaseHelper;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MusicMaps {


    /**
     * Int codes that select which attribute set the typed methods work on; any other code makes
     * getValuesMap, getValuesArray and getValuesList return null, getSize return 0 and
     * containsValue return false.
     */
    public static class KEYS {
        public static final int TITLE = 0;
        public static final int ARTIST = 1;
        public static final int ALBUM = 2;
        public static final int YEAR = 3;
        public static final int GENRE = 4;
        public static final int DURATION = 5;
    }

    /**
     * Callback for iterate: index is the entry's position in musicMap, not its key, and value is
     * never null.
     */
    public static abstract class MusicDataCallback {
        public abstract void doAction(int index, MusicData value);
    }

    /**
     * Songs under the caller's int key; SparseArray keeps keys sorted, so positions run in
     * ascending key order.
     */
    private static SparseArray<MusicData> musicMap;
    /**
     * One set per attribute, filled only by insertValue; each holds distinct values by equals,
     * while insertValue also rejects strings that stringSame matches.
     */
    private static HashSet<String> titleMap;
    private static HashSet<String> artistMap;
    private static HashSet<String> albumMap;
    private static HashSet<String> genreMap;
    private static HashSet<Integer> yearMap;
    private static HashSet<Long> durationMap;

    /**
     * Filled by insertGenreId and read only through getGenreIdMapIterator.
     */
    private static HashMap<Uri, String> genreIdMap;

    private static HashSet<String> folderMap;

    /**
     * Null means "not built yet"; getValuesList builds each list from its set on first use.
     */
    private static ArrayList<String> titleList;
    private static ArrayList<String> artistList;
    private static ArrayList<String> albumList;
    private static ArrayList<Integer> yearList;
    private static ArrayList<String> genreList;
    private static ArrayList<Long> durationList;

    static {
        // Runs clearData once at class load, so every field is non-null before the first call.
        clearData();
    }

    /**
     * Assigns new collections rather than emptying the old ones, so a set already returned by
     * getValuesMap keeps its old contents.
     */
    public static void clearData() {
        musicMap = new SparseArray<>();
        titleMap = new HashSet<>();
        artistMap = new HashSet<>();
        albumMap = new HashSet<>();
        genreMap = new HashSet<>();
        yearMap = new HashSet<>();
        durationMap = new HashSet<>();
        genreIdMap = new HashMap<>();
        folderMap = new HashSet<>();
        clearLists();
    }

    // The lists cached by getValuesList are built from the sets, so they go with them.
    private static void clearLists() {
        titleList = null;
        artistList = null;
        albumList = null;
        yearList = null;
        genreList = null;
        durationList = null;
    }

    public static void saveData(Bundle outState) {
        // putSparseParcelableArray requires the MusicData values to be Parcelable; the other
        // collections go in as Serializable under the keys that loadData reads back.
        outState.putSparseParcelableArray("MUSIC_MAP", musicMap);
        outState.putSerializable("TITLE_MAP", titleMap);
        outState.putSerializable("ARTIST_MAP", artistMap);
        outState.putSerializable("ALBUM_MAP", albumMap);
        outState.putSerializable("GENRE_MAP", genreMap);
        outState.putSerializable("YEAR_MAP", yearMap);
        outState.putSerializable("DURATION_MAP", durationMap);
        outState.putSerializable("GENREID_MAP", genreIdMap);
        outState.putSerializable("FOLDER_MAP", folderMap);
    }

    /**
     * Replaces every map with what the bundle holds under the keys written by saveData; a key
     * absent from the bundle leaves that field null. The cached lists in getValuesList are not
     * part of the saved state: they are dropped and built again from the restored sets.
     */
    public static void loadData(Bundle innerState) {
        musicMap = innerState.getSparseParcelableArray("MUSIC_MAP");
        // The casts are unchecked, so a different type stored under one of these keys fails with
        // ClassCastException only when the set is used.
        titleMap = (HashSet<String>) innerState.getSerializable("TITLE_MAP");
        artistMap = (HashSet<String>) innerState.getSerializable("ARTIST_MAP");
        albumMap = (HashSet<String>) innerState.getSerializable("ALBUM_MAP");
        genreMap = (HashSet<String>) innerState.getSerializable("GENRE_MAP");
        yearMap = (HashSet<Integer>) innerState.getSerializable("YEAR_MAP");
        durationMap = (HashSet<Long>) innerState.getSerializable("DURATION_MAP");
        genreIdMap = (HashMap<Uri, String>) innerState.getSerializable("GENREID_MAP");
        folderMap = (HashSet<String>) innerState.getSerializable("FOLDER_MAP");
        clearLists();
    }

    public static void addMusicData(int key, MusicData value) {
        // A second put with the same key replaces the earlier song.
        musicMap.put(key, value);
    }

    public static MusicData getMusicData(int key) {
        return musicMap.get(key);
    }

    public static MusicData getRandomMusicData() {
        // Picks by position rather than by key, so gaps between keys don't matter; the position
        // comes from BaseActivity.getRandomCount given the current size.
        return musicMap.valueAt(BaseActivity.getRandomCount(musicMap.size()));
    }

    public static int getMusicDataSize() {
        return musicMap.size();
    }

    public static void iterate(MusicDataCallback action) {
        // The size is read again on every pass, and null values are skipped before the callback
        // runs.
        for(int i=0; i<getMusicDataSize(); i++) {
            MusicData data = musicMap.valueAt(i);
            if (data != null) {
                action.doAction(i, data);
            }
        }
    }

    /**
     * Returns true only for a new value of the right type; for example insertValue(KEYS.YEAR,
     * "1999") gives false, insertValue(KEYS.YEAR, 1999) gives true the first time and false
     * afterwards. A null value throws NullPointerException at toString.
     */
    public static boolean insertValue(int typeKey, Object value) {
        boolean returnValue = false;
        // The emptiness test uses the string form, so it applies to years and durations as well as
        // text.
        if (TextUtils.isStringNotNullNorEmpty(value.toString())) {
            if (typeKey == KEYS.TITLE ||  typeKey == KEYS.ARTIST || typeKey == KEYS.ALBUM || typeKey == KEYS.GENRE) {
                if (! (value instanceof String)) {
                    return false;
                }
            } else if (typeKey == KEYS.YEAR) {
                if (! (value instanceof  Integer)) {
                    return false;
                }
            } else if (typeKey == KEYS.DURATION) {
                if (! (value instanceof Long)) {
                    return false;
                }
            }
            if ((value instanceof String && TextUtils.isStringNotNullNorEmpty((String) value)) ||  ! (value instanceof String)) {
                // For strings this rejects any value that stringSame matches with a stored one,
                // even when the two are not equal.
                if (! containsValue(typeKey, value) ) {
                    DatabaseHelper dbh = BaseActivity.getDbInstance();
                    // The database write happens before the set add, and the result reports only
                    // the set add.
                    dbh.addValue(typeKey, String.valueOf(value));
                    switch (typeKey) {
                        case KEYS.TITLE:
                            returnValue = titleMap.add((String) value);
                            break;
                        case KEYS.ARTIST:
                            returnValue = artistMap.add((String) value);
                            break;
                        case KEYS.ALBUM:
                            returnValue = albumMap.add((String) value);
                            break;
                        case KEYS.YEAR:
                            returnValue = yearMap.add((Integer) value);
                            break;
                        case KEYS.GENRE:
                            returnValue = genreMap.add((String) value);
                            break;
                        case KEYS.DURATION:
                            returnValue = durationMap.add((Long) value);
                            break;
                    }
                }
            }
        }

        return returnValue;
    }

    public static void insertGenreId(Uri key, String value) {
        // A second call with the same Uri replaces the stored value.
        genreIdMap.put(key, value);
    }

    public static boolean insertFolder(String value) {
        if (value != null && TextUtils.isStringNotNullNorEmpty(value)) {
            // Gives false for a folder that is already present, as HashSet.add does.
            return folderMap.add(value);
        }
        return false;
    }

    /**
     * Returns the live set, not a copy, so changes made through it change the shared state without
     * reaching the lists already cached by getValuesList.
     */
    public static HashSet<?> getValuesMap(int typeKey) {
        HashSet<?> returnValue;
        switch (typeKey){
            case KEYS.TITLE:
                returnValue = titleMap;
                break;
            case KEYS.ARTIST:
                returnValue = artistMap;
                break;
            case KEYS.ALBUM:
                returnValue = albumMap;
                break;
            case KEYS.YEAR:
                returnValue = yearMap;
                break;
            case KEYS.GENRE:
                returnValue = genreMap;
                break;
            case KEYS.DURATION:
                returnValue = durationMap;
                break;
            default:
                returnValue = null;
        }
        return returnValue;
    }

    public static int getSize(int typeKey) {
        int returnValue;
        switch (typeKey){
            case KEYS.TITLE:
                returnValue = titleMap.size();
                break;
            case KEYS.ARTIST:
                returnValue = artistMap.size();
                break;
            case KEYS.ALBUM:
                returnValue = albumMap.size();
                break;
            case KEYS.YEAR:
                returnValue = yearMap.size();
                break;
            case KEYS.GENRE:
                returnValue = genreMap.size();
                break;
            case KEYS.DURATION:
                returnValue = durationMap.size();
                break;
            default:
                returnValue = 0;
        }
        return returnValue;
    }

    /**
     * Scans instead of calling contains, because string matching goes through
     * TextUtils.stringSame; years and durations compare with equals. A value of the wrong type
     * gives false.
     */
    public static boolean containsValue(int typeKey, Object value) {
        boolean returnValue = false;
        switch (typeKey) {
            case KEYS.TITLE:
            case KEYS.ARTIST:
            case KEYS.ALBUM:
            case KEYS.GENRE:
                if ( ! (value instanceof String)) {
                    return false;
                }
                HashSet<String> valuesMapString = (HashSet<String>) getValuesMap(typeKey);
                for(String el : valuesMapString) {
                    if (TextUtils.stringSame(el, value)) {
                        returnValue = true;
                        break;
                    }
                }
                break;
            case KEYS.YEAR:
                if ( ! (value instanceof Integer)) {
                    return false;
                }
                HashSet<Integer> valuesMapInteger = (HashSet<Integer>) getValuesMap(typeKey);
                for(Integer el : valuesMapInteger) {
                    if (el.equals(value)) {
                        returnValue = true;
                        break;
                    }
                }
                break;
            case KEYS.DURATION:
                if ( ! (value instanceof Long)) {
                    return false;
                }
                HashSet<Long> valuesMapLong = (HashSet<Long>) getValuesMap(typeKey);
                for(Long el : valuesMapLong) {
                    if (el.equals(value)) {
                        returnValue = true;
                        break;
                    }
                }
                break;
        }
        return returnValue;
    }

    /**
     * Returns the stored element rather than the argument, so for text the caller gets the
     * spelling already held; null when nothing matches or the type is wrong.
     */
    public static Object searchValue(int typeKey, Object value) {
        Object returnValue = null;
        switch (typeKey) {
            case KEYS.TITLE:
            case KEYS.ARTIST:
            case KEYS.ALBUM:
            case KEYS.GENRE:
                if ( ! (value instanceof String)) {
                    return null;
                }
                HashSet<String> valuesMapString = (HashSet<String>) getValuesMap(typeKey);
                for(String el : valuesMapString) {
                    if (TextUtils.stringSame(el, value)) {
                        returnValue = el;
                        break;
                    }
                }
                break;
            case KEYS.YEAR:
                if ( ! (value instanceof Integer)) {
                    return null;
                }
                HashSet<Integer> valuesMapInteger = (HashSet<Integer>) getValuesMap(typeKey);
                for(Integer el : valuesMapInteger) {
                    if (el.equals(value)) {
                        returnValue = el;
                        break;
                    }
                }
                break;
            case KEYS.DURATION:
                if ( ! (value instanceof Long)) {
                    return null;
                }
                HashSet<Long> valuesMapLong = (HashSet<Long>) getValuesMap(typeKey);
                for(Long el : valuesMapLong) {
                    if (el.equals(value)) {
                        returnValue = el;
                        break;
                    }
                }
                break;
        }
        return returnValue;
    }

    /**
     * T is inferred from the caller and the cast is unchecked, so the caller must ask for the
     * matching element type, such as Integer[] for KEYS.YEAR; order follows the set's iteration
     * order.
     */
    public static <T> T[] getValuesArray(int typeKey) {
        Object[] returnArray;
        switch (typeKey) {
            case KEYS.TITLE:
                returnArray = titleMap.toArray(new String[0]);
                break;
            case KEYS.ARTIST:
                returnArray = artistMap.toArray(new String[0]);
                break;
            case KEYS.ALBUM:
                returnArray = albumMap.toArray(new String[0]);
                break;
            case KEYS.YEAR:
                returnArray = yearMap.toArray(new Integer[0]);
                break;
            case KEYS.GENRE:
                returnArray = genreMap.toArray(new String[0]);
                break;
            case KEYS.DURATION:
                returnArray = durationMap.toArray(new Long[0]);
                break;
            default:
                returnArray = null;
        }
        return (T[]) returnArray;
    }

    public static Iterator<Map.Entry<Uri, String>> getGenreIdMapIterator() {
        // The iterator walks the live map, so its remove deletes entries from genreIdMap itself.
        return genreIdMap.entrySet().iterator();
    }

    public static String[] getFoldersArray() {
        // A sorted copy in natural String order, which is case-sensitive; later changes to
        // folderMap do not reach it.
        String[] returnArray = folderMap.toArray(new String[0]);
        Arrays.sort(returnArray);
        return returnArray;
    }

    // Each list is built from its set on first request and cached afterwards.
    public static ArrayList<?> getValuesList(int typeKey) {
        // A list keeps the set's iteration order from the moment it was built; values inserted
        // later appear only after clearData or loadData drops the cache.
        ArrayList<?> returnList;
        switch (typeKey) {
            case KEYS.TITLE:
                if (titleList == null) {
                    titleList = new ArrayList<>(titleMap);
                }
                returnList = titleList;
                break;
            case KEYS.ARTIST:
                if (artistList == null) {
                    artistList = new ArrayList<>(artistMap);
                }
                returnList = artistList;
                break;
            case KEYS.ALBUM:
                if (albumList == null) {
                    albumList = new ArrayList<>(albumMap);
                }
                returnList = albumList;
                break;
            case KEYS.YEAR:
                if (yearList == null) {
                    yearList = new ArrayList<>(yearMap);
                }
                returnList = yearList;
                break;
            case KEYS.GENRE:
                if (genreList == null) {
                    genreList = new ArrayList<>(genreMap);
                }
                returnList = genreList;
                break;
            case KEYS.DURATION:
                if (durationList == null) {
                    durationList = new ArrayList<>(durationMap);
                }
                returnList = durationList;
                break;
            default:
                returnList = null;
        }
        return returnList;
    }

    public static ArrayList<?> getValuesOrder(int typeKey) {
        // Sorts a clone so the cached list keeps its order; an unknown typeKey makes getValuesList
        // return null and this line throws NullPointerException.
        ArrayList<?> values = (ArrayList<?>) getValuesList(typeKey).clone();

        // The order comes entirely from BaseActivity.ObjectComparator.
        Collections.sort(values, new BaseActivity.ObjectComparator());
        return values;
    }

    /**
     * Collects every song whose ARTIST matches under stringSame, in musicMap position order;
     * duplicates are kept.
     */
    public static List<MusicData> getDataFromArtist(final String artist) {
        final ArrayList<MusicData> songs = new ArrayList<>();
        iterate(new MusicDataCallback() {
            @Override
            public void doAction(int key, MusicData value) {
                if (TextUtils.stringSame(value.ARTIST, artist)) {
                    songs.add(value);
                }
            }
        });
        return songs;
    }

    public static HashSet<String> getAlbumsFromArtist(final String artist) {
        final HashSet<String> albums = new HashSet<>();
        iterate(new MusicDataCallback() {
            @Override
            public void doAction(int key, MusicData value) {
                // Songs with no album are skipped; the set removes repeated album names only when
                // they are exactly equal.
                if (value.ALBUM != null && TextUtils.stringSame(value.ARTIST, artist)) {
                    albums.add(value.ALBUM);
                }
            }
        });
        return albums;
    }

    public static HashSet<String> getTitlesFromArtist(final String artist) {
        final HashSet<String> titles = new HashSet<>();
        iterate(new MusicDataCallback() {
            @Override
            public void doAction(int key, MusicData value) {
                // Songs with no title are skipped; matching on artist uses stringSame.
                if (value.TITLE != null && TextUtils.stringSame(value.ARTIST, artist)) {
                    titles.add(value.TITLE);
                }
            }
        });
        return titles;
    }

    public static HashSet<Integer> getYearsFromArtist(final String artist) {
        final HashSet<Integer> years = new HashSet<>();
        iterate(new MusicDataCallback() {
            @Override
            public void doAction(int key, MusicData value) {
                // A year of 0 or below counts as "no year", so such songs add nothing.
                if (value.year > 0 && TextUtils.stringSame(value.ARTIST, artist)) {
                    years.add(value.year);
                }
            }
        });
        return years;
    }

    /**
     * Counts the distinct titles (KEYS.TITLE) or albums (KEYS.ALBUM, told apart by their id) that
     * songs with a year above 0 carry: the year questions draw until they hold that many.
     */
    public static int getDatedCount(final int typeKey) {
        final HashSet<String> dated = new HashSet<>();
        iterate(new MusicDataCallback() {
            @Override
            public void doAction(int key, MusicData value) {
                // Any typeKey other than KEYS.TITLE is handled like KEYS.ALBUM.
                boolean title = typeKey == KEYS.TITLE;
                if (value.year > 0 && TextUtils.isStringNotNullNorEmpty(title ? value.TITLE : value.ALBUM)) {
                    // For albums the presence test uses the name but the count uses the simplified
                    // ALBUM_ID, so two dated songs whose album names are the same but whose ids
                    // differ add 2.
                    dated.add(TextUtils.stringSimplify(title ? value.TITLE : value.ALBUM_ID));
                }
            }
        });
        return dated.size();
    }

    public static boolean isMusicDataValid() {
        // All four limits must hold: for example 25 songs by only 3 distinct artists gives false.
        return musicMap.size() >= 20 && titleMap.size() >= 4 && artistMap.size() >= 4 && albumMap.size() >= 4;
    }
}
