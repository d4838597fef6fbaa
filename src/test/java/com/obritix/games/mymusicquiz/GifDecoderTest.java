/*
 * Checks the app's GIF decoding and playback under Robolectric, with the loading note asset read
 * into memory once per test by asset. The first test feeds the same bytes to GifDecoder and to the
 * JDK's ImageIO GIF reader, which serves as the reference for frame count, size, delay and every
 * pixel. The second test drives a GifDecoderView through start, pause and start from a thread in
 * its own ThreadGroup, then counts the group's live threads. GifDecoder's loop count is static and
 * shared, so each test sets it before it builds a decoder or view.
 */
package com.obritix.games.mymusicquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obritix.gifanimation.decoder.GifDecoder;
import com.obritix.gifanimation.views.GifDecoderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** The loading animation's GIF (assets/note_transparent.gif) as the app's GifDecoder reads and its view plays it. */
@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

    // Job: the loading dialog's note animation: every frame, size, delay and pixel, checked against the JDK's GIF reader.
    @Test
    public void decodesTheLoadingAnimationFrameByFrame() throws Exception {
        byte[] gif = asset("note_transparent.gif");
        // Set before read so the following assert can show that read leaves a caller's value in
        // place.
        GifDecoder.setLoopCount(3);
        GifDecoder decoder = new GifDecoder();
        decoder.read(new ByteArrayInputStream(gif));
        // the callers' loop count stands; the file's own (0, forever) is ignored
        assertEquals(3, GifDecoder.getLoopCount());

        // Takes the first GIF reader the JDK registers; next() throws if none is registered.
        ImageReader reference = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(gif))) {
            reference.setInput(in);
            // With true, the reader may scan the whole stream, so the count is exact and not -1.
            int frames = reference.getNumImages(true);
            assertEquals(4, frames);
            assertEquals(frames, decoder.getFrameCount());
            // Holds the first opaque pixel of each frame; 0 marks "not yet set", which cannot
            // clash with a real value because an opaque pixel always has a nonzero alpha byte.
            int[] firstColours = new int[frames];
            for (int i = 0; i < frames; i++) {
                // each frame of this file covers the whole canvas and is cleared after, so composed = raw frame
                BufferedImage expected = reference.read(i);
                Bitmap frame = decoder.getFrame(i);
                assertEquals(48, frame.getWidth());
                assertEquals(48, frame.getHeight());
                // 20/100 s in the file
                assertEquals(200, decoder.getDelay(i));
                int transparent = 0;
                for (int y = 0; y < 48; y++) {
                    for (int x = 0; x < 48; x++) {
                        int want = expected.getRGB(x, y);
                        int got = frame.getPixel(x, y);
                        String at = "frame " + i + " (" + x + "," + y + ")";
                        // The unsigned shift leaves only the alpha byte; for transparent pixels
                        // only alpha is compared, since their colour channels may differ between
                        // decoders.
                        if (want >>> 24 == 0) {
                            assertEquals(at, 0, Color.alpha(got));
                            transparent++;
                        } else {
                            // Hex strings make a failing pixel readable as ARGB in the message.
                            assertEquals(at, Integer.toHexString(want), Integer.toHexString(got));
                            if (firstColours[i] == 0) firstColours[i] = got;
                        }
                    }
                }
                // Fails both an all-transparent frame and one whose transparency was lost, since
                // either gives 0 or 48 × 48.
                assertTrue("frame " + i, transparent > 0 && transparent < 48 * 48);
                assertEquals(0, Color.alpha(frame.getPixel(0, 0)));
            }
            // the note changes colour from frame to frame
            assertNotEquals(firstColours[0], firstColours[1]);
        } finally {
            // Runs in finally so the reader's resources are released even when an assert fails.
            reference.dispose();
        }
    }

    // Rule: paused and at once resumed, as the menu does with its loading note, the animation is
    // played by one worker only.
    @Test
    public void aPromptResumeLeavesOneWorkerPlaying() throws Exception {
        // Loop count 0 here, unlike the 3 of the decoding test; the static stays as the last test
        // left it unless reset.
        GifDecoder.setLoopCount(0);
        // as BaseActivity.getGifImage builds it
        GifDecoderView view = new GifDecoderView(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(asset("note_transparent.gif")));
        // the view's workers are started from a thread of this group, so they belong to it
        ThreadGroup workers = new ThreadGroup("note workers");
        // All three calls run on this one thread, so any worker threads they start are created in
        // the group.
        Thread caller = new Thread(workers, () -> {
            view.startRendering();
            view.pauseRendering();
            view.startRendering();
        });
        caller.start();
        // join makes sure the caller thread has ended, so it no longer counts as active in the
        // group.
        caller.join();
        // a worker sleeps 200 ms between frames
        Thread.sleep(500);
        // A worker left behind by the pause would make the count 2; activeCount is an estimate,
        // which the 500 ms wait makes settle.
        assertEquals(1, workers.activeCount());
        // Ends the remaining worker so it does not keep running into later tests.
        view.stopRendering();
    }

    /**
     * Reads the whole asset in 4096-byte chunks until read returns -1; try-with-resources closes
     * the asset stream on every path.
     */
    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
