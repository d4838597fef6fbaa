/*
 * Robolectric tests of the main menu: its sub-menus, exit and warning dialogs, background music,
 * messages, game start, tutorial, info sharing and ad banner. Each test opens a MenuActivity
 * through AppTestSupport, then advances the app's clock with run or waitFor in steps of at most 16
 * ms so handlers, animations and the shadow media player progress as they would on a device.
 * Popups are found by scanning WindowManagerGlobal's root views for application panel windows that
 * show a given text, and are clicked by the visible label. setUp resets static fields of
 * MenuActivity and TutorialActivity before each test, since static values outlive an activity
 * within the test process.
 */
package com.obritix.games.mymusicquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.MainActivity;
import com.obritix.games.mymusicquiz.activities.MenuActivity;
import com.obritix.games.mymusicquiz.activities.SongsManagementActivity;
import com.obritix.games.mymusicquiz.activities.StatisticsActivity;
import com.obritix.games.mymusicquiz.activities.TutorialActivity;
import com.obritix.games.mymusicquiz.entities.games.AbstractGame;
import com.obritix.games.mymusicquiz.host.DeviceStandIns;
import com.obritix.games.mymusicquiz.host.LibraryFile;
import com.obritix.games.mymusicquiz.host.ShadowDexFile;
import com.obritix.games.mymusicquiz.utils.AnimationUtils;
import com.obritix.games.mymusicquiz.utils.DialogUtils;
import com.obritix.games.mymusicquiz.utils.MessageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexFile.class)
public class MenuTest {

    /**
     * The store link every share Intent is expected to carry.
     */
    private static final String LINK = "https://play.google.com/store/apps/details?id=com.obritix.games.mymusicquiz";

    /**
     * Replaced by each openMenu call, so a test that destroys the menu and opens it again works on
     * the new instance.
     */
    private ActivityController<MenuActivity> controller;
    private MenuActivity menu;

    @Before
    public void setUp() {
        AppTestSupport.freshPhone();
        // A cold process also starts with the menu's static flags false.
        for (String flag : new String[] {"isMusicPlaying", "isMenuChanging", "isMusicErrorShown", "isGameStarting"}) {
            // Each flag is set by name through reflection, so a renamed field fails here at setUp.
            ReflectionHelpers.setStaticField(MenuActivity.class, flag, false);
        }
        // The tutorial's demo state is static, so it is put back to 3 lives, no bonus, no answer
        // and a full timer that tutorialPlaysItsDemoUntilBack reads its steps from.
        ReflectionHelpers.setStaticField(TutorialActivity.class, "actualLife", 3);
        ReflectionHelpers.setStaticField(TutorialActivity.class, "actualBonus", 0);
        ReflectionHelpers.setStaticField(TutorialActivity.class, "actualAnswer", 0);
        ReflectionHelpers.setStaticField(TutorialActivity.class, "timer", 10f);
    }

    // Job 2: New game and Options open their menus, Back returns, Exit asks and finishes on yes.
    @Test
    public void menusOpenAndCloseAndExitIsConfirmed() {
        openMenu();
        assertEquals(Arrays.asList("New game", "Options", "Exit"), menuItems());
        assertTrue(item("New game").isEnabled());

        tapItem("New game");
        assertEquals(Arrays.asList("Standard", "Speed", "Endurance", "Sudden death", "Back"), menuItems());
        tapItem("Back");
        assertEquals(Arrays.asList("New game", "Options", "Exit"), menuItems());

        tapItem("Options");
        assertEquals(Arrays.asList("Info", "Tutorial", "Statistics", "Manage songs", "Back"), menuItems());
        tapItem("Tutorial");
        // Each option starts one activity while the menu stays on Options, so the next item can be
        // clicked on the same screen.
        assertEquals(TutorialActivity.class.getName(), AppTestSupport.nextStarted(menu).getComponent().getClassName());
        tapItem("Statistics");
        assertEquals(StatisticsActivity.class.getName(), AppTestSupport.nextStarted(menu).getComponent().getClassName());
        tapItem("Manage songs");
        assertEquals(SongsManagementActivity.class.getName(), AppTestSupport.nextStarted(menu).getComponent().getClassName());
        tapItem("Back");

        tapItem("Exit");
        View dialog = window("Are you sure you want to quit?");
        assertNotNull(dialog);
        assertNotNull(find(dialog, "Quit"));
        // The platform's string is used so the label matches the dialog's button in any locale.
        tap(dialog, menu.getString(android.R.string.no));
        assertNull(window("Are you sure you want to quit?"));
        assertFalse(menu.isFinishing());

        tapItem("Exit");
        tap(window("Are you sure you want to quit?"), menu.getString(android.R.string.yes));
        assertTrue(menu.isFinishing());
    }

