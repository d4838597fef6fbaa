// Stands in for the songs a phone's media scanner would have indexed: reads the tab-separated
// library file (stubs/sample_library.tsv or -Dlibrary=...) into rows for the MediaStore stand-in.
package com.obritix.games.mymusicquiz.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A music library read from a tab-separated file with a header line naming the columns. Needed
 * columns: title, artist, album, year, duration_ms, path. Optional: genre, is_music (default 1),
 * has_art (default 0). Lines starting with '#' are comments; an empty cell is NULL. Ids are given
 * in file order: songs 1.., albums 1.. (per artist and album), genres 1.. (first appearance).
 */
public final class LibraryFile {

    public static final class Song {
        public long id;
        public String title;
        public String artist;
        public String album;
        public long albumId;
        public Integer year;
        public long durationMs;
        public String path;
        public String displayName;
        public long sizeBytes;
        public String genre;
        public int isMusic;
        public boolean hasArt;
    }

    public final List<Song> songs;
    /** Genre name to genre id. */
    public final Map<String, Long> genres;
    /** Album id to whether the album has cover art. */
    public final Map<Long, Boolean> albumArt;

    private LibraryFile(List<Song> songs, Map<String, Long> genres, Map<Long, Boolean> albumArt) {
        this.songs = Collections.unmodifiableList(songs);
        this.genres = Collections.unmodifiableMap(genres);
        this.albumArt = Collections.unmodifiableMap(albumArt);
    }

    public static LibraryFile read(String path) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        Map<String, Integer> columns = null;
        List<Song> songs = new ArrayList<>();
        Map<String, Long> genres = new LinkedHashMap<>();
        Map<String, Long> albums = new LinkedHashMap<>();
        Map<Long, Boolean> albumArt = new LinkedHashMap<>();
        int lineNo = 0;
        for (String line : lines) {
            lineNo++;
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (columns == null) {
                columns = new LinkedHashMap<>();
                for (int i = 0; i < cells.length; i++) columns.put(cells[i].trim().toLowerCase(), i);
                for (String needed : new String[]{"title", "artist", "album", "year", "duration_ms", "path"}) {
                    if (!columns.containsKey(needed))
                        throw new IOException(path + ": header lacks column '" + needed + "'");
                }
                continue;
            }
            Song s = new Song();
            s.id = songs.size() + 1;
            s.title = cell(cells, columns, "title");
            s.artist = cell(cells, columns, "artist");
            s.album = cell(cells, columns, "album");
            String year = cell(cells, columns, "year");
            s.year = year == null ? null : Integer.valueOf(year);
            String duration = cell(cells, columns, "duration_ms");
            if (duration == null) throw new IOException(path + ":" + lineNo + ": no duration_ms");
            s.durationMs = Long.parseLong(duration);
            s.path = cell(cells, columns, "path");
            if (s.path == null) throw new IOException(path + ":" + lineNo + ": no path");
            s.displayName = s.path.substring(s.path.lastIndexOf('/') + 1);
            // about 320 kbit/s
            s.sizeBytes = s.durationMs * 40;
            s.genre = cell(cells, columns, "genre");
            String isMusic = cell(cells, columns, "is_music");
            s.isMusic = isMusic == null ? 1 : Integer.parseInt(isMusic);
            String hasArt = cell(cells, columns, "has_art");
            s.hasArt = hasArt != null && (hasArt.equals("1") || hasArt.equalsIgnoreCase("true") || hasArt.equalsIgnoreCase("yes"));
            String albumKey = s.artist + "\u0000" + s.album;
            Long albumId = albums.get(albumKey);
            if (albumId == null) {
                albumId = (long) albums.size() + 1;
                albums.put(albumKey, albumId);
            }
            s.albumId = albumId;
            albumArt.put(albumId, Boolean.TRUE.equals(albumArt.get(albumId)) || s.hasArt);
            if (s.genre != null && !genres.containsKey(s.genre)) genres.put(s.genre, (long) genres.size() + 1);
            songs.add(s);
        }
        if (columns == null) throw new IOException(path + ": no header line");
        return new LibraryFile(songs, genres, albumArt);
    }

    private static String cell(String[] cells, Map<String, Integer> columns, String name) {
        Integer i = columns.get(name);
        if (i == null || i >= cells.length) return null;
        String v = cells[i].trim();
        return v.isEmpty() ? null : v;
    }
}
