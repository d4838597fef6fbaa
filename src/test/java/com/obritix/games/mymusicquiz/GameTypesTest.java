/*
 * Plays the Speed, Endurance and Death game types from the menu to their results, checking how
 * each one ends, what the results show and what reaches the statistics; a last test follows a
 * finished game back to the menu to the level-up. setUp starts the menu on a fresh phone with
 * ALREADY_PLAY set, and startGame clicks through the menu, builds MainActivity from the intent the
 * menu started and presses Start. answer and next then drive the questions through the activity's
 * private fields, read by reflection, with fixed idle times instead of polling.
 */
package com.obritix.games.mymusicquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexFile.class)
public class GameTypesTest {

    /**
     * The menu stays alive through the game so that it can be given the finished game's result.
     */
    private ActivityController<MenuActivity> menuController;
    private MenuActivity menu;
    /**
     * The intent that started the game, handed back to the menu together with the result.
     */
    private Intent gameIntent;
    private ActivityController<MainActivity> mainController;

    @Before
    public void setUp() {
        AppTestSupport.freshPhone();
        // Played before: the menu asks no tutorial question.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF", Context.MODE_PRIVATE)
                .edit().putBoolean("ALREADY_PLAY", true).commit();
        menuController = AppTestSupport.startMenu();
        menu = menuController.get();
        // Two seconds for the menu to settle before the first click.
        AppTestSupport.idleFor(2000);
    }