    // Rule: the back key closes an open dialog first, goes up from a sub-menu, and asks to exit at the top.
    @Test
    public void backKeyGoesUpOneLevel() {
        openMenu();
        tapItem("New game");
        tapItem("Speed");
        // The start button only shows once a game type has been chosen.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.butStart).getVisibility());
        back();
        // The slide back up takes time; items read before it ends would still be those of the
        // sub-menu.
        run(3000);
        assertEquals(Arrays.asList("New game", "Options", "Exit"), menuItems());
        assertNull(window("Are you sure you want to quit?"));
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.butStart).getVisibility());
        tapItem("New game");
        // The chosen type stays second, now under its own label.
        assertEquals("the chosen type's label comes back", "Speed", menuItems().get(1));
        back();
        run(3000);

        // At the top level back opens the exit dialog; a second back only closes it, and the menu
        // stays open.
        back();
        assertNotNull(window("Are you sure you want to quit?"));
        back();
        assertNull(window("Are you sure you want to quit?"));
        assertFalse(menu.isFinishing());
        assertEquals(Arrays.asList("New game", "Options", "Exit"), menuItems());
    }

    // Rule: with fewer than 20 songs the menu disables New game and warns, once per process.
    @Test
    public void smallLibraryDisablesNewGameAndWarnsOnce() throws Exception {
        // The default library has 2 header lines, so keeping 2 + 19 lines leaves 19 songs, one
        // below the limit of 20.
        List<String> lines = Files.readAllLines(new File(DeviceStandIns.DEFAULT_LIBRARY).toPath(), StandardCharsets.UTF_8);
        File small = File.createTempFile("library", ".tsv");
        small.deleteOnExit();
        Files.write(small.toPath(), lines.subList(0, 2 + 19), StandardCharsets.UTF_8); // 2 header lines, 19 songs
        // Installed before openMenu so the menu's song count reads the small library.
        DeviceStandIns.install(small.getPath());

        openMenu();
        assertFalse(item("New game").isEnabled());
        View warning = window("To play you need at least 20 songs");
        assertNotNull(warning);
        assertNotNull(find(warning, "Warning"));
        tap(warning, menu.getString(android.R.string.ok));
        assertNull(window("To play you need at least 20 songs"));

        // Pause and resume run the menu's check again; New game stays disabled while the warning
        // does not come back, since it is shown once per process.
        controller.pause().resume();
        run(4000);
        assertFalse(item("New game").isEnabled());
        assertNull(window("To play you need at least 20 songs"));
    }

    // Job 3: on the menu a sample of a library song plays, with a "Now playing" message naming it.
    @Test
    public void menuMusicPlaysASampleAndSaysWhatPlays() {
        openMenu();
        // Up to 30 s of app time for the first sample to start and its message to appear.
        assertTrue(waitFor(() -> playing() && window("Now playing:") != null, 30000));
        LibraryFile.Song song = songAt(shadowOf(player()).getDataSource());
        assertNotNull("the sample is a library song", song);
        assertNotNull(window("Now playing: " + song.title + " by " + song.artist));
        int position = player().getCurrentPosition();
        // The sample starts at least a tenth into the song; for a 200000 ms song the position must
        // lie in 20000 to 199999.
        assertTrue("a sample from inside the song: " + position, position >= song.durationMs / 10 && position < song.durationMs);

        // Up to 25 s for the sample to end by itself, then up to 10 s for the next one to start
        // with its message.
        assertTrue("the sample ends by itself", waitFor(() -> !playing(), 25000));
        assertTrue("and another follows", waitFor(() -> playing() && window("Now playing:") != null, 10000));
    }

    // Rule: a message shown while another is on screen waits until that one has closed on its own
    // time; a loading dialog can hide its button before any other use of it.
    @Test
    public void messagesTakeTurnsAndALoadingDialogHidesItsButton() {
        openMenu();
        assertTrue(waitFor(() -> window("Now playing:") != null, 30000));
        // as the menu shows its own: at the bottom, for 3.5 s, after 0.5 s
        MessageUtils.createMessage("Shuffle on", R.drawable.icon_note).show(4, 3500, 500);
        // 600 ms passes the 500 ms delay, so the second message would be visible by now had it not
        // waited.
        run(600);
        assertNull("not over the first", window("Shuffle on"));
        assertTrue("the first closes on time", waitFor(() -> window("Now playing:") == null, 3500));
        assertTrue("then the second shows", waitFor(() -> window("Shuffle on") != null, 7000));
        assertTrue("and closes in its turn", waitFor(() -> window("Shuffle on") == null, 4000));

        // hideButton returns the dialog, so the call chains onto createProgressDialog before the
        // dialog is shown or used.
        DialogUtils.PopupProgressDialogWindow loading = DialogUtils.createProgressDialog(
                menu.getString(R.string.loading), menu.getString(R.string.starting_game)).hideButton();
        assertEquals(View.GONE, loading.getButton().getVisibility());
    }

    // Rule: a spot placed by setViewPosition, moved with only its end given, moves from where it stands.
    @Test
    public void aPlacedSpotMovesFromWhereItStands() {
        openMenu();
        // The spots array is private, so it is read through reflection; the first spot serves as
        // the moved view.
        ImageView spot = ((ImageView[]) ReflectionHelpers.getField(menu, "spots"))[0];
        AnimationUtils.setViewPosition(spot, 100, 200);
        // Only the end point is passed; a null interpolator is cast so the right overload is
        // chosen.
        AnimationUtils.moveView(spot, new int[] {300, 150}, 1000, (Interpolator) null);
        Animation move = spot.getAnimation();
        // Parent size 1080 × 1920 only serves initialize; the translation checked does not depend
        // on it.
        move.initialize(spot.getWidth(), spot.getHeight(), 1080, 1920);
        Transformation end = new Transformation();
        // The first call starts the animation at now; the second, 1000 ms later, reaches its end
        // state.
        move.getTransformation(SystemClock.uptimeMillis(), end);
        move.getTransformation(SystemClock.uptimeMillis() + 1000, end);
        float[] m = new float[9];
        end.getMatrix().getValues(m);
        // The move is relative to the placed spot: 300 - 100 = 200 in x and 150 - 200 = -50 in y,
        // within a pixel.
        assertEquals(200, m[Matrix.MTRANS_X], 1);
        assertEquals(-50, m[Matrix.MTRANS_Y], 1);
    }

    // Rule: music stops for song management, and a menu opened again in the same process plays again.
    @Test
    public void musicStopsForSongManagementAndComesBackWithTheMenu() {
        openMenu();
        assertTrue(waitFor(this::playing, 30000));
        tapItem("Options");
        tapItem("Manage songs");
        // Up to 25 s for the current sample to end after leaving the menu.
        assertTrue(waitFor(() -> !playing(), 25000));
        // Expected false: a full 30 s of app time passes with no new sample while song management
        // is open.
        assertFalse("no new sample while away", waitFor(this::playing, 30000));
        // Pause and resume as on coming back from song management.
        controller.pause().resume();
        assertTrue("back on the menu the music restarts", waitFor(this::playing, 10000));

        tapItem("Back");
        tapItem("Exit");
        tap(window("Are you sure you want to quit?"), menu.getString(android.R.string.yes));
        // After exit the menu is destroyed; openMenu then builds a fresh one in the same process,
        // where MenuActivity's statics keep the values the first menu left.
        controller.pause().stop().destroy();
        openMenu();
        assertTrue("the menu opened again plays music", waitFor(this::playing, 30000));
    }

    // Rule: a menu closed (a rotation, say) while its sample fades out leaves no fade running on:
    // the volume comes back as it was.
    @Test
    public void menuClosedWhileItsSampleFadesOutGivesTheVolumeBack() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Flags 0 set the volume without any UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        openMenu();
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Waits until the fade has lowered the volume below 10 while the sample plays.
        assertTrue(waitFor(() -> playing() && audio.getStreamVolume(AudioManager.STREAM_MUSIC) < 10, 25000));
        controller.pause().stop().destroy();
        // Three seconds after destroy give any fade left running time to change the volume.
        run(3000);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // Job 4: choose a game type, read its description, start; the first start offers the tutorial.
    @Test
    public void chooseTypeAndStartFirstGameThroughTheTutorial() {
        openMenu();
        tapItem("New game");
        tapItem("Standard");
        // Once a type is chosen the first item shows that type's description.
        assertEquals("15 questions against the clock.\nAnswer in a row for bonus points!", menuItems().get(0));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.butStart).getVisibility());

        menu.findViewById(R.id.butStart).performClick();
        View offer = window("This is your first game. Would you like to see the tutorial first?");
        assertNotNull(offer);
        // The first-game flag is stored as soon as the offer shows, before any answer.
        assertTrue(prefs().getBoolean("ALREADY_PLAY", false));
        tap(offer, menu.getString(android.R.string.yes));
        IntentForResult tutorial = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), tutorial.intent.getComponent().getClassName());
        assertEquals(MenuActivity.REQUEST_TUTORIAL, tutorial.requestCode);

        // Delivers the tutorial's result as if it had ended with RESULT_OK, which makes the menu
        // go on to the game.
        shadowOf(menu).receiveResult(tutorial.intent, Activity.RESULT_OK, null);
        assertEquals("the loading splash covers the menu", View.VISIBLE, menu.findViewById(R.id.splash).getVisibility());
        // The game Intent only comes after the splash, hence the 3 s of clock.
        run(3000);
        IntentForResult game = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), game.intent.getComponent().getClassName());
        assertEquals(MenuActivity.REQUEST_GAME, game.requestCode);
        assertEquals(AbstractGame.GAME_TYPE.STANDARD, game.intent.getSerializableExtra("GAME_TYPE"));
    }

    // Job 14: the tutorial loops its demo (lives, bonus, answers, timer bars) until back closes it.
    @Test
    public void tutorialPlaysItsDemoUntilBack() {
        openMenu();
        tapItem("Options");
        tapItem("Tutorial");
        // Robolectric does not launch started activities, so the tutorial is built from the Intent
        // the menu sent.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, AppTestSupport.nextStarted(menu)).setup().get();
        assertNotNull(find(tutorial.getWindow().getDecorView(), "True"));
        assertNotNull(find(tutorial.getWindow().getDecorView(), "False"));

        int[] lives = {R.id.life_1, R.id.life_2, R.id.life_3};
        // Rows are the expected state at each of the four demo steps: life alphas, bonus drawable
        // and the left and right answer backgrounds.
        int[][] shownLives = {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {1, 1, 1}};
        int[] bonus = {R.drawable.bonus_2, R.drawable.bonus_4, R.drawable.bonus_8, R.drawable.empty};
        int d = R.drawable.borders_button_default;
        int[][] answers = {{d, d}, {R.drawable.borders_answer_correct, d}, {d, R.drawable.borders_answer_wrong}, {d, d}};
        // Waits 1500 + 1100 ms so the first check falls inside the demo's first step; later steps
        // follow every 1200 ms.
        run(1500 + 1100);
        double barsAtStart = meanBar(tutorial);
        for (int step = 0; step < 4; step++) {
            for (int i = 0; i < 3; i++) {
                assertEquals("step " + step + " life " + i, shownLives[step][i], shownAlpha(tutorial.findViewById(lives[i])), 0.01);
            }
            // The bonus background is a TransitionDrawable; layer 1 is the drawable it changes to,
            // the one shown at the end.
            Drawable shown = ((TransitionDrawable) tutorial.findViewById(R.id.bonus).getBackground()).getDrawable(1);
            assertEquals("step " + step + " bonus", bonus[step], shadowOf(shown).getCreatedFromResId());
            assertEquals("step " + step + " left", answers[step][0], shadowOf(tutorial.findViewById(R.id.buttonLeft).getBackground()).getCreatedFromResId());
            assertEquals("step " + step + " right", answers[step][1], shadowOf(tutorial.findViewById(R.id.buttonRight).getBackground()).getCreatedFromResId());
            run(1200);
        }
        // Another 2400 ms lets the timer run down before the bars are read again.
        run(2400);
        assertTrue("the timer bars start high: " + barsAtStart, barsAtStart > 7);
        assertTrue("and fall as the time runs out: " + meanBar(tutorial), meanBar(tutorial) < 4);

        // The tutorial finishes on the back key's down event alone.
        tutorial.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(tutorial.isFinishing());
    }

    // Rule: declining the tutorial starts the last chosen type; later starts go straight to the game.
    @Test
    public void theLastChosenTypeStartsAndTheTutorialIsOfferedOnce() {
        openMenu();
        tapItem("New game");
        tapItem("Standard");
        // Clicking Speed while Standard is open swaps them: Standard becomes a plain label and
        // Speed's description shows.
        tapItem("Speed");
        assertEquals("Standard", menuItems().get(0));
        assertTrue(menuItems().get(1).startsWith("3 lives and less time for every question."));
        menu.findViewById(R.id.butStart).performClick();
        // Declining the offer starts the type chosen last, here Speed.
        tap(window("Would you like to see the tutorial first?"), menu.getString(android.R.string.no));
        run(3000);
        IntentForResult game = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(AbstractGame.GAME_TYPE.SPEED, game.intent.getSerializableExtra("GAME_TYPE"));

        // RESULT_GAME_NO_END brings the menu back to its top level.
        shadowOf(menu).receiveResult(game.intent, MenuActivity.RESULT_GAME_NO_END, null);
        run(3000);
        assertEquals(Arrays.asList("New game", "Options", "Exit"), menuItems());
        tapItem("New game");
        assertEquals("Speed", menuItems().get(1));
        tapItem("Sudden death");
        menu.findViewById(R.id.butStart).performClick();
        // The first-game flag is already set, so no offer shows and the game starts directly.
        assertNull(window("Would you like to see the tutorial first?"));
        run(3000);
        game = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), game.intent.getComponent().getClassName());
        assertEquals(AbstractGame.GAME_TYPE.DEATH, game.intent.getSerializableExtra("GAME_TYPE"));
    }

    // Job 15: the info dialog shows the credits and text; its share buttons start their Intents.
    @Test
    public void infoDialogSharesTheStoreLink() {
        openMenu();
        tapItem("Options");
        tapItem("Info");
        // The info dialog is found by its credit line.
        View info = window("Music Quiz v. 1.0 created by Marco Verdi");
        assertNotNull(info);
        assertNotNull(find(info, "A quiz on your own music."));
        assertNotNull(find(info, "Questions or ideas? Write to musicquiz@example.com"));

        // Each share button starts one Intent, read in the order of the clicks.
        tap(info, "Twitter");
        Intent twitter = AppTestSupport.nextStarted(menu);
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals(Uri.parse("https://twitter.com/home?status=Download Music Quiz: " + LINK), twitter.getData());
        tap(info, "Google+");
        assertEquals(Uri.parse("https://plus.google.com/share?url=" + LINK), AppTestSupport.nextStarted(menu).getData());
        tap(info, "Facebook");
        Intent facebook = AppTestSupport.nextStarted(menu);
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals(Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + LINK), facebook.getData());
        tap(info, "Gmail");
        Intent mail = AppTestSupport.nextStarted(menu);
        // The mail Intent has an empty mailto address, with subject, link text and an image file
        // as its stream.
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("Music Quiz", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(LINK, mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attached image must exist and be non-empty on disk.
        assertTrue("the share image is attached: " + image, new File(image.getPath()).length() > 0);

        tap(info, "Back");
        assertNull(window("Marco Verdi"));
        assertEquals(Arrays.asList("Info", "Tutorial", "Statistics", "Manage songs", "Back"), menuItems());
    }

    // Rule: with the Facebook app installed its share goes to that app; the back key closes the dialog only.
    @Test
    public void infoFacebookShareUsesTheAppAndBackClosesTheDialog() {
        // A ResolveInfo registered for ACTION_SEND text/plain makes the share lookup find an
        // installed app, so the share goes to its package.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.facebook.katana";
        app.activityInfo.name = "com.facebook.katana.ShareActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);

        openMenu();
        tapItem("Options");
        tapItem("Info");
        tap(window("Marco Verdi"), "Facebook");
        Intent facebook = AppTestSupport.nextStarted(menu);
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals(LINK, facebook.getStringExtra(Intent.EXTRA_TEXT));

        // Back closes only the dialog; after the slide the menu still shows Options.
        back();
        assertNull(window("Marco Verdi"));
        run(3000);
        assertEquals(Arrays.asList("Info", "Tutorial", "Statistics", "Manage songs", "Back"), menuItems());
    }

    // Job 19 (banner): the menu's ad banner comes up after its load and slides in and out in turn.
    @Test
    public void adBannerSlidesInAndOut() {
        openMenu();
        View banner = menu.findViewById(R.id.adView);
        // The banner is GONE until its load, then switches between shown and hidden, each turn
        // within 12 s.
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(waitFor(() -> banner.getVisibility() == View.VISIBLE, 12000));
        assertTrue(waitFor(() -> banner.getVisibility() == View.GONE, 12000));
        assertTrue(waitFor(() -> banner.getVisibility() == View.VISIBLE, 12000));
    }

    // ---------------------------------------------------------------------------------------------

    private void openMenu() {
        controller = AppTestSupport.startMenu();
        menu = controller.get();
        // 3 s lets the menu's opening animations and first work settle before a test reads the
        // screen.
        run(3000);
    }

    /** Lets the app's clock run for ms milliseconds, a frame at a time. */
    private static void run(long ms) {
        // Steps of at most 16 ms let each frame's callbacks run; the last step is cut to end
        // exactly at ms, so run(40) idles 16, 16 and 8.
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) AppTestSupport.idleFor(Math.min(16, end - SystemClock.uptimeMillis()));
    }

    /**
     * The app's preferences file named "PREF", where ALREADY_PLAY is checked.
     */
    private android.content.SharedPreferences prefs() {
        return menu.getSharedPreferences("PREF", Activity.MODE_PRIVATE);
    }

    /** The labels of the menu items on screen, top to bottom. */
    private List<String> menuItems() {
        ViewGroup root = menu.findViewById(R.id.rootLayout);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            // The start button shares the layout but is not a menu item, so it is left out.
            if (v instanceof Button && v.getId() != R.id.butStart) items.add(((Button) v).getText().toString());
        }
        return items;
    }

    private Button item(String label) {
        ViewGroup root = menu.findViewById(R.id.rootLayout);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return (Button) v;
        }
        // Fails with the labels on screen so a missing item is easy to spot.
        throw new AssertionError("no menu item " + label + " in " + menuItems());
    }

    /** Clicks a menu item and lets the menu's slide finish. */
    private void tapItem(String label) {
        item(label).performClick();
        run(3000);
    }

    private void back() {
        // Both down and up are sent so the key reaches code that acts on either event.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The popup window on screen (dialog or message) that shows text, or null. */
    private static View window(String text) {
        WindowManagerGlobal wmg = WindowManagerGlobal.getInstance();
        for (String name : wmg.getViewRootNames()) {
            View root = wmg.getRootView(name);
            // Only TYPE_APPLICATION_PANEL roots count as popups, so the activity's own window,
            // whose text could also match, is never returned.
            if (root != null && root.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
                    && find(root, text) != null) return root;
        }
        return null;
    }

    /** A shown TextView under v whose text contains text, or null. */
    private static TextView find(View v, String text) {
        // A view not VISIBLE hides its whole subtree, so text under it never matches.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Matching is by contains, so window("Now playing:") finds a message for any song.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void tap(View root, String label) {
        assertNotNull("no window", root);
        TextView b = find(root, label);
        assertNotNull("no button " + label, b);
        b.performClick();
        // Runs the work the click posted, such as the dialog closing, before the test goes on.
        AppTestSupport.idle();
    }

    /** Lets the app's clock run until the condition holds, at most appMs of it. */
    private static boolean waitFor(BooleanSupplier condition, long appMs) {
        long end = SystemClock.uptimeMillis() + appMs;
        while (!condition.getAsBoolean()) {
            // The condition is checked first, so an already true condition returns at once; a
            // false one costs at most appMs plus one 16 ms step.
            if (SystemClock.uptimeMillis() > end) return false;
            run(16);
        }
        return true;
    }

    /** The alpha a view is drawn with now, its animation included. */
    private static float shownAlpha(View v) {
        Animation a = v.getAnimation();
        if (a == null) return v.getAlpha();
        Transformation t = new Transformation();
        a.getTransformation(SystemClock.uptimeMillis(), t);
        // A running alpha animation does not change getAlpha, so its current value is multiplied
        // in; a life fading out reads near 0.
        return v.getAlpha() * t.getAlpha();
    }

    /** The mean level (0 to 10) of the tutorial's ten timer bars. */
    private static double meanBar(Activity tutorial) {
        int[] bars = {R.id.eq_1, R.id.eq_2, R.id.eq_3, R.id.eq_4, R.id.eq_5, R.id.eq_6, R.id.eq_7, R.id.eq_8, R.id.eq_9, R.id.eq_10};
        List<Integer> levels = Arrays.asList(R.drawable.eq_0, R.drawable.eq_1, R.drawable.eq_2, R.drawable.eq_3, R.drawable.eq_4,
                R.drawable.eq_5, R.drawable.eq_6, R.drawable.eq_7, R.drawable.eq_8, R.drawable.eq_9, R.drawable.eq_10);
        double sum = 0;
        for (int id : bars) {
            // The level is the index of the bar's drawable in levels, eq_0 giving 0 and eq_10
            // giving 10; any other drawable gives -1 and fails the assert.
            int level = levels.indexOf(shadowOf(((ImageView) tutorial.findViewById(id)).getDrawable()).getCreatedFromResId());
            assertTrue(level >= 0);
            sum += level;
        }
        return sum / bars.length;
    }

    private static MediaPlayer player() {
        // The player is a static field of BaseActivity, read through reflection, and null before
        // any music starts.
        return ReflectionHelpers.getStaticField(BaseActivity.class, "mMediaPlayer");
    }

    private boolean playing() {
        MediaPlayer p = player();
        // Only the STARTED state counts; a paused, stopped or completed player is not playing.
        return p != null && shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private static LibraryFile.Song songAt(DataSource source) {
        for (LibraryFile.Song s : DeviceStandIns.library().songs) {
            // Compares the player's data source with each library song's path; null when it
            // matches none.
            if (DataSource.toDataSource(s.path).equals(source)) return s;
        }
        return null;
    }
}
