/*
 * Holds one song's media-store metadata and moves it between components as a Parcelable. The
 * loader fills the public fields from the audio cursor, while cover art and genre are fetched
 * later, on demand, through MusicLoad and cached behind the loaded flags. updateCounters feeds the
 * non-empty values into per-category counters in the database, and the nested enums give year and
 * duration buckets whose toString is the numeric value.
 */
package com.obritix.games.mymusicquiz.entities.data;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.obritix.games.mymusicquiz.Parameters;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.sqlite.DatabaseHelper;
import com.obritix.games.mymusicquiz.utils.TextUtils;

public class MusicData implements Parcelable {

    public static enum YEARS {

        /**
         * Each value is the first year of its decade, so toString on _80s gives "1980".
         */
        _70s(1970), _80s(1980), _90s(1990), _2000s(2000), _2010s(2010);

        public int value;

        private YEARS(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    public static enum DURATIONS {

        /**
         * Values are milliseconds: 180000, 300000, 420000 and 600000 for 3, 5, 7 and 10 minutes.
         */
        _SHORT(3 * 60 * 1000), _MEDIUM(5 * 60 * 1000), _LONG(7 * 60 * 1000), _VERY_LONG(10 * 60 * 1000);

        public int value;

        private DURATIONS(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    /** The unique identifier of the song */
    public String _ID;
    /** The song's display name */
    public String DISPLAY_NAME;
    /** The song's full local file pathname */
    public String DATA;
    /** The song's title */
    public String TITLE;
    /** The song's artist name */
    public String ARTIST;
    /** The song's album name */
    public String ALBUM;
    /** The song's album ID, it can be used as a parameter for getting picture from media provider */
    public String ALBUM_ID;
    /** The song's genre */
    public String GENRE;
    /** The index of the song */
    public int index;
    /** The song's release year */
    public int year;
    /** The song's duration in milliseconds */
    public long duration;
    /** The song's formatted duration */
    public String durationString;
    /** The song's file size in megabytes (1048576 bytes)  */
    public long size;
    /** Cover Art from the album's art */
    public Drawable coverArt;

    /**
     * Set only by loadCoverArt and loadGenre, so each lookup runs at most once per instance.
     */
    private boolean cover_loaded;
    private boolean genre_loaded;

    /**
     * These loading flags are public and are not changed by any code here.
     */
    public boolean cover_loading;
    public boolean genre_loading;

    public static final Parcelable.Creator<MusicData> CREATOR = new Parcelable.Creator<MusicData>() {

        @Override
        public MusicData createFromParcel(Parcel in) {
            return new MusicData(in);
        }

        @Override
        public MusicData[] newArray(int size) {
            return new MusicData[size];
        }
    };

    public MusicData(int index) {
        cover_loaded = false;
        genre_loaded = false;
        cover_loading = false;
        genre_loading = false;

        this.index = index;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two methods must change
     * together. coverArt is not parcelled, and the loaded flags reset, so a restored copy fetches
     * art and genre again when asked.
     */
    protected MusicData(Parcel in) {
        index = in.readInt();
        _ID = in.readString();
        TITLE = in.readString();
        ARTIST = in.readString();
        ALBUM_ID = in.readString();
        ALBUM = in.readString();
        GENRE = in.readString();
        DATA = in.readString();
        DISPLAY_NAME = in.readString();
        year = in.readInt();
        duration = in.readLong();
        size = in.readLong();
        durationString = in.readString();

        cover_loaded = false;
        genre_loaded = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(_ID);
        dest.writeString(TITLE);
        dest.writeString(ARTIST);
        dest.writeString(ALBUM_ID);
        dest.writeString(ALBUM);
        dest.writeString(GENRE);
        dest.writeString(DATA);
        dest.writeString(DISPLAY_NAME);
        dest.writeInt(year);
        dest.writeLong(duration);
        dest.writeLong(size);
        dest.writeString(durationString);
    }

    /**
     * Two songs are equal when their media-store _ID strings match, whatever their other fields
     * hold.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MusicData))
            return false;

        return ((MusicData) o)._ID.equals(this._ID);
    }

    public static boolean equalsParameter(Object o1, Object o2) {
        return BaseActivity.sameObject(o1, o2);
    }

    public boolean isCover_loaded() {
        return cover_loaded;
    }

    public boolean isGenre_loaded() {
        return genre_loaded;
    }

    /**
     * Synchronized so two threads cannot both fetch the art for one song. getAlbumArt falls back
     * to a random picture, so the flag is set even when the album has no art.
     */
    synchronized public void loadCoverArt() {
        if (!isCover_loaded()) {
            coverArt = MusicLoad.getAlbumArt(ALBUM_ID);
            cover_loaded = true;
        }
    }

    /**
     * getGenre may return null when no genre lists the song; the flag is still set, so the lookup
     * is not retried.
     */
    synchronized public void loadGenre() {
        if (!isGenre_loaded()) {
            GENRE = MusicLoad.getGenre(_ID);
            genre_loaded = true;
        }
    }

    /**
     * If MINUTE is 60000, 45000 gives "45s" and 125000 gives 2 minutes and 5 seconds, padded as
     * "2m:05s". Fractions of a second are truncated.
     */
    public static String convertDuration(float initialDuration) {
        String convertedDuration;

        if (initialDuration < Parameters.Constants.MINUTE) {
            int secs = (int) (initialDuration / 1000);
            convertedDuration = secs + "s";
        } else {
            int mins = (int) (initialDuration / Parameters.Constants.MINUTE);
            int secs = (int) ((initialDuration % Parameters.Constants.MINUTE) / 1000);
            convertedDuration = mins + "m:" + (secs > 9 ? secs : "0" + secs) + "s";
        }

        return convertedDuration;
    }

    /**
     * Adds one to the counter of each known value. Empty text and non-positive year or duration
     * are skipped, so a missing year stored as -1 is never counted. The duration key is the exact
     * millisecond value as text.
     */
    public void updateCounters() {
        DatabaseHelper db = BaseActivity.getDbInstance();

        if (TextUtils.isStringNotNullNorEmpty(this.TITLE))
            db.increase(DatabaseHelper.TABLES.TITLES, this.TITLE, 1);
        if (TextUtils.isStringNotNullNorEmpty(this.ARTIST))
            db.increase(DatabaseHelper.TABLES.ARTISTS, this.ARTIST, 1);
        if (TextUtils.isStringNotNullNorEmpty(this.ALBUM))
            db.increase(DatabaseHelper.TABLES.ALBUMS, this.ALBUM, 1);
        if (TextUtils.isStringNotNullNorEmpty(this.GENRE))
            db.increase(DatabaseHelper.TABLES.GENRES, this.GENRE, 1);
        if (this.year > 0)
            db.increase(DatabaseHelper.TABLES.YEARS, String.valueOf(this.year), 1);
        if (this.duration > 0)
            db.increase(DatabaseHelper.TABLES.DURATIONS, String.valueOf(this.duration), 1);
    }
}
