/*
 * Checks the game rules without driving any screen. Each test builds game objects directly, drives
 * them through the callbacks a running game would call, and reads the outcome from the Motor host,
 * the game's getters and the counters in the database. setUp gives every test a cold app with the
 * menu reached through the splash. withQuestion and reflection set a game's questions or counters
 * directly instead of playing up to them.
 */
package com.obritix.games.mymusicquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obritix.dynamicview.AbstractElement;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.MusicMotorInterface;
import com.obritix.games.mymusicquiz.entities.LevelHandler;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.entities.games.AbstractGame;
import com.obritix.games.mymusicquiz.entities.games.AbstractGame.END_TYPE;
import com.obritix.games.mymusicquiz.entities.games.GameDeath;
import com.obritix.games.mymusicquiz.entities.games.GameEndurance;
import com.obritix.games.mymusicquiz.entities.games.GameSpeed;
import com.obritix.games.mymusicquiz.entities.games.GameStandard;
import com.obritix.games.mymusicquiz.entities.questions.AbstractQuestion;
import com.obritix.games.mymusicquiz.entities.questions.QuestionGuessArtistFromTitle;
import com.obritix.games.mymusicquiz.entities.questions.QuestionHandler;
import com.obritix.games.mymusicquiz.entities.questions.Result;
import com.obritix.games.mymusicquiz.host.ShadowDexFile;
import com.obritix.games.mymusicquiz.sqlite.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexFile.class)
public class GameRulesTest {

    /**
     * JUnit builds a new test object per test, so each test gets its own Motor; ended is reset by
     * hand between the sections of one test.
     */
    private final Motor motor = new Motor();

    @Before
    public void setUp() {
        AppTestSupport.freshPhone();
        AppTestSupport.startMenu();
    }

    // Lives: Speed ends on LIVES at its third miss (wrong answer or timeout), Death at its first;
    // Standard and Endurance have no lives and never end on a miss.
    @Test
    public void missesEndOnlyTheGamesWithLives() {
        AbstractGame speed = withQuestion(new GameSpeed(), 10);
        assertEquals(3, speed.getActualLive());
        // Three lives, and two wrong answers leave 1; the timeout below takes the last and ends
        // the game.
        speed.onWrongAnswer(motor, null);
        speed.onWrongAnswer(motor, null);
        assertEquals(1, speed.getActualLive());
        assertNull(motor.ended);
        speed.onTimerEnded(motor);
        assertEquals(0, speed.getActualLive());
        assertEquals(END_TYPE.LIVES, motor.ended);

        motor.ended = null;
        // The same three misses in the other order: two timeouts leave one life, and the wrong
        // answer ends it.
        speed = withQuestion(new GameSpeed(), 10);
        speed.onTimerEnded(motor);
        speed.onTimerEnded(motor);
        assertNull(motor.ended);
        speed.onWrongAnswer(motor, null);
        assertEquals(END_TYPE.LIVES, motor.ended);

        motor.ended = null;
        AbstractGame death = new GameDeath();
        death.onWrongAnswer(motor, null);
        assertEquals(END_TYPE.LIVES, motor.ended);

        motor.ended = null;
        AbstractGame standard = withQuestion(new GameStandard(), 10);
        AbstractGame endurance = new GameEndurance();
        // Twenty rounds are 40 misses for Standard and 20 for Endurance, far past three lives.
        for (int i = 0; i < 20; i++) {
            standard.onWrongAnswer(motor, null);
            standard.onTimerEnded(motor);
            endurance.onWrongAnswer(motor, null);
        }
        assertNull(motor.ended);
    }

    // Time: Endurance ends on TIME when its 90 s clock runs out and counts those 90 s as the game time.
    @Test
    public void enduranceEndsOnItsClockAndRecordsItsWholeTime() {
        AbstractGame endurance = new GameEndurance();
        assertEquals(AbstractGame.TYPE_TIME.GAME_LIMIT, endurance.getTypeTime());
        assertEquals(90, endurance.getTime());
        motor.timer = 30;
        // A finalized question does not end Endurance, whatever the clock reads.
        endurance.onQuestionFinalized(motor);
        assertNull(motor.ended);
        endurance.onTimerEnded(motor);
        assertEquals(END_TYPE.TIME, motor.ended);
        endurance.updateGameCounters();
        // 90 s prints as 1m 30s and is also the stored timer counter.
        assertEquals("1m 30s", endurance.getTotalTimeString());
        assertEquals(90, BaseActivity.getDbInstance().getCounterByName(6, "timer"));
    }

