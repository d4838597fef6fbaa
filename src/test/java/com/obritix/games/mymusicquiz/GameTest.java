/*
 * Drives MainActivity through whole Standard games under Robolectric, clicking answer views and
 * dialog buttons as a player would while the real timers run in 16 ms frames. Each test reaches a
 * game through openStandardGame, which walks the menu to the intent it started and builds the
 * activity from it, and then through pressStart. The helpers read the activity's private fields
 * (actualQuestion, choiceView, alertDialog, popupDialog, hasAnswered) by reflection to find the
 * right answer and to poll for dialogs. The statics the app keeps (the open database, the pause
 * dialog, the player flag) are reset before each test, and the database is closed after it, so one
 * test's leftovers never reach the next.
 */
package com.obritix.games.mymusicquiz;

import static com.obritix.games.mymusicquiz.AppTestSupport.freshPhone;
import static com.obritix.games.mymusicquiz.AppTestSupport.nextStarted;
import static com.obritix.games.mymusicquiz.AppTestSupport.startMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.obritix.dynamicview.AbstractElement;
import com.obritix.dynamicview.AbstractView;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.MainActivity;
import com.obritix.games.mymusicquiz.activities.MenuActivity;
import com.obritix.games.mymusicquiz.entities.questions.AbstractQuestion;
import com.obritix.games.mymusicquiz.host.ShadowDexFile;
import com.obritix.games.mymusicquiz.sqlite.DatabaseHelper;
import com.obritix.games.mymusicquiz.utils.DialogUtils.PopupAlertDialogWindow;
import com.obritix.games.mymusicquiz.utils.DialogUtils.PopupDialogWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The game screen (MainActivity) driven as a player does: started from the menu's Standard
 * button, answered through the answer views ViewsBuilder built, with the real timers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexFile.class)
public class GameTest {

    /**
     * Controller of the game screen now on show; rotate replaces it with the controller built from
     * the saved state, and main follows it.
     */
    private ActivityController<MainActivity> game;
    private MainActivity main;


    @Before
    public void setUp() {
        closeDatabase();
        freshPhone();
        // Process-wide state of the app that freshPhone leaves: the pause dialog and player flag;
        // closeDatabase drops the database a test before left open.
        ReflectionHelpers.setStaticField(BaseActivity.class, "mDialog", null);
        ReflectionHelpers.setStaticField(BaseActivity.class, "isPlayerPaused", false);
    }

    @After
    public void tearDown() {
        closeDatabase();
    }

    /**
     * Closes the SQLite handle that DatabaseHelper keeps in its static db field, when one is open,
     * and clears the field; it runs both before and after every test.
     */
    private static void closeDatabase() {
        SQLiteDatabase open = ReflectionHelpers.getStaticField(DatabaseHelper.class, "db");
        if (open != null && open.isOpen()) {
            open.close();
        }
        // The field is cleared even when the handle was already closed, so a closed handle is
        // never left behind for the next test.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "db", null);
    }

