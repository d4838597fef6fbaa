/*
 * Exercises the quiz's question classes, QuestionHandler's choice among them, the dynamic view
 * builder and the saving of a game, against the library that startMenu loads. Every test shares
 * the Motor given to QuestionHandler in setUp. Questions get their songs from MusicMaps through
 * it, and a tapped button reports its element through submitAction. The helpers run in the same
 * path as a screen: showAsMainActivity builds a question's views and collects its buttons. judge
 * then taps them through tap, which clicks the Android Button and submits the element the Motor
 * recorded. Question lists are read by reflection from QuestionHandler's static questionClasses
 * and bonusClasses, and parcelled, backQuestions and AppTestSupport.throughParcel check that
 * questions and games come back unchanged.
 */
package com.obritix.games.mymusicquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obritix.dynamicview.AbstractElement;
import com.obritix.dynamicview.AbstractView;
import com.obritix.dynamicview.ViewsBuilder;
import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.MenuActivity;
import com.obritix.games.mymusicquiz.activities.MusicMotorInterface;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.data.MusicLoad;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.entities.games.AbstractGame;
import com.obritix.games.mymusicquiz.entities.games.GameDeath;
import com.obritix.games.mymusicquiz.entities.games.GameEndurance;
import com.obritix.games.mymusicquiz.entities.games.GameSpeed;
import com.obritix.games.mymusicquiz.entities.games.GameStandard;
import com.obritix.games.mymusicquiz.entities.questions.AbstractQuestion;
import com.obritix.games.mymusicquiz.entities.questions.AbstractQuestion.QUESTION_TYPE;
import com.obritix.games.mymusicquiz.entities.questions.QuestionHandler;
import com.obritix.games.mymusicquiz.entities.questions.QuestionHandler.COMPARATOR;
import com.obritix.games.mymusicquiz.entities.questions.QuestionTrueFalseAlbumYear;
import com.obritix.games.mymusicquiz.entities.questions.QuestionTrueFalseTitleYear;
import com.obritix.games.mymusicquiz.entities.questions.Result;
import com.obritix.games.mymusicquiz.host.DeviceStandIns;
import com.obritix.games.mymusicquiz.host.ShadowDexFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The question classes, QuestionHandler's choice of them and a game's saved state, on the sample library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexFile.class)
public class QuestionsTest {

    /**
     * Holds the small libraries of the thin-library test, created new for each test and deleted
     * after it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MenuActivity menu;
    /**
     * One Motor for the whole class; tap clears its clicked field before every click, so an
     * earlier tap cannot satisfy a later check.
     */
    private final Motor motor = new Motor();

    @Before
    public void setUp() {
        // Order matters: a fresh state and a loaded library first, then the handler gets the motor
        // and the builder gets an activity and typeface before any view is built.
        AppTestSupport.freshPhone();
        menu = AppTestSupport.startMenu().get();
        QuestionHandler.initialize(motor);
        ViewsBuilder.initialize(menu);
        ViewsBuilder.setTypeface(BaseActivity.getMyTypeface());
    }