    // Question count and time: Standard ends on QUESTIONS at its 15th answer, the open-ended games
    // never do; a timed question adds the time used, a Death question the time counted up.
    @Test
    public void onlyStandardEndsOnItsQuestionCount() {
        AbstractGame standard = withQuestion(new GameStandard(), 10);
        motor.timer = 6;
        for (int i = 1; i < 15; i++) {
            // Each question of time 10 answered with 6 s on the clock adds 10 - 6 = 4 s; 14 of
            // them give the 56 s below.
            standard.onQuestionFinalized(motor);
        }
        assertNull(motor.ended);
        assertEquals("56s", standard.getTotalTimeString());
        // The 15th finalized question reaches Standard's count and ends it.
        standard.onQuestionFinalized(motor);
        assertEquals(END_TYPE.QUESTIONS, motor.ended);

        motor.ended = null;
        AbstractGame speed = withQuestion(new GameSpeed(), 10);
        AbstractGame death = new GameDeath();
        AbstractGame endurance = new GameEndurance();
        motor.timer = 7.5f;
        for (int i = 0; i < 40; i++) {
            speed.onQuestionFinalized(motor);
            death.onQuestionFinalized(motor);
            endurance.onQuestionFinalized(motor);
        }
        assertNull(motor.ended);
        // Death counts up, so 40 questions at 7.5 s give 300 s, shown as 5m 0s.
        assertEquals("5m 0s", death.getTotalTimeString());
        assertEquals(40, death.getTotAnswers());
    }

    // Speed's question time shortens with the answers already given: 15 s, then 7 s from the 10th,
    // 3 s from the 20th and 1 s from the 30th.
    @Test
    public void speedQuestionTimesShortenByBands() {
        QuestionHandler.initialize(motor);
        // Each pair is the number of answers already given and the expected time of the first
        // question prepared.
        int[][] firstTimeAfter = {{0, 15}, {9, 15}, {10, 7}, {19, 7}, {20, 3}, {29, 3}, {30, 1}, {45, 1}};
        for (int[] band : firstTimeAfter) {
            GameSpeed speed = new GameSpeed();
            // totAnswers is private, so reflection sets it by name; a rename breaks this test at
            // run time.
            ReflectionHelpers.setField(speed, "totAnswers", band[0]);
            List<AbstractQuestion> questions = speed.prepareQuestions();
            assertEquals(AbstractGame.QUESTIONS_SLOT, questions.size());
            assertEquals("after " + band[0], band[1], questions.get(0).getTime());
            // Question 9 is never given more time than question 0.
            assertTrue(questions.get(9).getTime() <= questions.get(0).getTime());
        }
    }

    // Summary: a game ended with lives left lists them after their label, a line more for each, then the experience.
    @Test
    public void summaryListsTheLivesLeftOneByOne() {
        AbstractGame speed = new GameSpeed();
        // One miss leaves Speed two of its three lives.
        speed.onWrongAnswer(motor, null);
        speed.updateGameCounters();
        String[] summary = speed.getSummary();
        String note = "<img src='icon_note'/>";
        // Entries 4 to 6 show the label, then one note per life left, so two lives give two extra
        // entries; entry 7 adds the experience.
        assertEquals(8, summary.length);
        assertTrue(summary[4], summary[4].endsWith("<br> - Lives left: "));
        assertEquals(summary[4] + note, summary[5]);
        assertEquals(summary[5] + note, summary[6]);
        assertTrue(summary[7], summary[7].startsWith(summary[6] + "<br>Experience gained: "));
    }

