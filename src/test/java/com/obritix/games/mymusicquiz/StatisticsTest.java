/*
 * Tests the statistics screen and the Google Play Games connection under Robolectric. Records are
 * written straight into the database with finishedGame and answerRight before the screen opens.
 * createStatistics reaches the screen from the menu and sends the menu to the back, as on a phone.
 * Connection results are forced with GoogleApiClient.failNextConnect, and AppTestSupport.idleFor
 * moves time so that delayed state changes can be checked before and after they happen.
 */
package com.obritix.games.mymusicquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.MenuActivity;
import com.obritix.games.mymusicquiz.activities.StatisticsActivity;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.games.GameStandard;
import com.obritix.games.mymusicquiz.host.ShadowDexFile;
import com.obritix.games.mymusicquiz.sqlite.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexFile.class)
public class StatisticsTest {

    /**
     * The sign-in error text the app shows for a failed connect.
     */
    private static final String OTHER_ERROR = "There was a problem signing in. Please try again later.";

    @Before
    public void setUp() {
        AppTestSupport.freshPhone();
    }

    // Job 12: the statistics screen shows the level, counters, best scores and top lists stored by finished games.
    @Test
    public void statisticsShowsWhatFinishedGamesStored() {
        ActivityController<MenuActivity> menu = AppTestSupport.startMenu();
        DatabaseHelper db = BaseActivity.getDbInstance();
        // Two finished games, written as AbstractGame.updateGameCounters writes them.
        finishedGame(db, 100, 120, 3000, 7000);
        // Best scores are set apart from finishedGame, which writes only counters.
        db.updateIfGreater(DatabaseHelper.TABLES.STATS, DatabaseHelper.STATS.SCORE_STANDARD, 120);
        finishedGame(db, 50, 80, 725, 5000);
        db.updateIfGreater(DatabaseHelper.TABLES.STATS, DatabaseHelper.STATS.SCORE_ENDURANCE, 31);
        // Right answers on songs, counted as AbstractGame.onRightAnswer counts them.
        GameStandard game = new GameStandard();
        answerRight(game, "Lantern Light", 3);
        answerRight(game, "Velvet Rain", 2);
        answerRight(game, "Seawall Shuffle", 1);

        // The screen opens after all writes, so it reads the final records.
        StatisticsActivity stats = openStatistics(menu);

        assertEquals("Apprentice", text(stats, R.id.level_actual));
        assertEquals(R.drawable.icon_star_full, starRes(stats, R.id.star_2));
        assertEquals(R.drawable.icon_star_empty, starRes(stats, R.id.star_3));
        // After the screen opens the stored level is 2, up from the seeded 1.
        assertEquals("2", db.getTable(DatabaseHelper.TABLES.STATS).get(DatabaseHelper.STATS.LEVEL));
        String next = text(stats, R.id.level_next);
        // Right answers are 100 + 50 = 150 of 120 + 80 = 200, and experience is 7000 + 5000 =
        // 12000; the next level asks for 200 and 20000.
        assertTrue(next, next.contains("Correct answers: 150/200") && next.contains("Experience: 12000/20000"));
        assertEquals("2", text(stats, R.id.stat_games));
        // 150 of 200 is 75%.
        assertEquals("150/200 (75%)", text(stats, R.id.stat_answers_correct));
        assertEquals("12000", text(stats, R.id.stat_experience));
        // 3000 + 725 = 3725 s, which is 1 h 2 min 5 s.
        assertEquals("1h 2m 5s", text(stats, R.id.stat_timer));
        // Unset best scores show 0; standard and speed are in points, endurance and death in
        // answers.
        assertEquals("- standard: 120 points\n- speed: 0 points\n- endurance: 31 answers\n- death: 0 answers",
                text(stats, R.id.stat_score_highest));
        assertEquals("3 - Lantern Light\n2 - Velvet Rain\n1 - Seawall Shuffle\n", text(stats, R.id.stat_titles));
        // Artists, albums and years add up their songs' right answers, so two of the songs share
        // one to reach 4 (3 + 1).
        assertEquals("4 - The Velvet Lanterns\n2 - Marisol Okafor\n", text(stats, R.id.stat_artists));
        assertEquals("4 - Harbor Lights\n2 - Midnight in Lagos Street\n", text(stats, R.id.stat_albums));
        assertEquals("4 - 1964\n2 - 1972\n", text(stats, R.id.stat_years));
        // The favourite genre is shown alone, without a count.
        assertEquals("Rock", text(stats, R.id.stat_genre));
    }