    // Jobs: every question of a game and of the bonus phase is prepared, shown and judged; a saved game restores it.
    @Test
    public void everyQuestionClassPreparesShowsJudgesAndParcels() throws Exception {
        List<Class<?>> standard = classes("questionClasses");
        List<Class<?>> bonus = classes("bonusClasses");
        // The counts tie the test to the two lists as they stand; adding or removing a question
        // class means changing these numbers.
        assertEquals(24, standard.size());
        assertEquals(9, bonus.size());
        List<Class<?>> all = new ArrayList<>(standard);
        all.addAll(bonus);
        // the class list asked for by type holds them too
        assertTrue(BaseActivity.getClasses(menu, menu.getPackageName() + ".entities.questions", AbstractQuestion.class).containsAll(all));
        // choices, seconds, album cover, listening, same artist: each flag on and off across the rounds
        Object[][] rounds = {{4, 5, false, false, false}, {6, 10, true, false, true}, {4, 15, false, true, true},
                {6, 5, true, true, false}};
        for (Class<?> cl : all) {
            // Classes from a .questions.test. package must not appear in the game's lists.
            assertFalse(cl.getName(), cl.getName().contains(".questions.test."));
            for (int round = 0; round < rounds.length; round++) {
                Object[] r = rounds[round];
                // newInstance needs a public no-argument constructor, so every listed class must
                // keep one.
                AbstractQuestion q = (AbstractQuestion) cl.newInstance();
                String name = cl.getSimpleName() + " round " + round;
                assertTrue(name, q.isAvailable());
                assertEquals(name, bonus.contains(cl), q.isBonus());
                // Bonus questions ignore the round settings and are prepared with zeros, as in the
                // game.
                if (q.isBonus()) {
                    // as QuestionHandler.getQuestionBonus prepares them
                    q.prepareQuestion(motor, 0, 0, false, true, false);
                    assertTrue(name, q.getTime() > 0);
                } else {
                    // Each value in the row is cast to the parameter it feeds: choices, seconds,
                    // album cover, listening, same artist.
                    q.prepareQuestion(motor, (int) r[0], (int) r[1], (boolean) r[2], (boolean) r[3], (boolean) r[4]);
                    // MainActivity fills getDifficulty() of its five stars
                    assertTrue(name + " difficulty " + q.getDifficulty(),
                            q.getDifficulty() >= q.getMinDifficulty() && q.getDifficulty() <= q.getMaxDifficulty()
                                    && q.getDifficulty() <= 5);
                }
                String text = q.getQuestion();
                // The "null" check catches text built by concatenating a missing value.
                assertTrue(name + ": " + text, text != null && !text.trim().isEmpty() && !text.contains("null"));
                List<AbstractElement> buttons = showAsMainActivity(q, name);
                // Button identifiers must run 0, 1, 2 … in layout order, because tap submits the
                // identifier as the chosen answer.
                assertEquals(name, q.getNumChoices(), buttons.size());
                Set<String> texts = new HashSet<>();
                for (int i = 0; i < buttons.size(); i++) {
                    assertEquals(name, i, buttons.get(i).getIdentifier());
                    // No two buttons may show the same text, or the player could not tell the
                    // answers apart.
                    assertTrue(name + " shows twice " + buttons.get(i).getText(), texts.add(buttons.get(i).getText()));
                }
                if (!q.isBonus()) {
                    // a game's questions are saved with it (the bonus question is not)
                    AbstractQuestion restored = parcelled(q);
                    judge(restored, showAsMainActivity(restored, name + " restored"), name + " restored");
                }
                judge(q, buttons, name);
            }
        }
    }

    // Rule: the true/false album-year question names the album (not the title) and is judged by its year.
    @Test
    public void trueFalseAlbumYearNamesTheAlbumAndJudgesByItsYear() {
        // Groups: 1 is the album name, 2 the relation and 3 the year; $ forces the question mark
        // to end the text.
        Pattern asked = Pattern.compile("Was the album \"(.+)\" released (in|after|before) (\\d+)\\?$");
        Set<String> relations = new TreeSet<>();
        for (int round = 0; round < 40; round++) {
            AbstractQuestion q = new QuestionTrueFalseAlbumYear().prepareQuestion(motor, 2, 10, true, false, false);
            Matcher m = asked.matcher(q.getQuestion());
            assertTrue(q.getQuestion(), m.find());
            MusicData album = q.getMusicData()[0];
            assertEquals(album.ALBUM, m.group(1));
            int year = Integer.parseInt(m.group(3));
            // For example, an album from 1995 asked "after 1990" holds, so the button at
            // getRightChoice must read "True".
            boolean holds = m.group(2).equals("in") ? album.year == year
                    : m.group(2).equals("after") ? album.year > year : album.year < year;
            relations.add(m.group(2));
            List<AbstractElement> buttons = showAsMainActivity(q, q.getQuestion());
            assertEquals(holds ? "True" : "False", buttons.get(q.getRightChoice()).getText());
            // 1 - getRightChoice picks the other of the two choices, 0 or 1, so this is always the
            // wrong answer.
            Result wrong = q.submitAnswer(1 - q.getRightChoice());
            assertFalse(wrong.isCorrect());
            // a false statement is explained with the album's real year
            assertEquals(holds ? "" : "The right year is: " + album.year, wrong.getDescription());
        }
        // Forty rounds are expected to draw all three relations; a random draw that misses one
        // would fail the test.
        assertEquals(3, relations.size());
    }