    // Game end: experience is score / 10 + 200, and the high score is kept by points for Standard
    // and Speed and by right answers for Endurance and Death, only when beaten.
    @Test
    public void gameEndRecordsExperienceAndHighScores() {
        AbstractGame speed = new GameSpeed();
        speed.updateScore(570);
        speed.updateGameCounters();
        // 570 / 10 + 200 = 257.
        assertEquals(257, speed.getExperience());
        assertTrue(speed.isNewHighScore());
        AbstractGame lower = new GameSpeed();
        // 560 does not beat the 570 stored by the game above, so there is no new high score.
        lower.updateScore(560);
        lower.updateGameCounters();
        assertFalse(lower.isNewHighScore());

        GameDeath death = new GameDeath();
        // A score of 900 earns 900 / 10 + 200 = 290 experience, while Death's high score is its 2
        // right answers.
        death.updateScore(900);
        death.onRightAnswer(motor, MusicMaps.getMusicData(0));
        death.onRightAnswer(motor, MusicMaps.getMusicData(1));
        death.updateGameCounters();
        assertTrue(death.isNewHighScore());
        DatabaseHelper db = BaseActivity.getDbInstance();
        assertEquals(570, db.getCounterByName(6, "score_speed"));
        assertEquals(2, db.getCounterByName(6, "score_death"));
        assertEquals(0, db.getCounterByName(6, "score_standard"));
        assertEquals(3, db.getCounterByName(6, "games"));
        // Experience adds up across the three games: 257 for Speed at 570, 256 for Speed at 560
        // and 290 for Death.
        assertEquals(257 + 256 + 290, db.getCounterByName(6, "experience"));
        assertEquals(2, db.getCounterByName(6, "answers_correct"));
    }

    // Result: a right answer scores (100 + 50 x difficulty + 10 x seconds left) times the streak
    // bonus (x2 from 3 in a row, x4 from 6, x8 from 10; x1 in games without bonus), a wrong one -100.
    @Test
    public void pointsFollowDifficultyTimeAndStreak() {
        AbstractGame speed = withQuestion(new GameSpeed(), 10);
        // Entry i is the bonus after i + 1 right answers in a row: x1 for 1 to 2, x2 for 3 to 5,
        // x4 for 6 to 9 and x8 for 10 to 12.
        int[] expectedBonus = {1, 1, 2, 2, 2, 4, 4, 4, 4, 8, 8, 8};
        for (int i = 0; i < expectedBonus.length; i++) {
            speed.onRightAnswer(motor, MusicMaps.getMusicData(i));
            Result result = new Result(true, 0, 0);
            // 245 is 100 + 50 x 2 for the difficulty + 10 x 4.5 s left, before the bonus.
            assertEquals("row " + (i + 1), 245 * expectedBonus[i], result.calculateResult(speed, 4.5f));
            assertEquals(expectedBonus[i], result.getBonus());
        }
        Result result = new Result(true, 0, 0);
        result.calculateResult(speed, 4.5f);
        // The most a question of time 10 can give: 100 + 100 + 10 x 10 = 300.
        assertEquals(300, result.getMaxPoints());
        assertTrue(result.getPointsSummary()[0].contains("12 in a row"));
        assertTrue(result.getPointsSummary()[0].endsWith("Total: <big><b>" + 245 * 8 + "</b></big>"));

        // A wrong answer breaks the streak, so the next right answer scores x1 again: 245.
        speed.onWrongAnswer(motor, null);
        assertEquals(-100, new Result(false, 0, 1).calculateResult(speed, 4.5f));
        speed.onRightAnswer(motor, MusicMaps.getMusicData(0));
        assertEquals(245, new Result(true, 0, 0).calculateResult(speed, 4.5f));
        // From a score of 0, -100 leaves 0.
        assertEquals(0, speed.updateScore(-100));

        AbstractGame endurance = withQuestion(new GameEndurance(), 0);
        for (int i = 0; i < 6; i++) {
            endurance.onRightAnswer(motor, MusicMaps.getMusicData(i));
        }
        // Endurance has no bonus and a question time of 0, so even six in a row give 100 + 100 =
        // 200.
        assertEquals(200, new Result(true, 0, 0).calculateResult(endurance, 4.5f));

        Result bonus = new Result(false, 0, 1);
        assertEquals(-100, bonus.calculateBonus());
        assertEquals(100, new Result(true, 0, 0).calculateBonus());
        assertEquals(100, bonus.getMaxPoints());
    }

