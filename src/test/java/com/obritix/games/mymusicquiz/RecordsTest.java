/*
 * Checks the records kept in the app's SQLite helper under Robolectric: seeded stats, per-name
 * counters, ordered top lists, best scores per game type, reset, and achievement progress. Tests
 * that need no screen reach the database through plainDb, which points BaseActivity at the
 * application. Game and achievement tests start the menu first. The finish helper drives a game as
 * a finished round would: it sets the score, gives the right answers, then calls
 * updateGameCounters. The stats, title counters and achievement checks then read what those calls
 * wrote.
 */
package com.obritix.games.mymusicquiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.games.achievement.Achievements;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.MenuActivity;
import com.obritix.games.mymusicquiz.entities.AchievementHandler;
import com.obritix.games.mymusicquiz.entities.AchievementHandler.AchievementResult;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.entities.games.AbstractGame;
import com.obritix.games.mymusicquiz.entities.games.GameDeath;
import com.obritix.games.mymusicquiz.entities.games.GameEndurance;
import com.obritix.games.mymusicquiz.entities.games.GameSpeed;
import com.obritix.games.mymusicquiz.entities.games.GameStandard;
import com.obritix.games.mymusicquiz.host.ShadowDexFile;
import com.obritix.games.mymusicquiz.sqlite.DatabaseHelper;
import com.obritix.games.mymusicquiz.sqlite.DatabaseHelper.STATS;
import com.obritix.games.mymusicquiz.sqlite.DatabaseHelper.TABLES;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexFile.class)
public class RecordsTest {