    // Rule: the true/false year questions show the cover only when asked for it, and their difficulty counts that.
    @Test
    public void trueFalseYearQuestionsShowTheCoverOnlyWhenAsked() {
        for (AbstractQuestion q : new AbstractQuestion[]{new QuestionTrueFalseAlbumYear(), new QuestionTrueFalseTitleYear()}) {
            for (boolean cover : new boolean[]{true, false}) {
                // The same instance is prepared again for each setting, so each result reflects
                // the latest prepareQuestion only.
                q.prepareQuestion(motor, 2, 10, cover, false, false);
                String name = q.getClass().getSimpleName() + " cover " + cover;
                assertEquals(name, cover, q.getView().searchView("album") != null);
                // The cover makes the question one step easier: 3 with it, 4 without.
                assertEquals(name, cover ? 3 : 4, q.getDifficulty());
            }
        }
    }

    // Rule: with a thin library only the questions it can feed are offered, they still play, and there is no bonus;
    // nor is a bonus on years offered when too few titles or albums have a year.
    @Test
    public void thinLibraryOffersOnlyTheQuestionsItCanFeed() throws Exception {
        File tsv = temp.newFile("thin.tsv");
        // This header has no is_music column, yet all three rows load, as the size check below
        // confirms.
        Files.write(tsv.toPath(), ("title\tartist\talbum\tyear\tduration_ms\tpath\tgenre\n"
                + "Alpha Song\tAnn Arbor\tFirst Light\t1990\t200000\t/sdcard/Music/a.mp3\tRock\n"
                + "Beta Song\tAnn Arbor\tFirst Light\t1990\t210000\t/sdcard/Music/b.mp3\tRock\n"
                + "Gamma Song\tBo Brant\tSecond Wind\t\t220000\t/sdcard/Music/c.mp3\tPop\n")
                .getBytes(StandardCharsets.UTF_8));
        DeviceStandIns.install(tsv.getPath());
        assertTrue(MusicLoad.loadMusic(menu, null));
        assertEquals(3, MusicMaps.getMusicDataSize());

        List<Class<?>> all = new ArrayList<>(classes("questionClasses"));
        all.addAll(classes("bonusClasses"));
        Set<String> available = offered(all);
        // three titles and durations, two artists and albums, one real year: nothing that needs four, or two years
        assertEquals(new TreeSet<>(Arrays.asList("QuestionCompareTitleDuration", "QuestionTrueFalseAlbumArtist",
                "QuestionTrueFalseAlbumListen", "QuestionTrueFalseAlbumTitle", "QuestionTrueFalseArtistTitle",
                "QuestionTrueFalseTitleListen")), available);

        // Twelve questions come from only six classes, so a class may be drawn more than once.
        List<AbstractQuestion> drawn = QuestionHandler.getListQuestionGeneric(12);
        assertEquals(12, drawn.size());
        for (AbstractQuestion q : drawn) {
            assertTrue(q.getClass().getSimpleName(), available.contains(q.getClass().getSimpleName()));
            List<AbstractElement> buttons = showAsMainActivity(q, q.getClass().getSimpleName());
            judge(q, buttons, q.getClass().getSimpleName());
        }
        // Without enough data no bonus class is available, and getQuestionBonus returns null
        // instead of failing.
        assertNull(QuestionHandler.getQuestionBonus());
        // a range is met by the classes whose own range meets it: 0-1 by the album-artist one (1-2)
        assertEquals(3, QuestionHandler.getListQuestionDifficultyRange(0, 1, 3).size());

        // nine years, all on one title and album: no bonus question on years is offered, the others play
        StringBuilder rows = new StringBuilder("title\tartist\talbum\tyear\tduration_ms\tpath\tgenre\n");
        for (int i = 0; i < 24; i++) {
            // Rows 0 to 8 share one title, artist and album with years 1990 to 1998. Rows 9 to 23
            // have their own title and album but an empty year. Lengths run from 150000 ms for row
            // 0 to 173000 ms for row 23.
            rows.append(i < 9 ? "Echo\tAnn Arbor\tEcho Live\t" + (1990 + i) : "Song " + i + "\tBo Brant\tAlbum " + i + "\t")
                    .append("\t").append(150000 + i * 1000).append("\t/sdcard/Music/s").append(i).append(".mp3\tRock\n");
        }
        Files.write(tsv.toPath(), rows.toString().getBytes(StandardCharsets.UTF_8));
        DeviceStandIns.install(tsv.getPath());
        assertTrue(MusicLoad.loadMusic(menu, null));
        assertEquals(new TreeSet<>(Arrays.asList("QuestionMultipleAlbumFromArtist", "QuestionMultipleTitleFromAlbum",
                "QuestionMultipleTitleFromArtist", "QuestionMultipleTitleFromDuration", "QuestionSortDurationTitle")),
                offered(classes("bonusClasses")));
        for (int i = 0; i < 10; i++) {
            // A null result would fail here by throwing, so each of the ten draws must find an
            // available bonus class.
            assertTrue(QuestionHandler.getQuestionBonus().isBonus());
        }
    }