    // Job 5: a Standard game to its end (right, wrong, timeout, bonus), results on a 360 dp
    // screen and statistics.
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void standardGameToItsEndStoresHighscoreAndStatistics() {
        startStandardGame();
        // Numbering starts at 1 of 15: the Standard game has fifteen counted questions before its
        // bonus question.
        assertEquals("Question: 1 / 15", text(R.id.summary));

        assertEquals("Right!", answer(true));
        nextQuestion();
        // A right answer is worth at least 100 points here; the test does not fix the exact
        // amount.
        int afterRight = score();
        assertTrue(afterRight >= 100);
        assertEquals("Question: 2 / 15", text(R.id.summary));

        // Both views are looked up before the click so that their backgrounds can be checked once
        // the answer is marked.
        View wrong = choice(false);
        View right = choice(true);
        assertEquals("Wrong!", answer(wrong));
        // the pick is marked wrong and the right answer is shown
        assertEquals(R.drawable.borders_answer_wrong, shadowOf(wrong.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.borders_answer_correct, shadowOf(right.getBackground()).getCreatedFromResId());
        nextQuestion();
        // A wrong answer takes exactly 100 points off, so 140 after the first question would read
        // 40.
        assertEquals(afterRight - 100, score());

        // the third question runs out of time (a tick of 0.1 s every 110 ms)
        AbstractQuestion q3 = field("actualQuestion");
        // A tick of 0.1 s every 110 ms makes each second of question time last 1100 ms, so a 10 s
        // question gets 11000 ms plus 1000 ms of margin before the wait fails.
        idleUntil(q3.getTime() * 1100L + 1000, () -> isShowing("alertDialog"));
        assertEquals("Time's up!", this.<PopupAlertDialogWindow>field("alertDialog").getTitleView().getText().toString());
        assertEquals("0s", text(R.id.timer));
        nextQuestion();
        // A timeout leaves the score where it was.
        assertEquals(afterRight - 100, score());

        // Questions 4 to 15 are answered right; the last one gets no nextQuestion, because the
        // Next that follows leads to the bonus, not to a question 16.
        for (int i = 4; i <= 15; i++) {
            assertEquals("Question: " + i + " / 15", text(R.id.summary));
            assertEquals("Right!", answer(true));
            if (i < 15) {
                nextQuestion();
            }
        }
        // The last regular question's answer views, kept so that waitForQuestion can tell the
        // bonus question's new views from them.
        AbstractView last = field("choiceView");
        clickNext();
        run(2000);
        int beforeBonus = score();
        // Two seconds after Next, the bonus phase has not begun yet.
        assertFalse(this.<Boolean>field("isBonusPhase"));

        waitForQuestion(last);
        assertTrue(this.<Boolean>field("isBonusPhase"));
        choice(true).performClick();
        run(2000);
        // The right bonus answer adds exactly 100.
        assertEquals(beforeBonus + 100, score());

        PopupDialogWindow results = waitForResults();
        // Worked example: with beforeBonus at 12000, the results must read 12100, and the
        // experience must be 12100 / 10 + 200 = 1410.
        int finalScore = beforeBonus + 100;
        // Six seconds of frames pass before the results' texts are read as final.
        run(6000);
        assertEquals(String.valueOf(finalScore), resultText(results, R.id.points_text));
        String summary = resultText(results, R.id.result_text);
        // 13 of 15, because one answer was wrong and one timed out; the bonus is not among the 15.
        assertTrue(summary, summary.contains("Correct answers: 13/15"));
        assertTrue(summary, summary.contains("Experience gained: " + (finalScore / 10 + 200)));
        assertEquals(View.VISIBLE, results.findViewById(R.id.highscore_text).getVisibility());
        assertEquals("New highscore!", resultText(results, R.id.highscore_text));
        // a five-digit score stays on one line, and Back stays on the 360 dp screen
        assertTrue(finalScore >= 10000);
        // A single line means the five-digit score did not wrap in the 360 dp layout.
        assertEquals(1, ((TextView) results.findViewById(R.id.points_text)).getLineCount());
        View back = results.findViewById(R.id.butBack);
        int[] at = new int[2];
        back.getLocationOnScreen(at);
        // The Back button's bottom edge, in screen pixels, must fall within the display height of
        // the 360x640 dp configuration.
        assertTrue(back.getHeight() > 0 && at[1] + back.getHeight() <= main.getResources().getDisplayMetrics().heightPixels);

        // The game's figures are already stored by the time the results show.
        Map<String, String> stats = BaseActivity.getDbInstance().getTable(DatabaseHelper.TABLES.STATS);
        assertEquals("1", stats.get("games"));
        assertEquals("13", stats.get("answers_correct"));
        assertEquals("15", stats.get("answers_tot"));
        assertEquals(String.valueOf(finalScore), stats.get("score_standard"));
        assertEquals(String.valueOf(finalScore / 10 + 200), stats.get("experience"));
        // each question adds the time it took: the timed-out one its whole time
        assertTrue(Integer.parseInt(stats.get("timer")) >= q3.getTime());

        // back from the results: the menu gets "game ended"; no interstitial on a first game
        back.performClick();
        assertTrue(main.isFinishing());
        assertEquals(MenuActivity.RESULT_GAME_END, shadowOf(main).getResultCode());
        // After a first game the counter reads 0 and the screen finished straight away; the
        // interstitial test starts from 1 instead.
        assertEquals(0, prefs().getInt("AD_COUNTER", -1));
    }

    // Job 9: pause stops the countdown and the sample, resume restarts both (a second pause too:
    // the sample still plays as long as the question), mute, quit by back. The player's clock
    // (System.currentTimeMillis) runs with the test's.
    @Test
    @Config(instrumentedPackages = "com.obritix.games.mymusicquiz.activities")
    public void pauseHoldsTheCountdownResumeRestartsItAndBackQuits() {
        startStandardGame();
        // Right answers are given until a question with a sample to listen to comes up, so there
        // is playback to pause.
        while (!this.<AbstractQuestion>field("actualQuestion").isListen()) {
            answer(true);
            nextQuestion();
        }
        // begun marks the start of the sample's playing time and is used below to total how long
        // it played outside the pauses.
        long begun = SystemClock.uptimeMillis();
        AbstractQuestion q = field("actualQuestion");
        run(1500);
        // After 1.5 s the countdown has already fallen below the question's full time.
        assertTrue(main.getActualTimer() < q.getTime());

        main.findViewById(R.id.menu_btn).performClick();
        run(600);
        // The mute and pause views are clicked after the menu button and 600 ms of frames.
        ImageView mute = main.findViewById(R.id.mute);
        mute.performClick();
        assertEquals(R.drawable.icon_audio_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        main.findViewById(R.id.pause).performClick();
        Dialog pause = ShadowDialog.getLatestDialog();
        assertTrue(pause.isShowing());
        TextView pauseText = pause.findViewById(R.id.pause_text);
        // The timer read at pause must be exactly the same (delta 0) three seconds later, and the
        // player must be stopped.
        float frozen = main.getActualTimer();
        run(3000);
        assertEquals(frozen, main.getActualTimer(), 0f);
        assertFalse(player().isPlaying());

        // Clicking the pause text closes the dialog; the countdown then falls again and the sample
        // plays.
        pauseText.performClick();
        assertFalse(pause.isShowing());
        run(1000);
        assertTrue(main.getActualTimer() < frozen);
        assertTrue(player().isPlaying());

        main.findViewById(R.id.pause).performClick();
        // Playing time so far is everything since begun minus the 3 s of the first pause; for
        // example, 6100 ms since begun gives 3100 ms played.
        long played = SystemClock.uptimeMillis() - begun - 3000;
        run(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.pause_text).performClick();
        long resumed = SystemClock.uptimeMillis();
        // Idles up to 30 s until the sample stops, then adds the time since the second resume; the
        // total must cover the question's time in milliseconds, so neither pause cut the sample
        // short.
        idleUntil(30000, () -> !player().isPlaying());
        played += SystemClock.uptimeMillis() - resumed;
        assertTrue("played " + played + " ms", played >= q.getTime() * 1000L);

        // back asks first: "No" keeps playing, "Yes" leaves with "game not ended"
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        PopupAlertDialogWindow quit = field("alertDialog");
        assertTrue(quit.isShowing());
        assertEquals("Quit", quit.getTitleView().getText().toString());
        quit.getNegativeButton().performClick();
        assertFalse(quit.isShowing());
        assertFalse(main.isFinishing());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        this.<PopupAlertDialogWindow>field("alertDialog").getPositiveButton().performClick();
        assertTrue(main.isFinishing());
        assertEquals(MenuActivity.RESULT_GAME_NO_END, shadowOf(main).getResultCode());
        game.pause().stop().destroy();
        // Destroying the screen unmutes the music stream that was muted earlier in the test.
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        run(2000);
        // A quit game is not counted: games is still 0 two seconds after the screen was destroyed.
        assertEquals("0", BaseActivity.getDbInstance().getTable(DatabaseHelper.TABLES.STATS).get("games"));
    }

    // Job 10: a rotation before the game is prepared, while loading and on the Start dialog
    // starts the game once; mid-game it keeps score, question index and mute; on the bonus
    // message and on the results the game goes on and is counted once.
    @Test
    public void gameSurvivesRotationMidGameAndOnTheResults() {
        // Three rotations at different loading stages; each goes through rotate, which rebuilds
        // game and main.
        openStandardGame();
        run(500);
        rotate(); // before the game exists
        run(1500);
        // Kept so that it can be checked later that this destroyed screen never opened a Start
        // dialog of its own.
        MainActivity loading = main;
        assertTrue(this.<PopupDialogWindow>field("progressDialog").isShowing());
        rotate(); // while loading: the destroyed screen builds no second game
        run(3000);
        // popupDialog is still null on the destroyed screen, so it built no second game.
        assertNull(ReflectionHelpers.getField(loading, "popupDialog"));
        rotate(); // on the Start dialog: back to it, question 1 is not lost
        pressStart();
        assertEquals("Question: 1 / 15", text(R.id.summary));

        answer(true);
        nextQuestion();
        int score = score();
        assertTrue(score > 0);

        main.findViewById(R.id.mute).performClick();
        rotate();
        // The restored screen's music stream is still muted.
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals("Question: 2 / 15", text(R.id.summary));
        assertEquals(score, score());
        // After a mid-game rotation, an alert with Continue appears; pressing it moves on to the
        // next question.
        idleUntil(3000, () -> isShowing("popupDialog"));
        PopupAlertDialogWindow paused = field("popupDialog");
        assertEquals("Continue", paused.getPositiveButton().getText().toString());
        paused.getPositiveButton().performClick();
        waitForQuestion(null);
        // the interrupted question counts as answered, without points
        assertEquals("Question: 3 / 15", text(R.id.summary));
        assertEquals(score, score());

        // Questions 3 to 15 are answered right; with question 2 lost, questions 1 and 3 to 15 give
        // the 14/15 checked below.
        for (int i = 3; i <= 15; i++) {
            answer(true);
            if (i < 15) {
                nextQuestion();
            }
        }
        // The bonus is given no answer: the rotation falls on its message, and the results follow
        // anyway.
        clickNext();
        run(2000);
        rotate(); // on the "Final bonus question!" message
        PopupDialogWindow results = waitForResults();
        run(6000);
        String points = resultText(results, R.id.points_text);
        int finalScore = Integer.parseInt(points);
        // Experience follows the points; for example, 14000 points give 14000 / 10 + 200 = 1600.
        String experience = "Experience gained: " + (finalScore / 10 + 200);
        assertTrue(resultText(results, R.id.result_text).contains(experience));

        // A rotation on the results rebuilds them with the same points and text.
        rotate();
        results = waitForResults();
        run(6000);
        assertEquals(points, resultText(results, R.id.points_text));
        String summary = resultText(results, R.id.result_text);
        assertTrue(summary, summary.contains(experience));
        assertTrue(summary, summary.contains("Correct answers: 14/15"));
        // the results after a rotation are shown again, not counted again
        assertEquals("1", BaseActivity.getDbInstance().getTable(DatabaseHelper.TABLES.STATS).get("games"));
    }

    // Job 13: a finished game submits its score and syncs the achievements to Play Games.
    @Test
    public void finishedGameReachesLeaderboardAndAchievements() {
        startStandardGame();
        // The Play Games client must be connected for the score and the achievements to be sent.
        assertTrue(main.isGoogleApiClientConnected());
        DatabaseHelper db = BaseActivity.getDbInstance();
        // The stored highscore is set above any score this game reaches, so the game does not
        // replace it.
        db.update(DatabaseHelper.TABLES.STATS, "score_standard", "999999");
        PopupDialogWindow results = playRightToResults();
        run(6000);
        int finalScore = Integer.parseInt(resultText(results, R.id.points_text));
        // a stored better score stays the highscore; the game's score is still submitted
        assertEquals("999999", db.getTable(DatabaseHelper.TABLES.STATS).get("score_standard"));
        assertEquals(View.INVISIBLE, results.findViewById(R.id.highscore_text).getVisibility());

        // The leaderboard gets this game's own score even though it is not the highscore.
        assertEquals(Long.valueOf(finalScore), Leaderboards.getBestScore(main.getString(R.string.leaderboard_standard)));
        String firstTry = main.getString(R.string.achievement_a_first_try);
        assertTrue(Achievements.isUnlocked(firstTry));
        // The steps sent for the top-10 achievement equal the count of positive values in TITLES,
        // which must be above zero.
        int titles = db.countPositiveValues(DatabaseHelper.TABLES.TITLES);
        assertTrue(titles > 0);
        assertEquals(titles, Achievements.getSteps(main.getString(R.string.achievement_my_top_10)));
        // only achievements reached are recorded as synchronized
        Map<String, String> synced = db.getTable(DatabaseHelper.TABLES.ACHIEVEMENTS);
        assertEquals("1", synced.get(firstTry));
        String tenGames = main.getString(R.string.achievement_enjoying_the_game);
        // One step of the ten-games achievement is sent, yet it has no row in the table of
        // synchronized achievements.
        assertEquals(1, Achievements.getSteps(tenGames));
        assertFalse(synced.containsKey(tenGames));
    }

    // Job 19: with the ad counter up, leaving the results shows the interstitial, then finishes.
    @Test
    public void leavingResultsShowsInterstitialWhenCounterAllows() {
        // The counter is set to 1 before the game; leaving the results then resets it to 0 and
        // shows the loaded interstitial.
        prefs().edit().putInt("AD_COUNTER", 1).commit();
        startStandardGame();
        InterstitialAd ad = field("interstitial");
        assertNotNull(ad);
        assertTrue(ad.isLoaded());
        PopupDialogWindow results = playRightToResults();
        run(4000);
        assertEquals(View.VISIBLE, results.findViewById(R.id.highscore_text).getVisibility());

        results.findViewById(R.id.butBack).performClick();
        assertEquals(0, prefs().getInt("AD_COUNTER", -1));
        // The click alone does not finish the screen; it finishes within a second, after the ad
        // has been shown and isLoaded has turned false.
        assertFalse(main.isFinishing());
        run(1000);
        assertFalse(ad.isLoaded());
        assertTrue(main.isFinishing());
        assertEquals(MenuActivity.RESULT_GAME_END, shadowOf(main).getResultCode());
    }

    // ---- how a player gets there ----

    /** Menu, New game, Standard, Start (ALREADY_PLAY set: no tutorial question), then Start. */
    private void startStandardGame() {
        openStandardGame();
        pressStart();
    }

    /** The game screen as the menu opens it, before it prepares the game. */
    private void openStandardGame() {
        ActivityController<MenuActivity> menu = startMenu();
        MenuActivity m = menu.get();
        // ALREADY_PLAY is set once the menu runs, and before Start is pressed.
        prefs().edit().putBoolean("ALREADY_PLAY", true).commit();
        BooleanSupplier menuStill = () -> !ReflectionHelpers.<Boolean>getField(m, "isMenuChanging");
        // Each click waits until the menu's isMenuChanging flag is false, with up to 5 s per wait.
        idleUntil(5000, menuStill);
        m.findViewById(1).performClick();
        run(200);
        idleUntil(5000, menuStill);
        m.findViewById(11).performClick();
        run(200);
        idleUntil(5000, menuStill);
        m.findViewById(R.id.butStart).performClick();
        run(3000);
        // The game is built from the intent the menu actually started, so its extras reach
        // MainActivity as they would on a device.
        Intent intent = nextStarted(m);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The menu is paused and stopped, as when the game covers it.
        menu.pause().stop();

        game = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = game.get();
        AppTestSupport.idle();
    }

    /** Waits for the game's Start dialog, presses Start and waits for the first question. */
    private void pressStart() {
        // Up to 6 s for the Start dialog; popupDialog holds this dialog now and the results later.
        idleUntil(6000, () -> isShowing("popupDialog"));
        PopupAlertDialogWindow start = field("popupDialog");
        assertEquals("Start", start.getPositiveButton().getText().toString());
        start.getPositiveButton().performClick();
        waitForQuestion(null);
    }

    /** Answers every question right and lets the bonus question run out. */
    private PopupDialogWindow playRightToResults() {
        // Fifteen right answers, then Next; the bonus runs out inside waitForResults' 30 s.
        for (int i = 1; i <= 15; i++) {
            answer(true);
            if (i < 15) {
                nextQuestion();
            }
        }
        clickNext();
        return waitForResults();
    }

    /** Clicks the right (or a wrong) answer view of the current question; the dialog's title. */
    private String answer(boolean right) {
        return answer(choice(right));
    }

    /**
     * Returns the answer dialog's title, such as Right!, Wrong! or Time's up!.
     */
    private String answer(View choice) {
        choice.performClick();
        // The dialog must appear within 1 s of the click.
        idleUntil(1000, () -> isShowing("alertDialog"));
        return this.<PopupAlertDialogWindow>field("alertDialog").getTitleView().getText().toString();
    }

    private View choice(boolean right) {
        AbstractQuestion q = field("actualQuestion");
        // A bonus question can have several right choices, and the first of them stands for right;
        // every other element counts as wrong.
        int rightId = q.isBonus() ? q.getRightChoices().get(0) : q.getRightChoice();
        for (AbstractElement e : this.<AbstractView>field("choiceView").getElementList()) {
            // Comparing the two booleans picks a right view when right is true and any other view
            // when it is false; the first match in list order is taken.
            if ((e.getIdentifier() == rightId) == right) {
                return e.getView();
            }
        }
        // Thrown when no element fits, for example when a wrong choice is asked for and every
        // element is right.
        throw new AssertionError("no such choice");
    }

    private void clickNext() {
        PopupAlertDialogWindow dialog = field("alertDialog");
        // Checks that the alert is the answer dialog with Next and not another one, such as Quit.
        assertEquals("Next", dialog.getPositiveButton().getText().toString());
        dialog.getPositiveButton().performClick();
    }

    private void nextQuestion() {
        // The current views are kept so that waitForQuestion waits for different ones.
        AbstractView before = field("choiceView");
        clickNext();
        waitForQuestion(before);
    }

    /** Idles until the answer views of a new question are on the screen. */
    private void waitForQuestion(AbstractView before) {
        idleUntil(8000, () -> {
            AbstractView now = field("choiceView");
            // A new, shown set of views with hasAnswered false means the question is on screen and
            // open; when before is null, any shown set qualifies.
            return now != null && now != before && now.getView().isShown()
                    && !this.<Boolean>field("hasAnswered");
        });
    }

    private PopupDialogWindow waitForResults() {
        // The results are told apart from the Start and Continue dialogs, which share popupDialog,
        // by their butBack view.
        idleUntil(30000, () -> isShowing("popupDialog")
                && this.<PopupDialogWindow>field("popupDialog").findViewById(R.id.butBack) != null);
        return field("popupDialog");
    }

    /**
     * A rotation: the screen is saved, destroyed and created again from its state, which goes
     * through a Parcel as Android does when it keeps the state outside the process.
     */
    private void rotate() {
        Bundle state = new Bundle();
        // The same lifecycle order as a configuration change: pause, save, stop, destroy.
        game.pause().saveInstanceState(state).stop().destroy();
        Bundle restored = AppTestSupport.throughParcel(state, MainActivity.class.getClassLoader());
        // Built from the old screen's intent with the restored state; main then points at the new
        // screen.
        game = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(restored);
        main = game.get();
    }

    /** The score shown; it counts up for 2 s after an answer, so it is read once settled. */
    private int score() {
        run(500);
        String s = text(R.id.score);
        assertTrue(s, s.endsWith(" points"));
        // Worked example: "1240 points" loses its 7-character suffix and parses to 1240.
        return Integer.parseInt(s.substring(0, s.length() - " points".length()));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String resultText(PopupDialogWindow results, int id) {
        return ((TextView) results.findViewById(id)).getText().toString();
    }

    private boolean isShowing(String dialogField) {
        PopupDialogWindow d = field(dialogField);
        // Null before the activity has made that dialog.
        return d != null && d.isShowing();
    }

    private <T> T field(String name) {
        return ReflectionHelpers.getField(main, name);
    }

    private static MediaPlayer player() {
        // The media player is a static of BaseActivity, shared by every screen.
        return ReflectionHelpers.getStaticField(BaseActivity.class, "mMediaPlayer");
    }

    private static SharedPreferences prefs() {
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("PREF", Context.MODE_PRIVATE);
    }

    /** Lets the clock run for ms milliseconds, a frame at a time. */
    private static void run(long ms) {
        // Steps of 16 ms with a shorter last step, so run(50) idles 16, 16, 16 and 2 ms.
        for (long t = 0; t < ms; t += 16) {
            AppTestSupport.idleFor(Math.min(16, ms - t));
        }
    }

    private static void idleUntil(long maxMs, BooleanSupplier condition) {
        // Polls every 100 ms and checks once more at maxMs before failing, so idleUntil(1000, c)
        // checks the condition 11 times.
        for (long t = 0; !condition.getAsBoolean(); t += 100) {
            if (t >= maxMs) {
                fail("not reached within " + maxMs + " ms");
            }
            run(100);
        }
    }
}
