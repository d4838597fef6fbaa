// Stands in for a person opening the app on a phone: the start runner. It fills the music-library
// stand-in, starts SplashActivity, lets the library load, follows the app to MenuActivity, prints
// what the menu screen shows and writes a screenshot to <build dir>/menu.png (target/menu.png).
// Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dlibrary=file.tsv]
// (Its name does not match surefire's default includes, so a plain `mvn test` skips it.)
package com.obritix.games.mymusicquiz.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obritix.games.mymusicquiz.activities.BaseActivity;
import com.obritix.games.mymusicquiz.activities.MenuActivity;
import com.obritix.games.mymusicquiz.activities.SplashActivity;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexFile.class, qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

    /** Longest wait for the library to load, in looper rounds (a task, or 50 ms of app time). */
    private static final int MAX_LOAD_ROUNDS = 20000;
    /** App time after which the menu's entrance animations are over. */
    private static final Duration MENU_SETTLED = Duration.ofMillis(3500);
    /** Longest app time the menu is left to run before it is printed. */
    private static final Duration MENU_MAX = Duration.ofMillis(10000);

    @Test
    public void start() throws Exception {
        String libraryPath = DeviceStandIns.libraryPath();
        LibraryFile library = DeviceStandIns.install(libraryPath);
        say("Music library: " + new File(libraryPath).getAbsolutePath() + " (" + library.songs.size()
                + " files, " + library.albumArt.size() + " albums, " + library.genres.size() + " genres)");

        ShadowLooper main = shadowOf(Looper.getMainLooper());

        // The app loads the library in an AsyncTask. Its start is held until the splash screen is
        // up, so the runner sees the loading as a person would (it is over in a few milliseconds).
        HeldExecutor held = new HeldExecutor();
        ShadowPausedAsyncTask.overrideExecutor(held);

        say("Starting SplashActivity");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        printTexts("Splash screen", splash.get().getWindow().getDecorView());
        String lastProgress = progressText();
        if (lastProgress != null) say("  loading: " + lastProgress);

        // Background work runs on AsyncTask's own executor from here on; its progress and result
        // come back through the main looper, whose messages are run one by one to follow them.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.release();
        Intent next = null;
        for (int round = 0; round < MAX_LOAD_ROUNDS && next == null; round++) {
            if (!main.isIdle()) {
                main.runOneTask();
            } else if (held.running() > 0) {
                // The loading task runs on a real thread of AsyncTask's serial executor, so the
                // runner waits in real milliseconds while the looper has nothing due, and the app
                // clock does not move meanwhile, unlike on a phone, where time passes as the songs
                // load.
                Thread.sleep(1);
            } else {
                main.idleFor(Duration.ofMillis(50));
            }
            String progress = progressText();
            if (progress != null && !progress.equals(lastProgress)) {
                say("  loading: " + progress);
                lastProgress = progress;
            }
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        say("Library loaded: " + MusicMaps.getMusicDataSize() + " songs kept, "
                + MusicMaps.getSize(MusicMaps.KEYS.ARTIST) + " artists, " + MusicMaps.getSize(MusicMaps.KEYS.ALBUM)
                + " albums, " + MusicMaps.getSize(MusicMaps.KEYS.GENRE) + " genres, "
                + MusicMaps.getSize(MusicMaps.KEYS.YEAR) + " years; enough for the quiz: " + MusicMaps.isMusicDataValid());
        assertNotNull("SplashActivity started no activity after loading the library", next);
        say("SplashActivity " + (splash.get().isFinishing() ? "finished and " : "") + "started "
                + next.getComponent().getClassName());
        assertTrue("SplashActivity opened " + next.getComponent(),
                MenuActivity.class.getName().equals(next.getComponent().getClassName()));

        // As on a phone: the splash pauses, the menu comes up, then the splash stops.
        splash.pause();
        long menuStart = SystemClock.uptimeMillis();
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, next).setup();
        splash.stop().destroy();
        // Let the menu come up: it slides in after about 1.3 s, the splash slides out at 2.5 s and
        // the menu music starts at 4 s with a "now playing" message. Stop at the first window shown
        // over the settled menu (that message, or a warning), else after MENU_MAX. (Robolectric
        // runs a view animation's frames at once, moving the app clock on by its length.)
        while (SystemClock.uptimeMillis() - menuStart < MENU_MAX.toMillis()) {
            // Moves Robolectric's app clock on by 100 ms and runs the messages due by then, so
            // MENU_MAX's ten seconds pass in almost no real time, unlike on a phone, where the
            // menu's seconds are real.
            main.idleFor(Duration.ofMillis(100));
            if (SystemClock.uptimeMillis() - menuStart >= MENU_SETTLED.toMillis()
                    && !otherWindows(menu.get().getWindow().getDecorView()).isEmpty()) break;
        }
        say("Menu after " + (SystemClock.uptimeMillis() - menuStart) + " ms of app time");

        Activity activity = menu.get();
        View decor = activity.getWindow().getDecorView();
        printTexts("Menu screen", decor);
        printOtherWindows(decor);
        printPlayer(library);

        File png = screenshot(decor, new File(buildDir(), "menu.png"));
        say("Screenshot: " + png.getAbsolutePath());
    }

    // ---------------------------------------------------------------------------------------------

    private static void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** The texts of the progress dialog the splash shows, e.g. "Loading your songs… | 29% | 12/41". */
    private static String progressText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || d.getWindow() == null) return null;
        List<String> parts = new ArrayList<>();
        collectTexts(d.getWindow().getDecorView(), parts, false);
        return parts.isEmpty() ? null : String.join(" | ", parts);
    }

    /**
     * Holds the tasks given to it until release(), then hands them to AsyncTask's serial executor
     * and counts those not yet finished.
     */
    private static final class HeldExecutor implements Executor {
        private final List<Runnable> tasks = new ArrayList<>();
        private final java.util.concurrent.atomic.AtomicInteger running = new java.util.concurrent.atomic.AtomicInteger();

        @Override
        public synchronized void execute(Runnable task) {
            tasks.add(task);
        }

        synchronized void release() {
            for (Runnable t : tasks) {
                running.incrementAndGet();
                AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                    try {
                        t.run();
                    } finally {
                        running.decrementAndGet();
                    }
                });
            }
            tasks.clear();
        }

        int running() {
            return running.get();
        }
    }

    private static void printTexts(String title, View root) {
        List<String> lines = new ArrayList<>();
        collectTexts(root, lines, true);
        say(title + ":");
        if (lines.isEmpty()) say("  (no text)");
        for (String l : lines) say("  " + l);
    }

    /** Visible TextViews/Buttons (with text) and progress bars, in drawing order. */
    private static void collectTexts(View v, List<String> out, boolean detailed) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            String text = t == null ? "" : t.toString().replaceAll("\\s+", " ").trim();
            if (!text.isEmpty()) {
                if (detailed) {
                    String kind = v instanceof Button ? "Button" : "Text";
                    String state = v.isEnabled() ? "" : " (disabled)";
                    out.add(kind + state + ": \"" + text + "\"" + where(v));
                } else {
                    out.add(text);
                }
            }
        } else if (v instanceof ProgressBar && detailed) {
            ProgressBar p = (ProgressBar) v;
            out.add("Progress: " + (p.isIndeterminate() ? "indeterminate" : p.getProgress() + "/" + p.getMax()) + where(v));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out, detailed);
        }
    }

    private static String where(View v) {
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r)) return "  [off screen]";
        return "  [" + r.left + "," + r.top + " " + r.width() + "x" + r.height() + "]";
    }

    /** The other windows shown over the activity's window (dialogs, popup messages). */
    private static List<View> otherWindows(View decor) {
        WindowManagerGlobal wmg = WindowManagerGlobal.getInstance();
        Set<View> roots = new LinkedHashSet<>();
        for (String name : wmg.getViewRootNames()) {
            View root = wmg.getRootView(name);
            if (root == null || root == decor || !root.isAttachedToWindow() || root.getVisibility() != View.VISIBLE) continue;
            roots.add(root);
        }
        return new ArrayList<>(roots);
    }

    private static void printOtherWindows(View decor) {
        for (View root : otherWindows(decor)) printTexts("Window over the menu", root);
    }

    /** What the app's media player plays, as the song of the library with that path. */
    private static void printPlayer(LibraryFile library) {
        Object player = ReflectionHelpers.getStaticField(BaseActivity.class, "mMediaPlayer");
        if (!(player instanceof MediaPlayer)) {
            say("Sound: no player");
            return;
        }
        ShadowMediaPlayer sp = shadowOf((MediaPlayer) player);
        String song = "nothing";
        for (LibraryFile.Song s : library.songs) {
            if (sp.getDataSource() != null && sp.getDataSource().equals(DataSource.toDataSource(s.path))) {
                song = "\"" + s.title + "\" by " + s.artist + " (" + s.path + ")";
                break;
            }
        }
        say("Sound: player " + sp.getState() + ", " + song + (sp.getDataSource() != null
                ? ", at " + ((MediaPlayer) player).getCurrentPosition() / 1000 + " s of " + ((MediaPlayer) player).getDuration() / 1000 + " s" : ""));
    }

    /**
     * Draws the window's view (laid out at the display's size) into a bitmap, with the windows
     * shown over it placed by their gravity, and writes it as a PNG.
     */
    private static File screenshot(View decor, File file) throws Exception {
        DisplayMetrics dm = decor.getResources().getDisplayMetrics();
        int w = decor.getWidth() > 0 ? decor.getWidth() : dm.widthPixels;
        int h = decor.getHeight() > 0 ? decor.getHeight() : dm.heightPixels;
        if (decor.getWidth() != w || decor.getHeight() != h || decor.isLayoutRequested()) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        // View animations (slides, fades with fill-after) are drawn at the window's drawing time,
        // which on a phone is the current frame's time; Robolectric does not set it here.
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        if (attachInfo != null)
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", AnimationUtils.currentAnimationTimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        for (View root : otherWindows(decor)) {
            // Windows whose root lacks WindowManager.LayoutParams are left out of the screenshot,
            // though a phone would still show them.
            if (!(root.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            Object info = ReflectionHelpers.getField(root, "mAttachInfo");
            if (info != null)
                ReflectionHelpers.setField(info, "mDrawingTime", AnimationUtils.currentAnimationTimeMillis());
            Rect frame = new Rect();
            Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, w, h), lp.x, lp.y, frame);
            // The dim behind a dialog is drawn as a flat black layer over the whole bitmap with
            // alpha dimAmount × 255 (a dimAmount of 0.6 gives 153), where on a phone the system
            // dims the screen behind the window.
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            int save = canvas.save();
            canvas.translate(frame.left, frame.top);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                throw new IllegalStateException("PNG compression failed");
        }
        return file;
    }

    /** The build directory (target, or -DbuildDir): the parent of this class's test-classes folder. */
    private static File buildDir() {
        try {
            URL url = AppStart.class.getResource(AppStart.class.getSimpleName() + ".class");
            if (url != null && "file".equals(url.getProtocol())) {
                File f = new File(url.toURI());
                String pkg = AppStart.class.getPackage().getName();
                for (int i = 0; i <= pkg.split("\\.").length; i++) f = f.getParentFile();
                // f is now the test classes folder
                if (f.getParentFile() != null) return f.getParentFile();
            }
        } catch (Exception e) {
            // fall back below
        }
        return new File("target");
    }
}