    // Rule: QuestionHandler picks by difficulty: exact level, comparisons, ranges, and the bonus set for the bonus phase.
    @Test
    public void handlerChoosesByDifficultyAndBonusFromTheBonusSet() {
        List<Class<?>> standard = classes("questionClasses");
        List<Class<?>> bonus = classes("bonusClasses");
        // compare(value, level, cmp) reads "value cmp level"
        String[] truth = {"EQ:3", "NE:1245", "GT:45", "GE:345", "LT:12", "LE:123"};
        for (String t : truth) {
            COMPARATOR cmp = COMPARATOR.valueOf(t.substring(0, 2));
            for (int value = 1; value <= 5; value++) {
                // Searching from index 3 skips the comparator and colon. For example, in "GE:345"
                // value 4 is found, so compare(4, 3, GE) must be true, while 2 is not found and
                // must be false.
                assertEquals(t + " " + value, t.indexOf(String.valueOf(value), 3) > 0, QuestionHandler.compare(value, 3, cmp));
            }
        }
        // only classes whose min..max range can meet the asked level are drawn
        for (int level = 1; level <= 5; level++) {
            for (COMPARATOR cmp : new COMPARATOR[]{COMPARATOR.EQ, COMPARATOR.GE, COMPARATOR.LT}) {
                for (AbstractQuestion q : QuestionHandler.getListQuestionDifficulty(level, cmp, 6)) {
                    String name = q.getClass().getSimpleName() + " " + cmp + " " + level;
                    assertTrue(name, standard.contains(q.getClass()));
                    // A class can reach EQ when its range contains the level, GE when its maximum
                    // reaches the level, and LT when its minimum lies below the level.
                    boolean reachable = cmp == COMPARATOR.EQ ? q.getMinDifficulty() <= level && level <= q.getMaxDifficulty()
                            : cmp == COMPARATOR.GE ? q.getMaxDifficulty() >= level : q.getMinDifficulty() < level;
                    assertTrue(name, reachable);
                }
            }
        }
        // This call takes no comparator; it must still fill ten questions at both a middle and the
        // top level.
        assertEquals(10, QuestionHandler.getListQuestionDifficulty(3, 10).size());
        assertEquals(10, QuestionHandler.getListQuestionDifficulty(5, 10).size());
        // a range is met by the classes whose own range meets it
        int[][] ranges = {{0, 1}, {1, 2}, {3, 4}, {4, 5}};
        for (int[] r : ranges) {
            List<AbstractQuestion> list = QuestionHandler.getListQuestionDifficultyRange(r[0], r[1], 6);
            for (AbstractQuestion q : list) {
                assertTrue(q.getClass().getSimpleName() + " in " + r[0] + "-" + r[1],
                        q.getMinDifficulty() <= r[1] && q.getMaxDifficulty() >= r[0]);
            }
            // Only ranges starting above 0 must fill all six; 0-1 may return fewer because few
            // classes reach that low.
            if (r[0] > 0) assertEquals(6, list.size());
        }
        // The first argument caps the result (6 even at 40), while small second arguments bring it
        // down, to 2 at 3 and at 1.
        assertEquals(4, QuestionHandler.getMaxNumChoices(6, 5));
        assertEquals(2, QuestionHandler.getMaxNumChoices(6, 3));
        assertEquals(2, QuestionHandler.getMaxNumChoices(4, 1));
        assertEquals(6, QuestionHandler.getMaxNumChoices(6, 40));
        Set<Class<?>> bonusSeen = new HashSet<>();
        for (int i = 0; i < 40; i++) {
            AbstractQuestion q = QuestionHandler.getQuestionBonus();
            assertTrue(q.getClass().getName(), bonus.contains(q.getClass()) && q.isBonus());
            assertTrue(q.getTime() > 0);
            bonusSeen.add(q.getClass());
        }
        // Forty random draws must show more than one bonus class; one class every time would mean
        // the choice is not spread.
        assertTrue(bonusSeen.size() > 1);
        for (AbstractQuestion q : QuestionHandler.getListQuestionGeneric(30)) {
            assertTrue(q.getClass().getName(), standard.contains(q.getClass()) && !q.isBonus());
        }
    }

