// Stands in for the phone's MediaStore content provider (authority "media"): the external audio
// media, genres, genre members and album-art URIs, answered from an in-memory SQLite table.
package com.obritix.games.mymusicquiz.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Serves, from the songs of a {@link LibraryFile}:
 * <ul>
 * <li>{@code content://media/external/audio/media[/<id>]}: is_music, _id, album_id, title, artist,
 * album, year, duration, _data, _display_name, _size, track</li>
 * <li>{@code content://media/external/audio/genres[/<id>]}: _id, name</li>
 * <li>{@code content://media/external/audio/genres/<id>/members}: _id (the song's id), genre_id</li>
 * <li>{@code content://media/external/audio/albumart/<album_id>}: a small generated PNG for albums
 * that have art; FileNotFoundException for the others</li>
 * </ul>
 * ContentResolver.openInputStream on an album-art URI with art is answered by an input-stream
 * supplier that {@link DeviceStandIns} registers (the bytes of {@link #coverPng}): closing the
 * stream of a ParcelFileDescriptor from {@link #openFile} fails on Java 17 unless the JVM has
 * --add-opens java.base/java.io=ALL-UNNAMED.
 * The caller's projection, selection, arguments and sort order go to SQLite unchanged.
 */
public class MediaStoreStandIn extends ContentProvider {

    public static final String AUTHORITY = "media";

    private final LibraryFile library;
    private SQLiteDatabase db;
    private File artDir;
    private final Map<Long, byte[]> covers = new HashMap<>();

    public MediaStoreStandIn(LibraryFile library) {
        this.library = library;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, is_music INTEGER, album_id INTEGER, title TEXT,"
                + " artist TEXT, album TEXT, year INTEGER, duration INTEGER, _data TEXT, _display_name TEXT,"
                + " _size INTEGER, track INTEGER)");
        db.execSQL("CREATE TABLE audio_genres (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE audio_genres_map (_id INTEGER, genre_id INTEGER)");
        db.beginTransaction();
        try {
            for (java.util.Map.Entry<String, Long> g : library.genres.entrySet()) {
                ContentValues v = new ContentValues();
                v.put("_id", g.getValue());
                v.put("name", g.getKey());
                db.insertOrThrow("audio_genres", null, v);
            }
            for (LibraryFile.Song s : library.songs) {
                ContentValues v = new ContentValues();
                v.put("_id", s.id);
                v.put("is_music", s.isMusic);
                v.put("album_id", s.albumId);
                v.put("title", s.title);
                v.put("artist", s.artist);
                v.put("album", s.album);
                v.put("year", s.year);
                v.put("duration", s.durationMs);
                v.put("_data", s.path);
                v.put("_display_name", s.displayName);
                v.put("_size", s.sizeBytes);
                db.insertOrThrow("audio", null, v);
                if (s.genre != null) {
                    ContentValues m = new ContentValues();
                    m.put("_id", s.id);
                    m.put("genre_id", library.genres.get(s.genre));
                    db.insertOrThrow("audio_genres_map", null, m);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 3 || !"external".equals(seg.get(0)) || !"audio".equals(seg.get(1))) return null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String kind = seg.get(2);
        if ("media".equals(kind) && seg.size() <= 4) {
            qb.setTables("audio");
            if (seg.size() == 4) qb.appendWhere("_id = " + Long.parseLong(seg.get(3)));
        } else if ("genres".equals(kind) && seg.size() <= 4) {
            qb.setTables("audio_genres");
            if (seg.size() == 4) qb.appendWhere("_id = " + Long.parseLong(seg.get(3)));
        } else if ("genres".equals(kind) && seg.size() == 5 && "members".equals(seg.get(4))) {
            qb.setTables("audio_genres_map");
            qb.appendWhere("genre_id = " + Long.parseLong(seg.get(3)));
        } else {
            return null;
        }
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        if (getContext() != null) c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        if (seg.size() != 4 || !"albumart".equals(seg.get(2)))
            throw new FileNotFoundException("No file for " + uri);
        long albumId;
        try {
            albumId = Long.parseLong(seg.get(3));
        } catch (NumberFormatException e) {
            throw new FileNotFoundException("No album art for " + uri);
        }
        if (!hasArt(albumId))
            throw new FileNotFoundException("No album art for " + uri);
        return ParcelFileDescriptor.open(coverFile(albumId), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() == 4 && "albumart".equals(seg.get(2))) return "image/png";
        if (seg.size() >= 3 && "media".equals(seg.get(2)))
            return seg.size() == 3 ? "vnd.android.cursor.dir/audio" : "vnd.android.cursor.item/audio";
        return null;
    }

    /**
     * Inserts, like deletes and updates below, always fail here, whereas the device's MediaStore
     * accepts writes from callers that hold the needed permission.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only music library stand-in: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only music library stand-in: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only music library stand-in: " + uri);
    }

    @Override
    public void shutdown() {
        if (db != null) db.close();
    }

    /** Whether the album has cover art in the library file. */
    public boolean hasArt(long albumId) {
        return Boolean.TRUE.equals(library.albumArt.get(albumId));
    }

    /** The album's cover: a 96x96 PNG, a record on a colour of the album's own. */
    public synchronized byte[] coverPng(long albumId) {
        byte[] png = covers.get(albumId);
        if (png == null) {
            System.setProperty("java.awt.headless", "true");
            int n = 96;
            BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            float hue = (albumId * 0.618034f) % 1f;
            g.setColor(Color.getHSBColor(hue, 0.55f, 0.85f));
            g.fillRect(0, 0, n, n);
            g.setColor(new Color(25, 25, 25));
            g.fillOval(12, 12, n - 24, n - 24);
            g.setColor(new Color(70, 70, 70));
            g.setStroke(new BasicStroke(1f));
            for (int r = 16; r < 34; r += 5) g.drawOval(n / 2 - r, n / 2 - r, 2 * r, 2 * r);
            g.setColor(Color.getHSBColor((hue + 0.5f) % 1f, 0.6f, 0.95f));
            g.fillOval(n / 2 - 10, n / 2 - 10, 20, 20);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            png = out.toByteArray();
            covers.put(albumId, png);
        }
        return png;
    }

    private synchronized File coverFile(long albumId) throws FileNotFoundException {
        try {
            if (artDir == null) {
                artDir = Files.createTempDirectory("albumart").toFile();
                artDir.deleteOnExit();
            }
            File f = new File(artDir, albumId + ".png");
            if (!f.exists()) {
                Files.write(f.toPath(), coverPng(albumId));
                f.deleteOnExit();
            }
            return f;
        } catch (IOException e) {
            FileNotFoundException fnf = new FileNotFoundException("cannot make album art " + albumId + ": " + e);
            fnf.initCause(e);
            throw fnf;
        }
    }
}