    // Job 13: sign out and in again on Statistics, and its leaderboards and achievements screens.
    @Test
    public void statisticsSignsOutAndInAndOpensTheGamesScreens() {
        ActivityController<StatisticsActivity> created = createStatistics(AppTestSupport.startMenu());
        StatisticsActivity stats = created.get();
        Button sign = stats.findViewById(R.id.butGoogleClientSign);
        Button leaderboards = stats.findViewById(R.id.butLeaderboard);
        Button achievements = stats.findViewById(R.id.butAchievement);
        // The screen is created but not started, so the client has not connected and sign-in and
        // the games buttons are off.
        assertFalse(sign.isEnabled());
        assertFalse(leaderboards.isEnabled());
        // The client connects in onStart; its callback picks the connected state.
        created.start().postCreate(null).resume().visible();
        AppTestSupport.idleFor(1000);
        // One second lets the connect callback run.
        assertConnected(stats, true);

        leaderboards.performClick();
        // Each button starts the games screen for its own action, and only the started intent is
        // checked.
        assertEquals(Leaderboards.ACTION_SHOW_LEADERBOARDS, AppTestSupport.nextStarted(stats).getAction());
        achievements.performClick();
        assertEquals(Achievements.ACTION_SHOW_ACHIEVEMENTS, AppTestSupport.nextStarted(stats).getAction());

        // Sign out: signed out at once, the screen follows 1500 ms later.
        sign.performClick();
        assertFalse(sign.isEnabled());
        assertFalse(stats.isGoogleApiClientConnected());
        // Within the 1500 ms the button stays off and the label still reads Connected.
        AppTestSupport.idleFor(1000);
        assertEquals("Connected", text(stats, R.id.google_client_state));
        AppTestSupport.idleFor(1500);
        // After 2500 ms in all the screen shows the signed-out state.
        assertConnected(stats, false);

        sign.performClick();
        assertFalse(sign.isEnabled());
        // Sign in disables the button and shows the connecting label until the callback arrives.
        assertEquals("Connecting…", sign.getText().toString());
        AppTestSupport.idleFor(1000);
        assertConnected(stats, true);
        assertTrue(stats.isGoogleApiClientConnected());
    }

    // Job 13: once the menu connects, the higher of the local and the leaderboard best score wins on both sides.
    @Test
    public void menuSyncsBestScoresBothWays() {
        Context app = RuntimeEnvironment.getApplication();
        BaseActivity.setContext(app);
        DatabaseHelper db = BaseActivity.getDbInstance();
        // Local bests are standard 120, speed 50 and endurance 7, with death left at 0.
        db.updateIfGreater(DatabaseHelper.TABLES.STATS, DatabaseHelper.STATS.SCORE_STANDARD, 120);
        db.updateIfGreater(DatabaseHelper.TABLES.STATS, DatabaseHelper.STATS.SCORE_SPEED, 50);
        db.updateIfGreater(DatabaseHelper.TABLES.STATS, DatabaseHelper.STATS.SCORE_ENDURANCE, 7);
        // The player's scores already on the leaderboards, from another phone.
        GoogleApiClient other = new GoogleApiClient.Builder(app).build();
        other.connect();
        AppTestSupport.idleFor(1000);
        Games.Leaderboards.submitScore(other, app.getString(R.string.leaderboard_standard), 90);
        Games.Leaderboards.submitScore(other, app.getString(R.string.leaderboard_speed), 300);
        Games.Leaderboards.submitScore(other, app.getString(R.string.leaderboard_death), 4);
        other.disconnect();

        // Starting the menu connects it and syncs the best scores.
        AppTestSupport.startMenu();

        HashMap<String, String> saved = db.getTable(DatabaseHelper.TABLES.STATS);
        // Each side ends with the larger value: standard 120 beats 90 and goes up, speed 300 beats
        // 50 and comes down, endurance 7 goes up alone, and death 4 comes down over 0.
        assertEquals("120", saved.get(DatabaseHelper.STATS.SCORE_STANDARD));
        assertEquals(Long.valueOf(120), Leaderboards.getBestScore(app.getString(R.string.leaderboard_standard)));
        assertEquals("300", saved.get(DatabaseHelper.STATS.SCORE_SPEED));
        assertEquals(Long.valueOf(300), Leaderboards.getBestScore(app.getString(R.string.leaderboard_speed)));
        assertEquals("7", saved.get(DatabaseHelper.STATS.SCORE_ENDURANCE));
        assertEquals(Long.valueOf(7), Leaderboards.getBestScore(app.getString(R.string.leaderboard_endurance)));
        assertEquals("4", saved.get(DatabaseHelper.STATS.SCORE_DEATH));
        assertEquals(Long.valueOf(4), Leaderboards.getBestScore(app.getString(R.string.leaderboard_death)));
    }