    // Rule: the view builder keeps each table cell's own size, and the sides of a directional view
    // show with a width of 0 (unset), whether both sides are there or only the right one.
    @Test
    public void builtViewsKeepEachCellsSizeAndShowDirectionalSides() {
        AbstractView table = new AbstractView(AbstractView.enumDisposition.TABLE, 1, "table");
        table.setTableDisposition(1, 2);
        // Two columns in one row: the first has a fixed width of 300, the second width 0.
        table.addElement(text(2, 300));
        table.addElement(text(3, 0));
        // The table's first child is its row, whose children are the two cells in order.
        ViewGroup row = (ViewGroup) ((ViewGroup) ViewsBuilder.buildView(table, menu)).getChildAt(0);
        LinearLayout.LayoutParams own = (LinearLayout.LayoutParams) row.getChildAt(0).getLayoutParams();
        LinearLayout.LayoutParams share = (LinearLayout.LayoutParams) row.getChildAt(1).getLayoutParams();
        assertEquals(300, own.width);
        assertEquals(0f, own.weight, 0);
        assertEquals(0, share.width);
        // The fixed cell keeps its pixel width and gets no weight. The width-0 cell is given width
        // 0 and a weight of 0.5, so it shares the row's space.
        assertEquals(0.5f, share.weight, 0);

        for (boolean left : new boolean[] {true, false}) {
            AbstractView sides = new AbstractView(AbstractView.enumDisposition.DIRECTIONAL, 4, "sides");
            if (left) sides.setLeftElement(text(5, 0));
            sides.setRightElement(text(6, 0));
            ViewGroup middle = (ViewGroup) ((ViewGroup) ViewsBuilder.buildView(sides, menu)).getChildAt(0);
            // Only the sides that were set are added, so there are two children with a left
            // element and one without.
            assertEquals(left ? 2 : 1, middle.getChildCount());
            for (int i = 0; i < middle.getChildCount(); i++) {
                assertEquals(LayoutParams.WRAP_CONTENT, middle.getChildAt(i).getLayoutParams().width);
            }
        }
    }

    private static AbstractElement text(int id, int width) {
        AbstractElement e = new AbstractElement(AbstractElement.enumElementType.TEXT, id, "cell" + id);
        e.setText("Cell " + id);
        // A width of 0 is how a cell asks to share the row rather than keep its own size; the
        // height is always 100.
        e.setDimension(width, 100);
        return e;
    }

