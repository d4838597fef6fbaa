/*
 * Shows an animated GIF in an ImageView. A worker thread reads frames from the decoder built from
 * the constructor's stream, sleeps for each frame's delay, and posts the bitmap to the Handler,
 * which sets it on the view. Pause, stop and resume flip mIsPlayingGif and drop pending frame
 * posts. Stop also discards the decoder, so later resumes do nothing.
 */
package com.obritix.gifanimation.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.obritix.gifanimation.decoder.GifDecoder;

import java.io.InputStream;

public class GifDecoderView extends ImageView {
	private GifDecoder mGifDecoder;
	private Bitmap mTmpBitmap;
	private boolean mIsPlayingGif = false;
	// The latest worker. An earlier one still in its pass ends at its next frame.
	private volatile Thread mWorker;
	
	final Handler mHandler = new Handler();
	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		@Override
		public void run() {
			if (mTmpBitmap != null && !mTmpBitmap.isRecycled()) {
				GifDecoderView.this.setImageBitmap(mTmpBitmap);
			}
		}
	};
	
	private void startGif(){
		// Without a GIF (context-only constructor, or after stopRendering) there is nothing to play.
		if (mGifDecoder == null) {
			return;
		}
		mIsPlayingGif = true;
		mWorker = new Thread(new Runnable() {
			@Override
			public void run() {
				final int n = mGifDecoder.getFrameCount();
				// A loop count of 0 never advances repetitionCounter, so the GIF repeats while
				// playing; a count of 2 allows passes with the counter at 0, 1 and 2, three in
				// total.
				final int ntimes = GifDecoder.getLoopCount();
				int repetitionCounter = 0;
				do {
					for (int i = 0; i < n && mWorker == Thread.currentThread(); i++) {
						try {
							mTmpBitmap = mGifDecoder.getFrame(i);
							int t = mGifDecoder.getDelay(i);
							mHandler.post(mUpdateResults);
							Thread.sleep(t);
						}catch (Exception e){
							break;
						}
					}
					if (ntimes != 0) {
						repetitionCounter++;
					}
				} while (mIsPlayingGif && mWorker == Thread.currentThread() && (repetitionCounter <= ntimes));
			}
		});
		mWorker.start();
	}
	
	public void startRendering(){
		if (!mIsPlayingGif) {
			startGif();
		}
	}
	
	public void stopRendering(){
		mIsPlayingGif = false;
		mHandler.removeCallbacks(mUpdateResults);
		mGifDecoder = null;
		mTmpBitmap = null;
	}
	
	public void pauseRendering(){
		mIsPlayingGif = false;
		mHandler.removeCallbacks(mUpdateResults);
	}
	
	public void resumeRendering(){
		if (!mIsPlayingGif) {
			startGif();
		}
	}
	
	public GifDecoderView(Context context) {
		super(context);
	}
	
	public GifDecoderView(Context context, InputStream stream){
		super(context);
		createGif(stream);
	}
	
	private void createGif(InputStream stream){
		mGifDecoder = new GifDecoder();
		mGifDecoder.read(stream);
	}
}