    // Levels: both the right answers and the experience of a level's pair must be reached, and a
    // change is reported against the stored level.
    @Test
    public void levelsNeedBothThresholds() {
        // Rows are right answers, experience and expected level: level 2 at 100 and 10000, 3 at
        // 200 and 20000, 4 at 500 and 50000, 5 at 1000 and 100000. So {199, 25000} stays at 2 for
        // lack of answers.
        int[][] levelFor = {{0, 0, 1}, {99, 10000, 1}, {100, 9999, 1}, {100, 10000, 2}, {199, 25000, 2},
            {200, 20000, 3}, {500, 50000, 4}, {999, 100000, 4}, {1000, 100000, 5}, {5000, 900000, 5}};
        DatabaseHelper db = BaseActivity.getDbInstance();
        for (int[] row : levelFor) {
            db.update(6, "answers_correct", String.valueOf(row[0]));
            db.update(6, "experience", String.valueOf(row[1]));
            int before = db.getCounterByName(6, "level");
            assertEquals(row[0] + "/" + row[1], row[2], LevelHandler.calculateLevel(BaseActivity.getContext()));
            assertEquals(row[2], db.getCounterByName(6, "level"));
            // before is read ahead of calculateLevel, which stores the new level, so the change
            // flag is compared against the old one.
            assertEquals(row[2] != before, LevelHandler.isLevelChanged());
        }
        assertEquals("Star", LevelHandler.getLevelName(5));
        // Level 5 is the top, so there is no next level to summarize and progress reads 0.
        assertEquals("", LevelHandler.getNextLevelSummary());
        assertEquals(0, LevelHandler.getNextLevelPercentage());
    }

    // Level progress: each requirement's share of the step to the next level, capped at 1, averaged.
    @Test
    public void nextLevelProgressAveragesBothRequirements() {
        DatabaseHelper db = BaseActivity.getDbInstance();
        db.update(6, "answers_correct", "150");
        db.update(6, "experience", "12000");
        assertEquals(2, LevelHandler.calculateLevel(BaseActivity.getContext()));
        // At level 2 the step is 100 to 200 answers and 10000 to 20000 experience: 50/100 = 0.5
        // and 2000/10000 = 0.2 average to 0.35, shown as 35.
        assertEquals(35, LevelHandler.getNextLevelPercentage());
        assertTrue(LevelHandler.getNextLevelSummary().contains("150/200"));
        assertTrue(LevelHandler.getNextLevelSummary().contains("12000/20000"));

        db.update(6, "experience", "5000");
        assertEquals(1, LevelHandler.calculateLevel(BaseActivity.getContext()));
        // Back at level 1 the step is 0 to 100 and 0 to 10000: 150 answers cap at 1 and 5000 gives
        // 0.5, an average of 75; a met requirement is struck through.
        assertEquals(75, LevelHandler.getNextLevelPercentage());
        assertTrue(LevelHandler.getNextLevelSummary().contains("<s>100/100</s>"));
        assertTrue(LevelHandler.getNextLevelSummary().contains("5000/10000"));
    }

    /** Puts one question of difficulty 2 and the given time in front of the game. */
    private static AbstractGame withQuestion(AbstractGame game, int time) {
        List<AbstractQuestion> questions = new ArrayList<>();
        questions.add(new QuestionGuessArtistFromTitle().setParameters(4, time, false, false, false));
        // The private questions list is replaced through reflection, so this question is the
        // game's only one.
        ReflectionHelpers.setField(game, "questions", questions);
        return game;
    }

    /** The game's host as far as the rules see it: the clock it reads and the end it is told. */
    private static class Motor implements MusicMotorInterface {
        END_TYPE ended;
        float timer;

        @Override public void setEnded(END_TYPE endType) { ended = endType; }
        @Override public float getActualTimer() { return timer; }
        @Override public MusicData getRandomMusic() { return MusicMaps.getRandomMusicData(); }
        @Override public MusicData getMusic(int position) { return MusicMaps.getMusicData(position); }
        @Override public int getCount() { return MusicMaps.getMusicDataSize(); }
        @Override public void play(MusicData d) { }
        @Override public void play(MusicData d, float position, float volume) { }
        @Override public void pause() { }
        @Override public void resume() { }
        @Override public void stop(boolean changeMusic) { }
        @Override public void submitAction(AbstractElement actor) { }
        @Override public void playSample(MusicData data, float quality) { }
    }
}