    // Job: a game saved in a Bundle (as MainActivity does on rotation) comes back whole: type, score, lives, questions, experience.
    @Test
    public void everyGameTypeSurvivesItsParcel() {
        AbstractGame[] games = {new GameStandard(), new GameSpeed(), new GameEndurance(), new GameDeath()};
        for (AbstractGame game : games) {
            String name = game.getGameType().toString();
            List<AbstractQuestion> questions = game.prepareQuestions();
            assertFalse(name, questions.isEmpty());
            // The sequence is: right, right, wrong, right. The current run is 1 after the wrong
            // answer and the best run is 2; the correct count is 3; one nextQuestion moves the
            // index to 1.
            game.updateScore(350);
            game.updateMaxScore(900);
            game.onRightAnswer(motor, MusicMaps.getMusicData(1));
            game.onRightAnswer(motor, MusicMaps.getMusicData(3));
            game.onWrongAnswer(motor, MusicMaps.getMusicData(5));
            game.onRightAnswer(motor, MusicMaps.getMusicData(7));
            game.nextQuestion();
            game.updateGameCounters();
            // Experience must equal 235 after the same sequence in all four game types.
            assertEquals(name, 235, game.getExperience());

            Bundle saved = new Bundle();
            AbstractGame.saveData(saved, game);
            // The Bundle goes through a real Parcel, so only what the game saves comes back, not
            // the objects still held in memory.
            Bundle read = AppTestSupport.throughParcel(saved, AbstractGame.class.getClassLoader());
            // loadData needs the motor, because the restored game and its questions need one to
            // work.
            AbstractGame back = AbstractGame.loadData(read, motor);

            assertSame(name, game.getClass(), back.getClass());
            assertEquals(name, game.getGameType(), back.getGameType());
            assertEquals(name, 350, back.getScore());
            assertEquals(name, 900, back.getMaxScore());
            assertEquals(name, game.getActualLive(), back.getActualLive());
            assertEquals(name, 1, back.getRow());
            assertEquals(name, 2, back.getBestRow());
            assertEquals(name, 3, back.getCorrectAnswers());
            assertEquals(name, 1, back.getActualQuestionIndex());
            assertEquals(name, 235, back.getExperience());
            assertEquals(name, game.getShareText()[1], back.getShareText()[1]);
            assertEquals(name, questions.size(), backQuestions(back).size());
            for (int i = 0; i < questions.size(); i++) {
                AbstractQuestion q = questions.get(i);
                AbstractQuestion b = backQuestions(back).get(i);
                // Restored questions must be equal by the class's own equals, point at the same
                // song, and still accept their right choice.
                assertEquals(name + " question " + i, q, b);
                assertEquals(name + " question " + i, q.getRightMusicData().TITLE, b.getRightMusicData().TITLE);
                assertTrue(name + " question " + i, b.submitAnswer(b.getRightChoice()).isCorrect());
            }
            if (game instanceof GameDeath) {
                // GameDeath also saves a private diff field, read by reflection, which must come
                // back as 1.
                assertEquals(1, (int) ReflectionHelpers.getField(back, "diff"));
            }
        }
        // Checks the original GameSpeed instance, not its copy: it must hold 2 lives after this
        // sequence.
        assertEquals(2, games[1].getActualLive());
    }

    /** Builds the question's views as MainActivity.buildLayout does and returns its choice buttons. */
    private List<AbstractElement> showAsMainActivity(AbstractQuestion q, String name) {
        AbstractView view = q.getView();
        // The element views read below exist only after buildView, so it must come first.
        assertNotNull(name, ViewsBuilder.buildView(view, menu));
        if (q.hasAlbumImage()) {
            AbstractView album = view.searchView("album");
            assertNotNull(name + " album view", album);
            // A comparison shows two covers with two progress bars; every other question shows
            // one.
            String[] names = q.getType() == QUESTION_TYPE.COMPARE
                    ? new String[]{"progress1", "album1", "progress2", "album2"} : new String[]{"progress", "album"};
            for (String element : names) {
                assertNotNull(name + " " + element, album.searchElement(element).getView());
            }
            for (String element : names) {
                if (element.startsWith("album")) {
                    // Each cover element carries the MusicData whose art it shows.
                    assertTrue(name, album.searchElement(element).getContent() instanceof MusicData);
                }
            }
        }
        AbstractView choices = view.searchView("choices");
        assertNotNull(name + " choices", choices);
        List<AbstractElement> buttons = new ArrayList<>();
        // Buttons are collected in getAllElements order, which the identifier check in the caller
        // expects to be 0, 1, 2 ….
        for (AbstractElement e : choices.getAllElements()) {
            if (e.getType() == AbstractElement.enumElementType.BUTTON) {
                assertTrue(name, e.getView() instanceof Button);
                assertEquals(name, e.getText(), ((Button) e.getView()).getText().toString());
                buttons.add(e);
            }
        }
        return buttons;
    }

    /** Taps the right answer and the wrong ones as a player does (performClick) and checks how they are judged. */
    private void judge(AbstractQuestion q, List<AbstractElement> buttons, String name) {
        // Set again so that both an original and a parcel-restored question report to this Motor.
        q.setMotor(motor);
        if (q.getType() == QUESTION_TYPE.SORT) {
            List<Integer> order = new ArrayList<>(q.getRightChoices());
            // For a sort question the last item in the right order is tapped first and must be
            // wrong. The rest are then tapped in order and each must be right; for example, with
            // order 2, 0, 3, 1 the taps are 1 (wrong), then 2, 0 and 3.
            int last = order.remove(order.size() - 1);
            assertFalse(name + " last first", tap(buttons.get(last), q).isCorrect());
            for (int id : order) {
                assertTrue(name + " in order " + id, tap(buttons.get(id), q).isCorrect());
            }
        } else if (q.getType() == QUESTION_TYPE.MULTIPLE) {
            List<Integer> right = new ArrayList<>(q.getRightChoices());
            for (AbstractElement b : buttons) {
                // In a multiple-answer question every button is judged on its own: right exactly
                // when its identifier is among the right choices.
                assertEquals(name + " choice " + b.getIdentifier(), right.contains(b.getIdentifier()), tap(b, q).isCorrect());
            }
        } else {
            for (AbstractElement b : buttons) {
                assertEquals(name + " choice " + b.getIdentifier(), b.getIdentifier() == q.getRightChoice(), tap(b, q).isCorrect());
            }
            // With one right answer, running out of time must count as a wrong answer.
            assertFalse(name + " time out", q.stopTimer().isCorrect());
        }
    }