    /**
     * The Robolectric application, used both as BaseActivity's context and to turn achievement
     * string resources into ids.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test so each one starts with a new database, preferences and library,
        // and the counts below assume nothing left over from another test.
        AppTestSupport.freshPhone();
    }

    // Rule: a new database seeds the stats; counters add up per name, ignoring case; ordered tables give the top rows first.
    @Test
    public void countersAddUpAndOrderedTablesGiveTheTop() {
        DatabaseHelper db = plainDb();
        HashMap<String, String> stats = db.getTable(TABLES.STATS);
        // A new database seeds ten stat rows, with the level at 1 and every counter at 0.
        assertEquals(10, stats.size());
        assertEquals("1", stats.get(STATS.LEVEL));
        assertEquals("0", stats.get(STATS.GAMES));

        // increase adds to the stored value rather than replacing it, so 90 + 35 gives 125.
        db.increase(TABLES.STATS, STATS.TIMER, 90);
        db.increase(TABLES.STATS, STATS.TIMER, 35);
        assertEquals(125, db.getCounterByName(TABLES.STATS, STATS.TIMER));

        // Genres as the library load records them, then counted as right answers count them.
        for (String genre : new String[]{"Rock", "Soul", "Pop", "Jazz", "Folk", "Blues", "Metal"}) {
            assertTrue(db.addValue(TABLES.GENRES, genre) > 0);
        }
        // Names are unique regardless of case, so adding the same genre again in capitals returns
        // -1 and adds no row.
        assertEquals(-1, db.addValue(TABLES.GENRES, "ROCK"));
        int[] counts = {6, 1, 5, 2, 4, 3};
        String[] names = {"rock", "Soul", "Pop", "Jazz", "Folk", "Blues"};
        for (int i = 0; i < names.length; i++) {
            // Lowercase "rock" still raises the "Rock" row, so the totals are Rock 6, Pop 5, Folk
            // 4, Blues 3, Jazz 2, Soul 1 and Metal 0.
            for (int n = 0; n < counts[i]; n++) db.increase(TABLES.GENRES, names[i], 1);
        }
        assertEquals(6, db.getCounterByName(TABLES.GENRES, "Rock"));
        // Metal was never raised, so six of the seven rows are above zero.
        assertEquals(6, db.countPositiveValues(TABLES.GENRES));
        // With a limit of 5 the rows come back by counter, highest first: Rock, Pop, Folk, Blues,
        // Jazz; Soul and Metal fall outside.
        String[][] top = db.getTableOrdered(TABLES.GENRES, 5);
        assertEquals(5, top.length);
        assertArrayEquals(new String[]{"Rock", "6"}, top[0]);
        assertArrayEquals(new String[]{"Pop", "5"}, top[1]);
        assertArrayEquals(new String[]{"Jazz", "2"}, top[4]);
        // Without a limit every row is returned, the zero one included, and an empty table gives
        // an empty array.
        assertEquals(7, db.getTableOrdered(TABLES.GENRES).length);
        assertEquals(0, db.getTableOrdered(TABLES.ALBUMS, 5).length);
    }

    // Rule: a finished game adds to the counters and keeps the best score of its type: points or right answers.
    @Test
    public void finishedGamesKeepTheBestScorePerGameType() {
        AppTestSupport.startMenu();
        DatabaseHelper db = BaseActivity.getDbInstance();
        MusicData song = AppTestSupport.songTitled("Lantern Light");

        // The first game of each type beats the seeded 0, so all four report a new high score.
        AbstractGame standard = finish(new GameStandard(), 57, 3, song);
        assertTrue(standard.isNewHighScore());
        assertEquals(205, standard.getExperience());
        assertTrue(finish(new GameSpeed(), 100, 2, song).isNewHighScore());
        assertTrue(finish(new GameEndurance(), 500, 7, song).isNewHighScore());
        assertTrue(finish(new GameDeath(), 300, 4, song).isNewHighScore());
        // 9 points does not beat the stored 57, so the record stays and isNewHighScore is false.
        assertFalse(finish(new GameStandard(), 9, 1, song).isNewHighScore());
        assertEquals(57, db.getCounterByName(TABLES.STATS, STATS.SCORE_STANDARD));
        // Compared as numbers: 100 beats 57.
        assertTrue(finish(new GameStandard(), 100, 0, song).isNewHighScore());

        HashMap<String, String> stats = db.getTable(TABLES.STATS);
        // Standard and speed keep points (100), while endurance and death keep right answers (7
        // and 4) rather than their 500 and 300 points.
        assertEquals("100", stats.get(STATS.SCORE_STANDARD));
        assertEquals("100", stats.get(STATS.SCORE_SPEED));
        assertEquals("7", stats.get(STATS.SCORE_ENDURANCE));
        assertEquals("4", stats.get(STATS.SCORE_DEATH));
        // Six finished games, with right answers 3 + 2 + 7 + 4 + 1 + 0 = 17.
        assertEquals("6", stats.get(STATS.GAMES));
        assertEquals("17", stats.get(STATS.ANSWERS_CORRECT));
        // Only the endurance game has a game-wide clock: 90 s.
        assertEquals("90", stats.get(STATS.TIMER));
        // Experience is the sum of what the six games earned, 1305 in all.
        assertEquals(String.valueOf(205 + 210 + 250 + 230 + 200 + 210), stats.get(STATS.EXPERIENCE));
        // Every right answer used the same song, so its title counter also reaches 17.
        assertEquals(17, db.getCounterByName(TABLES.TITLES, "Lantern Light"));
    }

    // Rule: reset empties the records and seeds the stats again; the next right answers count their song anew.
    @Test
    public void resetSeedsTheStatsAndCountsStartAgain() {
        AppTestSupport.startMenu();
        DatabaseHelper db = BaseActivity.getDbInstance();
        MusicData song = AppTestSupport.songTitled("Lantern Light");
        finish(new GameStandard(), 57, 2, song);
        // reset runs after a game has written stats and a title row, so the checks below see the
        // seeded values, not the old ones.
        db.reset();
        HashMap<String, String> stats = db.getTable(TABLES.STATS);
        assertEquals(10, stats.size());
        assertEquals("1", stats.get(STATS.LEVEL));
        assertEquals("0", stats.get(STATS.GAMES));
        assertEquals(0, db.count(TABLES.TITLES));

        finish(new GameStandard(), 30, 1, song);
        // The title row is created again from one right answer, so it counts 1, not 3.
        assertEquals(1, db.getCounterByName(TABLES.TITLES, "Lantern Light"));
        assertEquals(1, db.getCounterByName(TABLES.STATS, STATS.GAMES));
    }

    // Rule: achievements unlock or step at their thresholds, and only completed ones are recorded as synchronized.
    @Test
    public void achievementsUnlockAndStepAtTheirThresholds() {
        MenuActivity menu = AppTestSupport.startMenu().get();
        // The menu's client is connected before the first sync, and on a fresh phone that sync
        // unlocks nothing, sets no steps and records no row.
        assertTrue(menu.isGoogleApiClientConnected());
        AchievementHandler.synchronizeAchievements(menu);
        assertFalse(Achievements.isUnlocked(id(R.string.achievement_a_first_try)));
        assertEquals(0, Achievements.getSteps(id(R.string.achievement_enjoying_the_game)));
        assertEquals(0, BaseActivity.getDbInstance().count(TABLES.ACHIEVEMENTS));

        // Ten endurance games, each with one right answer on another song.
        String[] titles = {"Lantern Light", "Seawall Shuffle", "Paper Moon Parade", "Velvet Rain", "Sweet Cassava",
                "Indigo Hours", "Dust and Diesel", "Mesa Waltz", "Chrome Hearts Club", "Laser Valentine"};
        // Each game has score 0 and one right answer, so only the game, time and per-song counters
        // grow, each song once.
        for (String title : titles) finish(new GameEndurance(), 0, 1, AppTestSupport.songTitled(title));
        AchievementHandler.synchronizeAchievements(menu);

        assertTrue(Achievements.isUnlocked(id(R.string.achievement_a_first_try)));
        // Ten games give ten steps to the game-count achievements.
        assertEquals(10, Achievements.getSteps(id(R.string.achievement_enjoying_the_game)));
        assertEquals(10, Achievements.getSteps(id(R.string.achievement_loyal_customer)));
        assertEquals(15, Achievements.getSteps(id(R.string.achievement_play_a_lot)));
        assertEquals(15, Achievements.getSteps(id(R.string.achievement_play_a_bit_more)));
        assertEquals(10, Achievements.getSteps(id(R.string.achievement_my_top_10)));
        assertEquals(4, Achievements.getSteps(id(R.string.achievement_greatest_band_of_the_neighborhood)));
        assertEquals(6, Achievements.getSteps(id(R.string.achievement_gold_disc)));
        assertEquals(6, Achievements.getSteps(id(R.string.achievement_platinum_disc)));
        assertEquals(4, Achievements.getSteps(id(R.string.achievement_eclectic)));
        // Only the five that reached their goal get a row in the achievements table; stepped but
        // unfinished ones have none.
        assertEquals(new HashSet<>(Arrays.asList(id(R.string.achievement_a_first_try),
                        id(R.string.achievement_enjoying_the_game), id(R.string.achievement_play_a_lot),
                        id(R.string.achievement_my_top_10), id(R.string.achievement_gold_disc))),
                BaseActivity.getDbInstance().getTable(TABLES.ACHIEVEMENTS).keySet());
        // Synchronized ones are not checked again.
        List<AchievementResult> left = AchievementHandler.checkAchievements();
        // checkAchievements skips the five recorded ones, and none of the rest is complete yet.
        assertEquals(AchievementHandler.getAchievementList().size() - 5, left.size());
        for (AchievementResult r : left) assertFalse(r.getAchievement().getId(), r.isAchieved());
    }

    // Rule: the decade achievements count each song for its own decade only.
    @Test
    public void decadeAchievementsCountEachYearOnce() {
        // Only the database is needed here, so no activity is started.
        plainDb();
        // Songs as the library load records them, counted as right answers count them.
        answered(90000L, 1979, 1);
        // Durations are in milliseconds, 90 s, 240 s and 1200 s here, and each year is in the year
        // map before updateCounters runs.
        answered(240000L, 1980, 2);
        answered(1200000L, 1990, 4);
        HashMap<String, Integer> progress = new HashMap<>();
        // Keys each achievement's progress by id so the decades can be looked up by name; a
        // repeated id would overwrite the earlier entry.
        for (AchievementResult r : AchievementHandler.checkAchievements()) {
            progress.put(r.getAchievement().getId(), r.getProgress());
        }
        // 1979 is of the 70s, 1980 of the 80s, 1990 of the 90s: each song counts for one decade.
        assertEquals(Integer.valueOf(1), progress.get(id(R.string.achievement_70s_lover)));
        assertEquals(Integer.valueOf(2), progress.get(id(R.string.achievement_80s_lover)));
        assertEquals(Integer.valueOf(4), progress.get(id(R.string.achievement_90s_lover)));
        assertEquals(Integer.valueOf(0), progress.get(id(R.string.achievement_2000s_lover)));
    }

    /**
     * Gives the shared database without starting an activity, by setting BaseActivity's context to
     * the application before asking for the instance.
     */
    private DatabaseHelper plainDb() {
        BaseActivity.setContext(app);
        return BaseActivity.getDbInstance();
    }

    /**
     * Achievement ids are string resources, so they are resolved through the application.
     */
    private String id(int res) {
        return app.getString(res);
    }

    /** A game ended with this score and these right answers, then counted as MainActivity counts it. */
    private static AbstractGame finish(AbstractGame game, int score, int right, MusicData song) {
        // The score is set first and the counters are written last, so updateGameCounters sees the
        // final score and right-answer count of the round.
        game.updateScore(score);
        for (int i = 0; i < right; i++) game.onRightAnswer(null, song);
        game.updateGameCounters();
        return game;
    }


    private static void answered(long duration, int year, int times) {
        // Each call builds a new song with index 0 and only duration and year set.
        MusicData song = new MusicData(0);
        song.duration = duration;
        song.year = year;
        // Registers the duration and year in MusicMaps, as the library load does, before the
        // song's counters are raised.
        MusicMaps.insertValue(MusicMaps.KEYS.DURATION, song.duration);
        MusicMaps.insertValue(MusicMaps.KEYS.YEAR, song.year);
        for (int i = 0; i < times; i++) song.updateCounters();
    }
}