    // Job 13: a failed first connect at the menu offers the sign-in resolution, once.
    @Test
    public void menuConnectFailureOffersSignInOnlyOnce() {
        // Forces the menu's first connect to fail with sign-in required.
        GoogleApiClient.failNextConnect(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
        ActivityController<MenuActivity> menu = AppTestSupport.startMenu();
        assertFalse(menu.get().isGoogleApiClientConnected());
        // FIRST_CONNECT is cleared after that first attempt, and the restart below checks that a
        // later failure stays quiet.
        assertFalse(menu.get().getSharedPreferences("PREF", Context.MODE_PRIVATE).getBoolean("FIRST_CONNECT", true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(OTHER_ERROR, shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        // The next failed connect (the menu comes back to the front) leaves the player alone.
        ShadowAlertDialog.reset();
        GoogleApiClient.failNextConnect(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
        // Sending the menu to the back and bringing it forward makes it connect again, and that
        // connect fails too.
        menu.pause().stop().restart().start().resume();
        AppTestSupport.idleFor(5000);
        assertFalse(menu.get().isGoogleApiClientConnected());
        // No dialog since the reset means the second failure showed nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // Job 13: on Statistics a failed connect shows the unconnected state quietly; a failed sign-in click shows the error.
    @Test
    public void statisticsConnectFailureShowsUnconnected() {
        ActivityController<MenuActivity> menu = AppTestSupport.startMenu();
        // The failure is set after the menu has connected, so it hits the statistics screen's own
        // connect.
        GoogleApiClient.failNextConnect(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
        ShadowAlertDialog.reset();
        StatisticsActivity stats = openStatistics(menu);
        AppTestSupport.idleFor(1000);
        assertConnected(stats, false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        GoogleApiClient.failNextConnect(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
        // A click on Sign in is the player's own attempt, so its failure does show the error
        // dialog.
        stats.findViewById(R.id.butGoogleClientSign).performClick();
        AppTestSupport.idleFor(1000);
        assertConnected(stats, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(OTHER_ERROR, shadowOf(dialog).getMessage().toString());
    }

    private static void finishedGame(DatabaseHelper db, int correct, int answers, int seconds, int experience) {
        // Raises the same stat counters a finished game raises; best scores are not set here.
        db.increase(DatabaseHelper.TABLES.STATS, DatabaseHelper.STATS.GAMES, 1);
        db.increase(DatabaseHelper.TABLES.STATS, DatabaseHelper.STATS.ANSWERS_CORRECT, correct);
        db.increase(DatabaseHelper.TABLES.STATS, DatabaseHelper.STATS.ANSWERS_TOT, answers);
        db.increase(DatabaseHelper.TABLES.STATS, DatabaseHelper.STATS.TIMER, seconds);
        db.increase(DatabaseHelper.TABLES.STATS, DatabaseHelper.STATS.EXPERIENCE, experience);
    }

    private static void answerRight(GameStandard game, final String title, int times) {
        MusicData song = AppTestSupport.songTitled(title);
        // onRightAnswer raises the counters that the title, artist, album, year and genre lists
        // are built from.
        for (int i = 0; i < times; i++) game.onRightAnswer(null, song);
    }

    /** Options, then Statistics, from the menu: the menu goes to the back and Statistics is created, not yet started. */
    private static ActivityController<StatisticsActivity> createStatistics(ActivityController<MenuActivity> menu) {
        // The waits let posted work run between the clicks, and the assertion below checks that
        // the last click started StatisticsActivity.
        menu.get().findViewById(2).performClick();
        AppTestSupport.idleFor(3000);
        menu.get().findViewById(23).performClick();
        Intent intent = AppTestSupport.nextStarted(menu.get());
        assertEquals(StatisticsActivity.class.getName(), intent.getComponent().getClassName());
        // The menu is paused and stopped so that it sits behind the new screen.
        menu.pause().stop();
        // Only create runs, so callers decide when onStart makes the client connect.
        return Robolectric.buildActivity(StatisticsActivity.class, intent).create();
    }

    private static StatisticsActivity openStatistics(ActivityController<MenuActivity> menu) {
        // Runs the full lifecycle up to visible, so the client's connect from onStart has begun.
        return createStatistics(menu).start().postCreate(null).resume().visible().get();
    }

    private static void assertConnected(StatisticsActivity stats, boolean connected) {
        // The sign button is enabled in both states, while the leaderboard and achievement buttons
        // follow the connection.
        assertEquals(connected ? "Connected" : "Not connected", text(stats, R.id.google_client_state));
        Button sign = stats.findViewById(R.id.butGoogleClientSign);
        assertEquals(connected ? "Sign out" : "Sign in", sign.getText().toString());
        assertTrue(sign.isEnabled());
        assertEquals(connected, stats.findViewById(R.id.butLeaderboard).isEnabled());
        assertEquals(connected, stats.findViewById(R.id.butAchievement).isEnabled());
    }

    private static String text(StatisticsActivity stats, int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }

    private static int starRes(StatisticsActivity stats, int id) {
        // The shadow records which resource the drawable came from, which tells a full star from
        // an empty one.
        return shadowOf(((ImageView) stats.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