    private Result tap(AbstractElement button, AbstractQuestion q) {
        motor.clicked = null;
        // performClick returns true only when a click listener is attached, and that listener must
        // pass this same element to submitAction.
        assertTrue(button.getView().performClick());
        assertSame(button, motor.clicked);
        // as MainActivity.submitAction: the tapped element's identifier is the answer
        return q.submitAnswer(motor.clicked.getIdentifier());
    }

    private static AbstractQuestion parcelled(AbstractQuestion q) {
        Parcel parcel = Parcel.obtain();
        // Flags 0 write the question plainly; setDataPosition(0) rewinds the parcel so the read
        // starts at what was just written.
        parcel.writeParcelable(q, 0);
        parcel.setDataPosition(0);
        AbstractQuestion back = parcel.readParcelable(AbstractQuestion.class.getClassLoader());
        // recycle returns the Parcel to Android's pool; the restored object is already built by
        // then.
        parcel.recycle();
        assertNotNull(q.getClass().getSimpleName(), back);
        assertSame(q.getClass(), back.getClass());
        assertEquals(q.getClass().getSimpleName(), q, back);
        // The right choices are compared separately, because a sort or multiple-answer question is
        // judged on that list.
        assertEquals(q.getClass().getSimpleName(), q.getRightChoices(), back.getRightChoices());
        return back;
    }

    @SuppressWarnings("unchecked")
    private static List<AbstractQuestion> backQuestions(AbstractGame game) {
        // Reads the game's private question list, since the checks need the restored questions
        // themselves.
        return (List<AbstractQuestion>) ReflectionHelpers.getField(game, "questions");
    }

    /** The simple names of the classes whose questions the loaded library can feed. */
    private static Set<String> offered(List<Class<?>> classes) throws Exception {
        Set<String> available = new TreeSet<>();
        for (Class<?> cl : classes) {
            // A new instance per class, so each answers isAvailable against the library loaded at
            // that moment.
            if (((AbstractQuestion) cl.newInstance()).isAvailable()) available.add(cl.getSimpleName());
        }
        return available;
    }

    @SuppressWarnings("unchecked")
    private static List<Class<?>> classes(String field) {
        // Reads QuestionHandler's private static lists by name; renaming those fields breaks every
        // test that uses this.
        return (List<Class<?>>) ReflectionHelpers.getStaticField(QuestionHandler.class, field);
    }

    /** The game motor a question talks to (MainActivity in the app): songs from MusicMaps, taps recorded. */
    private static final class Motor implements MusicMotorInterface {
        AbstractElement clicked;

        @Override public void play(MusicData d) { }
        @Override public void play(MusicData d, float position, float volume) { }
        /**
         * Songs come straight from MusicMaps, so questions draw from whichever library the test
         * loaded last.
         */
        @Override public MusicData getMusic(int position) { return MusicMaps.getMusicData(position); }
        @Override public MusicData getRandomMusic() { return MusicMaps.getRandomMusicData(); }
        /**
         * The timer always reads 0, and the play, pause and stop calls do nothing, so no audio or
         * timing affects the judging.
         */
        @Override public float getActualTimer() { return 0; }
        @Override public int getCount() { return MusicMaps.getMusicDataSize(); }
        @Override public void pause() { }
        @Override public void resume() { }
        @Override public void stop(boolean changeMusic) { }
        @Override public void setEnded(AbstractGame.END_TYPE endType) { }
        /**
         * Only records the tapped element; tap reads it back and submits its identifier itself.
         */
        @Override public void submitAction(AbstractElement actor) { clicked = actor; }
        @Override public void playSample(MusicData data, float quality) { }
    }
}