    // Job 6: a Speed game goes on after wrong answers until its three lives are gone, then ends.
    @Test
    public void speedGameEndsWhenItsLivesRunOut() {
        MainActivity main = startGame(12);
        // Only the Speed type shows the row of lives here.
        assertEquals(View.VISIBLE, main.findViewById(R.id.life_layout).getVisibility());
        answer(main, false);
        next(main);
        answer(main, false);
        next(main);
        // Each wrong answer hides one life from the top; after two, only life_1 remains and the
        // results are not showing.
        assertEquals(View.GONE, main.findViewById(R.id.life_3).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.life_2).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.life_1).getVisibility());
        assertFalse(((PopupDialogWindow) ReflectionHelpers.getField(main, "popupDialog")).isShowing());
        answer(main, false);
        // No "next" this time: the final bonus question follows, then the results.
        AppTestSupport.idleFor(30000);
        PopupDialogWindow results = results(main);
        assertEquals("points", text(results, R.id.points_unit_text));
        // 0/3, because the bonus is not among the three counted answers.
        assertTrue(text(results, R.id.result_text).contains("Correct answers: 0/3"));
        assertEquals(View.GONE, main.findViewById(R.id.life_1).getVisibility());
        assertEquals("1", stats().get("games"));
        assertEquals("3", stats().get("answers_tot"));
    }

    // Job 7: an Endurance game ignores wrong answers and ends only when its 90 s clock runs out.
    @Test
    public void enduranceGameEndsWhenItsClockRunsOut() {
        MainActivity main = startGame(13);
        answer(main, false);
        next(main);
        answer(main, true);
        next(main);
        // After 70 s the game still runs with time left; 40 s more carries it past its 90 s end.
        AppTestSupport.idleFor(70000);
        assertFalse(((PopupDialogWindow) ReflectionHelpers.getField(main, "popupDialog")).isShowing());
        String left = ((TextView) main.findViewById(R.id.timer)).getText().toString();
        assertTrue(left, Integer.parseInt(left.replace("s", "")) > 0);
        AppTestSupport.idleFor(40000);
        PopupDialogWindow results = results(main);
        assertEquals("correct answers", text(results, R.id.points_unit_text));
        // One right answer out of three questions reached, and the Endurance score stored below is
        // that same count, 1.
        assertTrue(text(results, R.id.result_text).contains("Correct answers: 1/3"));
        // The timer statistic holds the whole 90 s.
        assertEquals("90", stats().get("timer"));
        assertEquals("1", stats().get("score_endurance"));
    }

    // Job 8: a Death game goes on after right answers and ends at the first wrong one.
    @Test
    public void deathGameEndsAtTheFirstWrongAnswer() {
        MainActivity main = startGame(14);
        answer(main, true);
        next(main);
        answer(main, true);
        next(main);
        // Death shows the count of right answers instead of a question number.
        assertEquals("Right answers: 2", ((TextView) main.findViewById(R.id.summary)).getText().toString());
        answer(main, false);
        AppTestSupport.idleFor(4000);
        PopupDialogWindow results = results(main);
        assertEquals("correct answers", text(results, R.id.points_unit_text));
        assertTrue(text(results, R.id.result_text).contains("Correct answers: 2/3"));
        assertEquals("2", stats().get("score_death"));
    }

    // Job 11: the menu gets the finished game's result, checks the level, shows the new level and shares it.
    @Test
    public void finishedGameUnlocksANewLevelThatCanBeShared() {
        DatabaseHelper db = BaseActivity.getDbInstance();
        // The statistics are set so that this one short game is enough to reach level 2.
        db.update(6, "answers_correct", "100");
        db.update(6, "experience", "9800");
        MainActivity main = startGame(14);
        answer(main, false);
        AppTestSupport.idleFor(4000);
        results(main).findViewById(R.id.butBack).performClick();
        AppTestSupport.idle();
        assertTrue(main.isFinishing());
        assertEquals(MenuActivity.RESULT_GAME_END, shadowOf(main).getResultCode());
        // The result is handed to the menu by hand, in the order the system would use: game
        // paused, menu restarted, result delivered, menu resumed, game stopped and destroyed.
        mainController.pause();
        menuController.restart();
        shadowOf(menu).receiveResult(gameIntent, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        menuController.resume();
        mainController.stop().destroy();
        AppTestSupport.idleFor(4000);
        // The level is still 1 after 4 s and becomes 2 only after 2 s more.
        assertEquals("1", stats().get("level"));
        AppTestSupport.idleFor(2000);
        assertEquals("2", stats().get("level"));
        PopupAlertDialogWindow dialog = ReflectionHelpers.getField(menu, "alertDialog");
        assertTrue(dialog.isShowing());
        assertEquals("New level", dialog.getTitleView().getText().toString());
        assertEquals("You have reached the level: Apprentice!", dialog.getDescriptionView().getText().toString());
        // The level dialog's negative button starts the share intent.
        dialog.getNegativeButton().performClick();
        Intent share = AppTestSupport.nextStarted(menu);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I have reached the Apprentice level"));
    }

    /** Picks the game type on the menu (button 11 to 14), presses start and plays up to the first question. */
    private MainActivity startGame(int typeButton) {
        menu.findViewById(1).performClick();
        AppTestSupport.idleFor(3000);
        menu.findViewById(typeButton).performClick();
        AppTestSupport.idleFor(3000);
        menu.findViewById(R.id.butStart).performClick();
        AppTestSupport.idleFor(3000);
        gameIntent = AppTestSupport.nextStarted(menu);
        // Other intents started before the game are skipped; a null from nextStarted ends the
        // loop, and the assertNotNull then fails.
        while (gameIntent != null && !MainActivity.class.getName().equals(gameIntent.getComponent().getClassName())) {
            gameIntent = AppTestSupport.nextStarted(menu);
        }
        assertNotNull(gameIntent);
        // The game covers the menu, as on a phone.
        menuController.pause().stop();
        mainController = Robolectric.buildActivity(MainActivity.class, gameIntent).setup();
        MainActivity main = mainController.get();
        // 3.5 s for the Start dialog to appear, then 1.5 s after Start for the first question.
        AppTestSupport.idleFor(3500);
        PopupAlertDialogWindow start = ReflectionHelpers.getField(main, "popupDialog");
        assertTrue(start.isShowing());
        start.getPositiveButton().performClick();
        AppTestSupport.idleFor(1500);
        return main;
    }

    /** Clicks a right or a wrong choice of the question on screen. */
    private static void answer(MainActivity main, boolean right) {
        AbstractQuestion question = ReflectionHelpers.getField(main, "actualQuestion");
        AbstractView choices = ReflectionHelpers.getField(main, "choiceView");
        for (AbstractElement e : choices.getElementList()) {
            // Only BUTTON elements are candidates, compared with getRightChoice; the first one
            // that matches is clicked.
            if (e.getType() == AbstractElement.enumElementType.BUTTON && (e.getIdentifier() == question.getRightChoice()) == right) {
                e.getView().performClick();
                return;
            }
        }
        throw new AssertionError("no such choice");
    }

    /** Presses "next" on the answer dialog and waits for the next question. */
    private static void next(MainActivity main) {
        // 500 ms for the answer dialog to appear, then 2 s after Next for the next question.
        AppTestSupport.idleFor(500);
        PopupAlertDialogWindow dialog = ReflectionHelpers.getField(main, "alertDialog");
        assertTrue(dialog.isShowing());
        dialog.getPositiveButton().performClick();
        AppTestSupport.idleFor(2000);
    }

    private static PopupDialogWindow results(MainActivity main) {
        PopupDialogWindow results = ReflectionHelpers.getField(main, "popupDialog");
        assertTrue(results.isShowing());
        // butShare marks the results among the dialogs that popupDialog holds.
        assertNotNull(results.findViewById(R.id.butShare));
        return results;
    }

    private static String text(PopupDialogWindow dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Map<String, String> stats() {
        // Read on every call, so each assertion sees the values stored at that moment.
        return BaseActivity.getDbInstance().getTable(6);
    }
}
