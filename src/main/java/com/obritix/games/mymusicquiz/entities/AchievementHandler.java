/*
 * Checks a fixed set of play-statistic achievements against counts stored in the local database
 * and reports the results to the game-services client held by GoogleApiClientActivity. Each
 * Achievement subclass reads one figure and wraps it with its goal in an AchievementResult. The
 * figure comes either from a cached static getter or from a direct count query on the years or
 * durations table. checkAchievements skips ids already recorded in the ACHIEVEMENTS table and
 * resets the cached figures first, so one pass queries each figure at most once.
 * synchronizeAchievements sends each result as an unlock or a step count, and records the id once
 * the service call succeeds and the goal is met.
 */
package com.obritix.games.mymusicquiz.entities;

import android.util.Log;

import com.obritix.games.mymusicquiz.Parameters;
import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.GoogleApiClientActivity;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.sqlite.DatabaseHelper;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AchievementHandler {

    /**
     * Cached figures shared by every achievement of a category. The value -1 means not loaded yet,
     * so each getter below queries the database on first use. clearDbCache sets them back to -1
     * before each check pass.
     */
    private static int games = -1;
    private static int time = -1;
    private static int titles = -1;
    private static int artists = -1;
    private static int albums = -1;
    private static int genres = -1;

    /**
     * Base for every achievement, holding three string resource ids. The text of the first is the
     * key used in the ACHIEVEMENTS table and in the service calls, the second gives the display
     * title and the third the description. Subclasses only supply those ids and a checkAchievement
     * that compares one figure to a fixed goal.
     */
    public static abstract class Achievement {
        int id;
        int titleRes;
        int descriptionRes;

        Achievement(int id, int titleRes, int descriptionRes) {
            this.id = id;
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
        }

        /**
         * Resolves the id resource to its text on each call. This text, not the int, is what
         * checkAchievements looks up and what is stored once the achievement is synchronized.
         */
        public String getId() {
            return TextUtils.getResString(id);
        }

        public String getTitle() {
            return TextUtils.getResString(titleRes);
        }

        public String getDescription() {
            return TextUtils.getResString(descriptionRes);
        }

        /**
         * Implementations return the current figure as progress and the goal as total, with
         * achieved set when progress is at least total. They do not consult the synchronization
         * table.
         */
        public abstract AchievementResult checkAchievement();
    }

    public static class AchievementTitles10 extends Achievement {
        AchievementTitles10() {
            super(R.string.achievement_my_top_10, R.string.achievement_titles_10_title, R.string.achievement_titles_10_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            // The three Titles goals share the cached count, so in one pass the table is read
            // once. For example, 60 titles achieves the 10 and 50 goals and leaves the 100 goal at
            // 60/100.
            int titles = getTitles();
            return new AchievementResult(this, titles >= 10, titles, 10);
        }
    }

    public static class AchievementTitles50 extends Achievement {
        AchievementTitles50() {
            super(R.string.achievement_my_top_50, R.string.achievement_titles_50_title, R.string.achievement_titles_50_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int titles = getTitles();
            return new AchievementResult(this, titles >= 50, titles, 50);
        }
    }

    public static class AchievementTitles100 extends Achievement {
        AchievementTitles100() {
            super(R.string.achievement_my_top_100, R.string.achievement_titles_100_title, R.string.achievement_titles_100_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int titles = getTitles();
            return new AchievementResult(this, titles >= 100, titles, 100);
        }
    }

    public static class AchievementArtists5 extends Achievement {
        AchievementArtists5() {
            super(R.string.achievement_greatest_band_of_the_neighborhood, R.string.achievement_artists_5_title, R.string.achievement_artists_5_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int artists = getArtists();
            return new AchievementResult(this, artists >= 5, artists, 5);
        }
    }

    public static class AchievementArtists10 extends Achievement {
        AchievementArtists10() {
            super(R.string.achievement_greatest_band_of_the_country, R.string.achievement_artists_10_title, R.string.achievement_artists_10_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int artists = getArtists();
            return new AchievementResult(this, artists >= 10, artists, 10);
        }
    }

    public static class AchievementArtists50 extends Achievement {
        AchievementArtists50() {
            super(R.string.achievement_greatest_band_in_the_world, R.string.achievement_artists_50_title, R.string.achievement_artists_50_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int artists = getArtists();
            return new AchievementResult(this, artists >= 50, artists, 50);
        }
    }

    public static class AchievementAlbums5 extends Achievement {
        AchievementAlbums5() {
            super(R.string.achievement_gold_disc, R.string.achievement_albums_5_title, R.string.achievement_albums_5_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int albums = getAlbums();
            return new AchievementResult(this, albums >= 5, albums, 5);
        }
    }

    public static class AchievementAlbums10 extends Achievement {
        AchievementAlbums10() {
            super(R.string.achievement_platinum_disc, R.string.achievement_albums_10_title, R.string.achievement_albums_10_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int albums = getAlbums();
            return new AchievementResult(this, albums >= 10, albums, 10);
        }
    }

    public static class AchievementAlbums50 extends Achievement {
        AchievementAlbums50() {
            super(R.string.achievement_diamond_disc, R.string.achievement_albums_50_title, R.string.achievement_albums_50_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int albums = getAlbums();
            return new AchievementResult(this, albums >= 50, albums, 50);
        }
    }

    public static class AchievementTime10 extends Achievement {
        AchievementTime10() {
            super(R.string.achievement_play_a_lot, R.string.achievement_time_10_title, R.string.achievement_time_10_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            // The figure here is the timer counter after division by 60, as computed in getTime.
            int time = getTime();
            return new AchievementResult(this, time >= 10, time, 10);
        }
    }

    public static class AchievementTime30 extends Achievement {
        AchievementTime30() {
            super(R.string.achievement_play_a_bit_more, R.string.achievement_time_30_title, R.string.achievement_time_30_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int time = getTime();
            return new AchievementResult(this, time >= 30, time, 30);
        }
    }

    public static class AchievementTime60 extends Achievement {
        AchievementTime60() {
            super(R.string.achievement_play_much_more, R.string.achievement_time_60_title, R.string.achievement_time_60_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int time = getTime();
            return new AchievementResult(this, time >= 60, time, 60);
        }
    }

    public static class AchievementGames1 extends Achievement {
        AchievementGames1() {
            super(R.string.achievement_a_first_try, R.string.achievement_games_1_title, R.string.achievement_games_1_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int games = getGames();
            // This goal of 1 is the only total equal to 1 in the list, so synchronizeAchievements
            // unlocks it directly instead of sending steps.
            return new AchievementResult(this, games >= 1, games, 1);
        }
    }

    public static class AchievementGames10 extends Achievement {
        AchievementGames10() {
            super(R.string.achievement_enjoying_the_game, R.string.achievement_games_10_title, R.string.achievement_games_10_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int games = getGames();
            return new AchievementResult(this, games >= 10, games, 10);
        }
    }

    public static class AchievementGames100 extends Achievement {
        AchievementGames100() {
            super(R.string.achievement_loyal_customer, R.string.achievement_games_100_title, R.string.achievement_games_100_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int games = getGames();
            return new AchievementResult(this, games >= 100, games, 100);
        }
    }

    /**
     * The decade achievements chain their ranges. Each lower bound is that decade's value and each
     * upper bound is the year before the next decade's value, so each year counts for one decade.
     * The open ends use countByMaxValue (70s) and countByMinValue (2010s).
     */
    public static class AchievementYears70 extends Achievement {
        AchievementYears70() {
            super(R.string.achievement_70s_lover, R.string.achievement_years_70_title, R.string.achievement_years_70_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            // The goal of 100 is not 1, so the count found here is reported to the service as a
            // step count even before it is reached.
            int song = 100;
            DatabaseHelper db = BaseActivity.getDbInstance();
            int count = db.countByMaxValue(DatabaseHelper.TABLES.YEARS, MusicData.YEARS._80s.value - 1);
            return new AchievementResult(this, count >= song, count, song);
        }
    }

    public static class AchievementYears80 extends Achievement {
        AchievementYears80() {
            super(R.string.achievement_80s_lover, R.string.achievement_years_80_title, R.string.achievement_years_80_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int song = 100;
            DatabaseHelper db = BaseActivity.getDbInstance();
            int count = db.countBetweenValues(DatabaseHelper.TABLES.YEARS, MusicData.YEARS._80s.value, MusicData.YEARS._90s.value - 1);
            return new AchievementResult(this, count >= song, count, song);
        }
    }

    public static class AchievementYears90 extends Achievement {
        AchievementYears90() {
            super(R.string.achievement_90s_lover, R.string.achievement_years_90_title, R.string.achievement_years_90_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int song = 100;
            DatabaseHelper db = BaseActivity.getDbInstance();
            int count = db.countBetweenValues(DatabaseHelper.TABLES.YEARS, MusicData.YEARS._90s.value, MusicData.YEARS._2000s.value - 1);
            return new AchievementResult(this, count >= song, count, song);
        }
    }

    public static class AchievementYears2000 extends Achievement {
        AchievementYears2000() {
            super(R.string.achievement_2000s_lover, R.string.achievement_years_2000_title, R.string.achievement_years_2000_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int song = 100;
            DatabaseHelper db = BaseActivity.getDbInstance();
            int count = db.countBetweenValues(DatabaseHelper.TABLES.YEARS, MusicData.YEARS._2000s.value, MusicData.YEARS._2010s.value - 1);
            return new AchievementResult(this, count >= song, count, song);
        }
    }

    public static class AchievementYears2010 extends Achievement {
        AchievementYears2010() {
            super(R.string.achievement_2010s_lover, R.string.achievement_years_2010_title, R.string.achievement_years_2010_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int song = 100;
            DatabaseHelper db = BaseActivity.getDbInstance();
            int count = db.countByMinValue(DatabaseHelper.TABLES.YEARS, MusicData.YEARS._2010s.value);
            return new AchievementResult(this, count >= song, count, song);
        }
    }

    public static class AchievementLengthShort extends Achievement {
        AchievementLengthShort() {
            super(R.string.achievement_less_than_three_minutes, R.string.achievement_length_short_title, R.string.achievement_length_short_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int song = 100;
            DatabaseHelper db = BaseActivity.getDbInstance();
            // _SHORT is passed here as an upper bound and _LONG as a lower bound in
            // AchievementLengthLong, so the two goals use separate bounds rather than one shared
            // split.
            int count = db.countByMaxValue(DatabaseHelper.TABLES.DURATIONS, MusicData.DURATIONS._SHORT.value);
            return new AchievementResult(this, count >= song, count, song);
        }
    }

    public static class AchievementLengthLong extends Achievement {
        AchievementLengthLong() {
            super(R.string.achievement_endless_song, R.string.achievement_length_long_title, R.string.achievement_length_long_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int song = 100;
            DatabaseHelper db = BaseActivity.getDbInstance();
            int count = db.countByMinValue(DatabaseHelper.TABLES.DURATIONS, MusicData.DURATIONS._LONG.value);
            return new AchievementResult(this, count >= song, count, song);
        }
    }

    public static class AchievementGenres10 extends Achievement {
        AchievementGenres10() {
            super(R.string.achievement_eclectic, R.string.achievement_genres_10_title, R.string.achievement_genres_10_description);
        }

        @Override
        public AchievementResult checkAchievement() {
            int genres = getGenres();
            return new AchievementResult(this, genres >= 10, genres, 10);
        }
    }

    /**
     * Outcome of one check: progress is the figure read and total is the goal. Achieved is
     * computed by the caller rather than derived here, so progress may exceed total, for example
     * 120 titles against a goal of 100.
     */
    public static class AchievementResult {
        Achievement achievement;
        boolean achieved;
        int progress;
        int total;

        AchievementResult(Achievement achievement, boolean achieved, int progress, int total) {
            this.achievement = achievement;
            this.achieved = achieved;
            this.progress = progress;
            this.total = total;
        }

        /**
         * Builds a result with progress -1 and total 0. synchronizeAchievements would send nothing
         * for such a result, since total is not 1 and progress is not above 0.
         */
        AchievementResult(Achievement achievement, boolean achieved) {
            this(achievement, achieved, -1, 0);
        }

        public Achievement getAchievement() {
            return achievement;
        }

        public boolean isAchieved() {
            return achieved;
        }

        public int getProgress() {
            return progress;
        }

        public int getTotal() {
            return total;
        }
    }

    /**
     * Built lazily by getAchievementList. Its order is the order in which results are checked and
     * synchronized.
     */
    private static List<Achievement> achievementList;

    /**
     * Replaces any existing list with fresh instances, 23 in all, grouped by category.
     */
    public static void initialize() {
        achievementList = new ArrayList<>();

        achievementList.add(new AchievementGames1());
        achievementList.add(new AchievementGames10());
        achievementList.add(new AchievementGames100());

        achievementList.add(new AchievementTime10());
        achievementList.add(new AchievementTime30());
        achievementList.add(new AchievementTime60());

        achievementList.add(new AchievementTitles10());
        achievementList.add(new AchievementTitles50());
        achievementList.add(new AchievementTitles100());

        achievementList.add(new AchievementArtists5());
        achievementList.add(new AchievementArtists10());
        achievementList.add(new AchievementArtists50());

        achievementList.add(new AchievementAlbums5());
        achievementList.add(new AchievementAlbums10());
        achievementList.add(new AchievementAlbums50());

        achievementList.add(new AchievementGenres10());

        achievementList.add(new AchievementLengthShort());
        achievementList.add(new AchievementLengthLong());

        achievementList.add(new AchievementYears70());
        achievementList.add(new AchievementYears80());
        achievementList.add(new AchievementYears90());
        achievementList.add(new AchievementYears2000());
        achievementList.add(new AchievementYears2010());
    }

    public static List<Achievement> getAchievementList() {
        // An empty list triggers a rebuild as well as null, so callers get the full list.
        if (achievementList == null || achievementList.isEmpty())
            initialize();
        return achievementList;
    }

    public static List<AchievementResult> checkAchievements() {
        // Synchronization state is read before the cache reset. Only ids with no entry at all in
        // that table are checked, whatever value the entry holds.
        HashMap<String, String> synched = getAchievementsSynchronization();
        // Resets the cache so this pass reads fresh counts from the database. Without it, a figure
        // loaded in an earlier pass would be reused and progress would not advance.
        clearDbCache();
        List<AchievementResult> results = new ArrayList<>();
        for (Achievement ach: getAchievementList()) {
            String isSynched = synched.get(ach.getId());
            // A missing entry means the achievement has not been recorded as synchronized, so it
            // is evaluated. Recorded ones produce no result at all.
            if (isSynched == null) {
                results.add(ach.checkAchievement());
            }
        }
        return results;
    }

    /**
     * Records the id with the value 1 and returns true only when addValue reports a positive
     * result. Once the id is present, checkAchievements skips that achievement until
     * resetAchievementsSynchronization runs.
     */
    protected static boolean setAchievementSynchronized(String achId) {
        return BaseActivity.getDbInstance().addValue(DatabaseHelper.TABLES.ACHIEVEMENTS, achId, 1) > 0;
    }

    /**
     * Unlike checkAchievements, which only tests whether an entry exists, this requires a stored
     * counter above 0.
     */
    protected static boolean isAchievementSynchronized(String achId) {
        DatabaseHelper db = BaseActivity.getDbInstance();
        return db.getCounterByName(DatabaseHelper.TABLES.ACHIEVEMENTS, achId) > 0;
    }

    protected static HashMap<String, String> getAchievementsSynchronization() {
        return BaseActivity.getDbInstance().getTable(DatabaseHelper.TABLES.ACHIEVEMENTS);
    }

    /**
     * Clearing the table makes the next checkAchievements evaluate and resend every achievement.
     */
    public static void resetAchievementsSynchronization() {
        BaseActivity.getDbInstance().delete(DatabaseHelper.TABLES.ACHIEVEMENTS);
    }

    /**
     * Runs one check pass and reports each unsynchronized result. The activity's unlock and step
     * calls return whether they succeeded, and that return decides whether the id is recorded.
     */
    public static void synchronizeAchievements(GoogleApiClientActivity googleApiActivity) {
        String TAG = AchievementHandler.class.getCanonicalName();
        List<AchievementResult> results = AchievementHandler.checkAchievements();
        if (Parameters.isDebug())
            Log.d(TAG, "Checking " + results.size() + " achievements");
        for (AchievementResult r : results) {
            Achievement ach = r.getAchievement();
            boolean sync = false;
            // A goal of 1 is handled as a one-shot unlock. Nothing is sent until it is achieved,
            // and the id is recorded when unlockAchievement returns true.
            if (r.getTotal() == 1) {
                if (r.isAchieved()) {
                    if (Parameters.isDebug())
                        Log.d(TAG, "Unlocking achievement: " + ach.getTitle());
                    sync = googleApiActivity.unlockAchievement(ach.getId());
                }
            } else {
                // Counted goals send the raw progress as the step count whenever it is above 0,
                // including partial progress. The id is recorded only when the call succeeds and
                // the goal is met, so partial progress is sent again on each later pass; for
                // example, 7 games toward 10 sends 7 and leaves the id unrecorded.
                if (r.getProgress() > 0) {
                    if (Parameters.isDebug())
                        Log.d(TAG, "Setting step (" + r.getProgress() + "/" + r.getTotal() + ") for achievement: " + ach.getTitle());
                    boolean result = googleApiActivity.setStepAchievement(ach.getId(), r.getProgress());
                    if (result && r.isAchieved())
                        sync = true;
                    else
                        sync = false;
                }
            }
            // A failed service call leaves sync false, so the achievement is checked and sent
            // again on the next pass.
            if (sync) {
                boolean res = AchievementHandler.setAchievementSynchronized(ach.getId());
                if (Parameters.isDebug())
                    Log.d(TAG, "Achievement synchronized: " + res);
            }
        }
    }

    /**
     * The games figure is the raw games counter from the STATS table.
     */
    private static int getGames() {
        if (games < 0)
            games = BaseActivity.getDbInstance().getCounterByName(DatabaseHelper.TABLES.STATS, "games");
        return games;
    }

    /**
     * Reads the timer counter, divides it by 60 and truncates toward zero, so 125 gives 2 and 59
     * gives 0.
     */
    private static int getTime() {
        if (time < 0)
            time = (int) (BaseActivity.getDbInstance().getCounterByName(DatabaseHelper.TABLES.STATS, "timer") / 60f);
        return time;
    }

    /**
     * The titles, artists, albums and genres figures come from countPositiveValues on their own
     * tables. Each is cached like the others until clearDbCache runs.
     */
    private static int getTitles() {
        if (titles < 0)
            titles = BaseActivity.getDbInstance().countPositiveValues(DatabaseHelper.TABLES.TITLES);
        return titles;
    }

    private static int getArtists() {
        if (artists < 0)
            artists = BaseActivity.getDbInstance().countPositiveValues(DatabaseHelper.TABLES.ARTISTS);
        return artists;
    }

    private static int getAlbums() {
        if (albums < 0)
            albums = BaseActivity.getDbInstance().countPositiveValues(DatabaseHelper.TABLES.ALBUMS);
        return albums;
    }

    private static int getGenres() {
        if (genres < 0)
            genres = BaseActivity.getDbInstance().countPositiveValues(DatabaseHelper.TABLES.GENRES);
        return genres;
    }

    /**
     * Called at the start of every checkAchievements pass. It restores the not-loaded marker so
     * that each getter queries again.
     */
    private static void clearDbCache() {
        games = -1;
        time = -1;
        titles = -1;
        artists = -1;
        albums = -1;
        genres = -1;
    }
}
