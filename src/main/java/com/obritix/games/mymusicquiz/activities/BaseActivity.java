/*
 * Provides a base activity that runs one-time static setup, keeps the window immersive, and drives
 * a single static MediaPlayer on the music stream with timed stops, pauses and volume fades. Play
 * methods set currentData and post playRunner, stopRunner or a FadeRunner on the one shared
 * Handler. stopRunner calls stopPlayer, which either resets at once or leaves the reset to a
 * fade-down FadeRunner that then restores the volume. pausePlayer and resumePlayer shift a pending
 * stop by the time already played. Random, view-tree, sharing and class-scanning helpers round it
 * out, and nearly all state is static, so every subclass instance in the process shares it.
 */
package com.obritix.games.mymusicquiz.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.obritix.dynamicview.ViewsBuilder;
import com.obritix.games.mymusicquiz.Parameters;
import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.sqlite.DatabaseHelper;
import com.obritix.games.mymusicquiz.utils.AnimationUtils;
import com.obritix.games.mymusicquiz.utils.FileUtils;
import com.obritix.games.mymusicquiz.utils.GraphicUtils;
import com.obritix.games.mymusicquiz.utils.SharedPreferencesUtils;
import com.obritix.games.mymusicquiz.utils.TextUtils;
import com.obritix.gifanimation.views.GifDecoderView;

import dalvik.system.DexFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

/**
 * Almost all fields are static, so one activity's player, dialogs and screen data are seen by
 * every other activity built on this class.
 */
public class BaseActivity extends GoogleApiClientActivity {

	protected static final int fade_time = 1200;
	/**
	 * Milliseconds between two FadeRunner volume steps.
	 */
	protected static final int fade_delay = 200;
	
	/**
	 * Static fields outlive any single activity, so this keeps the setup in onCreate to one run
	 * per process.
	 */
	private static boolean initialized = false;
	
	protected static double diagonalInches;

	/**
	 * Set only through setContext; getActivityContext casts it, so it must hold an Activity when
	 * those helpers run.
	 */
	protected static Context mContext = null;
	protected static DatabaseHelper db;
	protected static Handler mHandler = new Handler();

	protected static Dialog mDialog = null;
	protected static ProgressDialog progressDialog = null;

	protected static Random random = new Random();
	protected static Typeface myTypeface;
	
	/**
	 * Filled in onCreate with eight colours, indexed by getDefaultAlbumArt and getRandomAlbumArt.
	 */
	protected static final Drawable[] album_arts = new Drawable[Parameters.Constants.NUM_ARTS];
	protected static Drawable gray_album_art;
	
	/**
	 * Index 0 is the width in pixels and index 1 the height less the status bar.
	 */
	protected static int[] screenDimension;
	
	protected static DecimalFormat df;
	protected static String infoText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs once per process; later activities reuse the stored typeface, drawables, screen
		// size, player and audio manager.
		if (!initialized) {
			SharedPreferencesUtils.loadPreferencesData();
			myTypeface = Typeface.createFromAsset(getAssets(),"new_rocker.ttf");
			infoText = getInfoText();
			df = new DecimalFormat("#0.0");
			album_arts[0] = ContextCompat.getDrawable(this, R.drawable.album_art_red);
			album_arts[1] = ContextCompat.getDrawable(this, R.drawable.album_art_orange);
			album_arts[2] = ContextCompat.getDrawable(this, R.drawable.album_art_yellow);
			album_arts[3] = ContextCompat.getDrawable(this, R.drawable.album_art_green);
			album_arts[4] = ContextCompat.getDrawable(this, R.drawable.album_art_aqua);
			album_arts[5] = ContextCompat.getDrawable(this, R.drawable.album_art_blue);
			album_arts[6] = ContextCompat.getDrawable(this, R.drawable.album_art_indigo);
			album_arts[7] = ContextCompat.getDrawable(this, R.drawable.album_art_violet);
			gray_album_art = ContextCompat.getDrawable(this, R.drawable.album_art_gray);
			
			screenDimension = new int[2];
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenDimension[0] = metrics.widthPixels;
			screenDimension[1] = metrics.heightPixels;
			float widthDpi = metrics.xdpi;
			float heightDpi = metrics.ydpi;
			// For example 1080x1920 pixels at 420 dpi gives 2.57 by 4.57 inches and a diagonal
			// near 5.24, below the isTablet cut of 6.7.
			float widthInches = screenDimension[0] / widthDpi;
			float heightInches = screenDimension[1] / heightDpi;
			diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));

			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			// The status bar is taken off only after the diagonal is computed, so the diagonal
			// still uses the full display height.
			if (resourceId > 0) screenDimension[1] -= getResources().getDimensionPixelSize(resourceId);
			AnimationUtils.setAnimInterpolator(new DecelerateInterpolator());
			mMediaPlayer = new MediaPlayer();
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			initialized = true;
		}

		// A recreated activity gets back the music maps that onSaveInstanceState stored.
		if (savedInstanceState != null) {
			MusicMaps.loadData(savedInstanceState);
			Log.d("INSTANCE_STATE", "Loaded base instance state");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Music maps are written before super so they go into the same bundle the system keeps.
		MusicMaps.saveData(savedInstanceState);
		Log.d("INSTANCE_STATE", "Saved base instance state");
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the immersive flags shortly after resuming instead of at once.
		if (BaseActivity.getApiVersion() >= Build.VERSION_CODES.KITKAT) postDelayed(decorViewSettings, 400);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus can follow a system dialog or panel, so the immersive flags are posted
		// again 40 ms later.
		if (hasFocus && BaseActivity.getApiVersion() >= Build.VERSION_CODES.KITKAT) postDelayed(decorViewSettings, 40);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void hideKeyboard() {
		View view = BaseActivity.this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) BaseActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		// The visibility is set to this single flag, which drops the other flags decorViewSettings
		// set until it runs again.
		if (BaseActivity.getApiVersion() >= Build.VERSION_CODES.KITKAT) {
			int flag = 0;
			int windowFlags = this.getWindow().getDecorView().getSystemUiVisibility();
			flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			if ((windowFlags & flag) != flag) {
				this.getWindow().getDecorView().setSystemUiVisibility(flag);
			}
		}
	}

	/**
	 * Hides status and navigation bars with sticky immersive mode and lays content out beneath
	 * them; onResume, focus changes and the volume keys post it.
	 */
	protected Runnable decorViewSettings = new Runnable() {
		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		public void run() {
			int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			BaseActivity.this.getWindow().getDecorView().setSystemUiVisibility(flag);
		}
	};

	static protected MediaPlayer mMediaPlayer;
	static protected long startTime;
	static protected long stopDuration;
	static protected MusicData currentData;
	static protected AudioManager audioManager;
	static protected boolean isPlayerPaused = false;
	/**
	 * Started after a delay by play; while the player is paused it retries every 500 ms instead of
	 * starting.
	 */
	static protected Runnable playRunner = new Runnable() {
		@Override
		public void run() {

			if (!isPlayerPaused) {
				try {
					if (isPlaying()) {
						resetPlayer();
					}
				} catch (Exception e) {
					mMediaPlayer.release();
					mMediaPlayer = new MediaPlayer();
				}
				try {
					mMediaPlayer.setDataSource(currentData.DATA);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
					removeCallbacks(playRunner);
					removeCallbacks(stopRunner);
				} catch (Exception e) {
					mMediaPlayer.release();
					mMediaPlayer = new MediaPlayer();
				}
			} else postDelayed(this, 500);
		}
	};
	static protected boolean isStopScheduled = false;
	static protected boolean useFade = true;
	/**
	 * Posted by the play methods for the remaining play time and run after stopDuration; it clears
	 * the flag before stopping so pausePlayer and resumePlayer stop shifting it.
	 */
	static protected Runnable stopRunner = new Runnable() {
		@Override
		public void run() {
			isStopScheduled = false;
			stopPlayer(useFade);
		}
	};
	static protected FadeRunner fadeRunner;

	/**
	 * Moves the music stream volume one step each fade_delay toward zero or toward the volume read
	 * when the runner was built.
	 */
	protected static class FadeRunner implements Runnable {

		protected boolean fade_down = true;
		protected int originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		/**
		 * A sixth of the starting volume, rounded down and at least 1; from 15 the step is 2, so a
		 * fade-down goes 13, 11, ... 1, 0 in eight runs about 1.6 s long.
		 */
		protected int step = (int) (originalVolume/6.);

		protected FadeRunner(boolean fade_down) {
			if (step < 1) step = 1;
			this.fade_down = fade_down;
			// A fade-in first drops the stream to 0 so the first run climbs from silence.
			if (!fade_down) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}

		@Override
		public void run() {

			boolean fadeCondition = true;
			int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int newVol;

			if (fade_down) {
				int targetVol = 0;
				newVol = currentVol - step;
				if (newVol < targetVol) newVol = targetVol;
				// Reaching the target ends the fade after this last volume change.
				if (newVol <= targetVol) fadeCondition = false;
			}
			else {
				int targetVol = originalVolume;
				newVol = currentVol + step;
				if (newVol > targetVol) newVol = targetVol;
				if (newVol >= targetVol) fadeCondition = false;
			}

			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);
			if (fadeCondition) postDelayed(this, BaseActivity.fade_delay);
			else {
				removeCallbacks(this);
				fadeRunner = null;
				// Only a fade-down stops the track: it resets the player and then puts back the
				// volume the fade started from, so the next track is not silent.
				if (fade_down) {
					removeCallbacks(stopRunner);
					try {
						mMediaPlayer.reset();
					} catch (Exception e) {
						mMediaPlayer.release();
						mMediaPlayer = new MediaPlayer();
					}
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
				}	
			}
		}
	}

	public static void setContext(Context c) {
		mContext = c;
	}

	public static Context getContext() {
		return mContext;
	}

	public static Activity getActivityContext() {
		return (Activity) mContext;
	}

	public static Resources getActivityResources() {
		return getActivityContext().getResources();
	}

	public static DatabaseHelper getDbInstance() {
		// Built lazily on first use, which needs mContext to be set beforehand.
		if (db == null) db = DatabaseHelper.getInstance(mContext);
		return db;
	}
	
	public static Drawable getDefaultAlbumArt(int index) {
		return album_arts[index];
	}
	
	public static Drawable getRandomAlbumArt() {
		return album_arts[getRandomCount(Parameters.Constants.NUM_ARTS)];
	}
	
	public static Typeface getMyTypeface() {
		return myTypeface;
	}

	public String getAppVersion() {
		// Stays "0.0" when the package cannot be looked up.
		String version = "0.0";
		try {
			PackageInfo pInfo =
					this.getPackageManager()
					.getPackageInfo(
							this.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public static int getApiVersion(){
		return Build.VERSION.SDK_INT;
	}

	public static boolean isOrientationLandscape() {
		return getActivityResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isTablet() {
		// The diagonal comes from onCreate, so this reads 0 and gives false before the first
		// setup.
		return diagonalInches >= 6.7;
	}
	
	/**
	 * Integer, Float and Boolean pairs of one type compare by equals; other non-String pairs,
	 * including two nulls, give false.
	 */
	public static boolean sameObject(Object o1, Object o2) {
		if (o1 instanceof String && o1 instanceof String) {
			return TextUtils.stringSame(o1, o2);
		} else if (o1 instanceof Integer && o2 instanceof Integer) {
			return ((Integer)o1).equals(o2);
		} else if (o1 instanceof Float && o2 instanceof Float) {
			return ((Float)o1).equals(o2);
		} else if (o1 instanceof Boolean && o2 instanceof Boolean) {
			return ((Boolean)o1).equals(o2);
		} else return false;

	}
	
	public static int[] getScreenDimension() {
		return screenDimension;
	}

	public static int getScreenWidth() {
		return screenDimension[0];
	}

	public static int getScreenHeight() {
		return screenDimension[1];
	}

	/**
	 * Collects only the leaf views, left to right; a group itself is never added, an empty group
	 * gives an empty list and a non-group argument gives a list holding just that view.
	 */
	public static ArrayList<View> getAllChildren(View v) {
		ArrayList<View> viewArrayList;
		if (!(v instanceof ViewGroup)) {
			viewArrayList = new ArrayList<View>();
			viewArrayList.add(v);
			return viewArrayList;
		}
		ArrayList<View> result = new ArrayList<View>(); 
		ViewGroup vg = (ViewGroup) v;
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			viewArrayList = getAllChildren(child);
			for (View vv : viewArrayList) {
				result.add(vv);
			}
		}
		return result;
	}

	/**
	 * Visits the given view first and then each child subtree in order, so groups are passed to
	 * the action as well as leaves.
	 */
	public static void doOnAllChildren(View v, CallBackAction action) {
		action.doAction(v);
		if (!(v instanceof ViewGroup)) return;
		ViewGroup vg = (ViewGroup) v;
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			doOnAllChildren(child, action);
		}
	}
	
	public static void changeButtonDrawable(View view, int color_id) {
		// Icon sizes are the second button dimension divided by 1.2 and by 1.5; with 120 that
		// gives 100 and 80.
		GraphicUtils.changeDrawableContainerBitmap(view, R.id.bitmap, color_id, color_id,
				(int)(ViewsBuilder.getButtonDimension()[1] / 1.2f), (int)(ViewsBuilder.getButtonDimension()[1] / 1.5f));
	}
	
	/**
	 * Gives null when the GIF asset cannot be opened.
	 */
	public static GifDecoderView getGifImage() {
		InputStream gifImageStream = FileUtils.openAsset("note_transparent.gif");
		if (gifImageStream != null) {
			return new GifDecoderView(BaseActivity.getContext(), gifImageStream);
		}
		return null;
	}

	public static String getInfoText() {
		return FileUtils.getStringAsset("info_text.txt");
	}
	
	/**
	 * Draws the given text onto the share picture asset and writes it as a PNG in the external
	 * data folder, replacing the file from earlier calls; null means the asset was missing or
	 * writing failed.
	 */
	public static File createShareImage(String numero) {
		InputStream fIn = null;
		OutputStream fOut = null;
		File bfile = null;
		String folder_path = FileUtils.getExternalDataPath();
		File folder = new File(folder_path);
		if(!folder.exists()) folder.mkdirs();
		String file_name = "share_image.png";
		try {
			fIn = FileUtils.openAsset(file_name);
			if (fIn == null) return null;
			Bitmap bmap = BitmapFactory.decodeStream(fIn);
			bmap = GraphicUtils.drawTextOnBitmap(bmap, numero, 
					0.5f, 0.6f, Color.rgb(0, 0, 0), 13f, myTypeface);
			try {
				bfile = FileUtils.getFile(folder_path, file_name);
				if (!bfile.exists()) bfile.createNewFile();
				fOut = new FileOutputStream(bfile);
				// PNG is lossless, so Android ignores the quality value 85 here.
				bmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		finally {
			try {
				if(fIn != null) fIn.close();
			} catch (IOException e1) {
			}
			try {
				if(fOut != null) {
					fOut.flush();
					fOut.close();
				}
			} catch (IOException e1) {
			}
		}
		return bfile;
	}

	/**
	 * Builds the store listing address from this app's package name.
	 */
	public static String getShareLink() {
		return "https://play.google.com/store/apps/details?id=" + getContext().getPackageName();
	}

	public static Intent getShareIntent(String imageText, String shareText) {

		Intent waIntent = new Intent(Intent.ACTION_SEND);
		Uri uri = null;
		File f = createShareImage(imageText);
		if (f != null) {
			uri = Uri.fromFile(f);	
		}

		waIntent.putExtra(Intent.EXTRA_TEXT, shareText 
				+ "\n" + TextUtils.getResString(R.string.share_download)
				+ " " + getShareLink());
		// The image type and stream are attached only when the picture was written; otherwise the
		// intent shares plain text alone.
		if (uri != null) {
			waIntent.setType("image/*");
			waIntent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		else {
			waIntent.setType("text/plain");
		}

		return waIntent;
	}

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)
				getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Requires a network that is both connected and available; no active network gives false.
		return (netInfo != null && netInfo.isConnected()
				&& netInfo.isAvailable());
	}

	/**
	 * Both ends are included; min 3 and max 5 gives nextInt(3) + 3, that is 3, 4 or 5.
	 */
	public static int getRandomRange(int min, int max) {
		return random.nextInt((max - min) + 1) + min;
	}

	/**
	 * Returns howMany distinct values from min to max inclusive; howMany must not exceed max - min
	 * + 1, or the loop can never fill the array.
	 */
	public static int[] getRandomRange(int howMany, int min, int max) {
		int[] nums = new int[howMany];

		// Unfilled slots hold min - 1, which is outside the range, so the duplicate scan over the
		// whole array never matches them.
		for(int i = 0; i < howMany; i++) nums[i] = min - 1;

		boolean check;
		int counter = 0;
		int randInt = min - 1;
		while (counter < howMany) {
			randInt = min + random.nextInt(max - min + 1);
			check = false;
			if (counter > 0){
				for (int i = 0; i < nums.length; i++)
					if (nums[i] == randInt) {
						check = true;
						break;
					}
			}
			if (!check){
				// The counter moves only when the draw is new, so duplicates are simply drawn
				// again.
				nums[counter++] = randInt;
			}
		}
		return nums;
	}

	/**
	 * min is included and max is not.
	 */
	public static float getRandomRange(float min, float max) {
		return min + random.nextFloat() * (max - min);
	}

	/**
	 * Like the int version, but max is excluded and equal floats are so rare that the redraw loop
	 * almost never repeats.
	 */
	public static float[] getRandomRange(int howMany, float min, float max) {
		float[] nums = new float[howMany];

		for(int i = 0; i < howMany; i++) nums[i] = min - 1;

		boolean check;
		int counter = 0;
		float randFloat = min - 1;
		while (counter < howMany) {
			randFloat = min + random.nextFloat() * (max - min);
			check = false;
			if (counter > 0){
				for (int i = 0; i < nums.length; i++)
					if (nums[i] == randFloat) {
						check = true;
						break;
					}
			}
			if (!check){
				nums[counter++] = randFloat;
			}
		}
		return nums;
	}

	/**
	 * Gives 0 to count - 1; nextInt throws IllegalArgumentException when count is zero or
	 * negative.
	 */
	public static int getRandomCount(int count) {
		return random.nextInt(count);
	}

	/**
	 * Distinct indices 0 to count - 1, so howMany must not exceed count.
	 */
	public static int[] getRandomCount(int howMany, int count) {
		return getRandomRange(howMany, 0, count-1);
	}
	
	public static boolean getRandomBoolean() {
		return random.nextBoolean();
	}

	public static boolean getRandomWeightBoolean(float weightTrue) {
		// Weights outside 0 to 1 always give false; 0.25 gives true about one time in four.
		if (weightTrue < 0 || weightTrue > 1) return false;
		return getRandomRange(0f, 1f) <= weightTrue;
	}

	public static double getGaussian() {
		return random.nextGaussian();
	}
	
	/**
	 * Shuffles the given array in place and returns that same array.
	 */
	public static Object[] randomizeArray(Object[] array) { 
        Random rgen = new Random();  // Random number generator        
 
        // Each slot swaps with one at or after it, so every order is equally likely.
        for (int i=0; i<array.length; i++) {
            int randomPosition = i + rgen.nextInt(array.length - i);
            Object temp = array[i];
            array[i] = array[randomPosition];
            array[randomPosition] = temp;
        }

        return array;
    }
	
	public static void startGenericRunner(CallBackAction action, long delay) {
		Runnable r = new GenericRunner(action);
		postDelayed(r, delay);
	}

	/**
	 * Posted by startGenericRunner; removeAction turns a pending run into a no-op and
	 * removeCallBacks takes it off the shared Handler.
	 */
	public static class GenericRunner implements Runnable {
		private CallBackAction genericAction;
		private Object genericParameter;

		public Object getGenericParameter() {
			return genericParameter;
		}

		public void setGenericParameter(Object genericParameter) {
			this.genericParameter = genericParameter;
		}

		GenericRunner(CallBackAction action) {
			genericAction = action;
		}

		public void removeAction() {
			genericAction = null;
		}
		
		public void removeCallBacks() {
			if (mHandler != null) mHandler.removeCallbacks(this);
		}
		
		@Override
		public void run() {
			// The action always receives the integer 0 as its single parameter; genericParameter
			// is not passed.
			if (genericAction != null) genericAction.doAction(0);
		}
	}

	public static abstract class CallBackAction {
		public abstract void doAction(Object... params);
	}

	public static void post(Runnable r) {
		mHandler.post(r);
	}

	public static void postDelayed(Runnable r, long delay) {
		mHandler.postDelayed(r, delay);
	}
	
	public static void removeCallbacks(Runnable r) {
		mHandler.removeCallbacks(r);
	}

	/**
	 * Lists the concrete, non-enum, non-interface, non-local, non-synthetic classes in the app's
	 * dex whose names start with pck; any failure gives null.
	 */
	public static List<Class<?>> getClasses(Context context, String pck) {
		
		ArrayList<Class<?>> a = new ArrayList<Class<?>>();
		DexFile dexFile = null;
		
		try {
			dexFile = new DexFile(context.getPackageCodePath());
			Enumeration<String> en = dexFile.entries();
			while (en.hasMoreElements()) {
				String s = en.nextElement();
				if (s.startsWith(pck)) {
					// Class.forName also initializes each class, so their static initializers run
					// during the scan.
					Class<?> cl = Class.forName(s);
					if (!cl.isEnum() && !cl.isSynthetic() && !cl.isLocalClass() && !cl.isInterface() && !Modifier.isAbstract(cl.getModifiers())) {
						a.add(cl);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (dexFile != null) dexFile.close();
			} catch (IOException e) {
			}
		}

		return a;
	}
	
	/**
	 * Keeps only classes that are classType or a subtype of it.
	 */
	public static List<Class<?>> getClasses(Context context, String pck, Class<?> classType) {
		
		List<Class<?>> classes = getClasses(context, pck);
		List<Class<?>> newClasses = new ArrayList<Class<?>>();
		
		for (Class<?> cl : classes) {
			if (classType.isAssignableFrom(cl)) {
				newClasses.add(cl);
			}
		}
		
		return newClasses;
	}
	
	/**
	 * Applies the same subtype filter as the overload above.
	 */
	public static List<Class<?>> getAssignableClasses(Context context, String pck, Class<?> classType) {
		
		List<Class<?>> classes = getClasses(context, pck);
		List<Class<?>> newClasses = new ArrayList<Class<?>>();
		
		for (Class<?> cl : classes) {
			if (classType.isAssignableFrom(cl)) {
				newClasses.add(cl);
			}
		}
		
		return newClasses;
	}
	
	/**
	 * Cancels a running fade and sets the stream back to the volume that fade started from.
	 */
	protected static void resetFade() {
		if (fadeRunner != null) {
			removeCallbacks(fadeRunner);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, fadeRunner.originalVolume, 0);
			fadeRunner = null;
		}

	}

	/**
	 * Any exception from the player counts as playing, so callers go on to reset it.
	 */
	protected static boolean isPlaying() {
		boolean res = true;
		try
		{
			res = mMediaPlayer.isPlaying();
		}
		catch(Exception e)
		{
		}
		return res;
	}



	/**
	 * Starts a track at once, cancelling any pending delayed start and stop; with fadeIn the
	 * stream drops to 0 and climbs back from 100 ms on.
	 */
	protected static void play(MusicData data, boolean fadeIn) {

		if(mMediaPlayer == null) mMediaPlayer = new MediaPlayer();
		
		String filename = data.DATA;
		currentData = data;

		try {
			if (isPlaying()) {
				resetPlayer();
			}
		} catch (Exception e) {
			mMediaPlayer.release();
			mMediaPlayer = new MediaPlayer();
		}
		
		try {
			mMediaPlayer.setDataSource(filename);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			removeCallbacks(playRunner);
			removeCallbacks(stopRunner);
			resetFade();
			if (fadeIn) {
				fadeRunner = new FadeRunner(false);
				postDelayed(fadeRunner, 100);
			}

		} catch (Exception e) {
			e.printStackTrace();
			mMediaPlayer.release();
			mMediaPlayer = new MediaPlayer();
		}

	}

	/**
	 * delay is multiplied by 1000 but duration is used as is, so delay is in seconds and duration
	 * in milliseconds; nothing happens while muted.
	 */
	protected static void play(MusicData data, long duration, long delay, boolean fadeIn, boolean fadeOut) {

		if (!Parameters.isMute()) {
			
			if(mMediaPlayer == null) mMediaPlayer = new MediaPlayer();

			if (delay > 0) {
				currentData = data;
				removeCallbacks(playRunner);
				postDelayed(playRunner, 1000 * delay);
				resetFade();
				// The fade-in is posted 100 ms after this call, not after the delayed start.
				if (fadeIn) {
					fadeRunner = new FadeRunner(false);
					postDelayed(fadeRunner, 100);
				}

			} else play(data, fadeIn);

			// The stop timer starts at this call, so it also counts the delay; delay 2 with
			// duration 10000 stops 8 s after the track starts.
			if (duration > 0) {
				isStopScheduled = true;
				stopDuration = duration;
				useFade = fadeOut;
				startTime = System.currentTimeMillis();
				removeCallbacks(stopRunner);
				postDelayed(stopRunner, stopDuration);
			}
		}
	}

	protected static void play(MusicData data, long duration, long delay) {
		play(data, duration, delay, false, false);
	}

	protected static void play(MusicData data, long duration) {
		play(data, duration, 0, false, false);
	}

	/**
	 * Starts a track at a random point and schedules its stop after duration; seekTo takes
	 * milliseconds, so data.duration and duration are treated as milliseconds.
	 */
	protected static void playSample(MusicData data, long duration, float rangeFrom, float rangeTo, boolean fadeIn, boolean fadeOut) {

		if (!Parameters.isMute()) {
			
			if(mMediaPlayer == null) mMediaPlayer = new MediaPlayer();

			String filename = data.DATA;
			long length = data.duration;

			try {
				if (isPlaying()) {
					resetPlayer();
				}
				mMediaPlayer.setDataSource(filename);
				mMediaPlayer.prepare();
				
				float startFraction = BaseActivity.getRandomRange(rangeFrom, rangeTo);

				// With length 200000 and fraction 0.9 the seek is 180000; a 30000 sample pulls it
				// back to 170000 so the sample fits before the end.
				int seek = (int) (length * startFraction);
				if (seek > length - duration) seek = (int) (length - duration);
				mMediaPlayer.seekTo(seek);
				mMediaPlayer.start();
				
				resetFade();
				if (fadeIn) {
					fadeRunner = new FadeRunner(false);
					postDelayed(fadeRunner, 100);
				}

				isStopScheduled = true;
				stopDuration = duration;
				useFade = fadeOut;
				startTime = System.currentTimeMillis();
				removeCallbacks(stopRunner);
				postDelayed(stopRunner, stopDuration);

			} catch (Exception e) {
				e.printStackTrace();
				mMediaPlayer.release();
				mMediaPlayer = new MediaPlayer();
			}
		}
	}
	
	/**
	 * Defaults to a start between 30 % and 70 % of the track.
	 */
	protected static void playSample(MusicData data, long duration, boolean fadeIn, boolean fadeOut) {
		playSample(data, duration, 0.3f, 0.7f, fadeIn, fadeOut);
	}

	protected static void playSample(MusicData data, long duration, float rangeFrom, float rangeTo) {
		playSample(data, duration, rangeFrom, rangeTo, false, false);
	}
	
	protected static void playSample(MusicData data, long duration) {
		playSample(data, duration, 0.3f, 0.7f, false, false);
	}
	
	protected static void pausePlayer() {

		try
		{
			if (mMediaPlayer != null && isPlaying()) mMediaPlayer.pause();
		}
		catch (Exception e) {
		}

		// Keeps only the play time still owed; a stop due in 10000 ms paused after 4000 leaves
		// 6000 for resumePlayer.
		if (isStopScheduled) {
			stopDuration -= (System.currentTimeMillis() - startTime);
			removeCallbacks(stopRunner);
		}
	}

	protected static void resumePlayer() {
	
		try
		{
			if (mMediaPlayer != null && !isPlaying()) mMediaPlayer.start();
		}
		catch (Exception e) {
		}

		if (isStopScheduled) {
			// The next pause counts from here, so time already kept off stopDuration is not taken
			// again.
			startTime = System.currentTimeMillis();
			removeCallbacks(stopRunner);
			postDelayed(stopRunner, stopDuration);	
		}
	}

	protected static void stopPlayer(boolean fadeOut) {
		// Cancelling first keeps a pending stopRunner from calling this a second time.
		removeCallbacks(stopRunner);
		isStopScheduled = false;
		try
		{
			if (mMediaPlayer != null && isPlaying()) {
				
				if (fadeOut) {
					// A fade-in still under way gives its full volume back first, so the fade-out
					// starts from it and restores it at the end.
					resetFade();
					fadeRunner = new FadeRunner(true);
					postDelayed(fadeRunner, 100);
				}
				else mMediaPlayer.reset();
			}
		}
		catch (Exception e) {
			mMediaPlayer.release();
			mMediaPlayer = new MediaPlayer();
		}
	}

	protected void lowerVolumePlayer() {
		// The FLAG_SHOW_UI flag makes the system show its volume panel for each step.
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	}

	protected void raiseVolumePlayer() {
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	}

	protected void mutePlayer(boolean isMute) {
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, isMute);	
	}

	/**
	 * stop can throw in some player states; the error is printed and reset still runs, and pending
	 * starts and stops are cancelled either way.
	 */
	protected static void resetPlayer() {

		if (mMediaPlayer !=  null) {
			try
			{
				mMediaPlayer.stop();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			mMediaPlayer.reset();
		}
		removeCallbacks(playRunner);
		removeCallbacks(stopRunner);
		isStopScheduled = false;
	}

	protected void releasePlayer() {
		resetPlayer();
		// A fade still posted would reach the released player.
		resetFade();
		if (mMediaPlayer != null) {
			try
			{
				mMediaPlayer.release();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared so the play methods build a new player on their next call.
			mMediaPlayer = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean res;

		// Both volume keys are consumed so the player's volume methods replace the default
		// handling, and the immersive flags are posted again 40 ms later.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			lowerVolumePlayer();
			if (BaseActivity.getApiVersion() >= Build.VERSION_CODES.KITKAT) postDelayed(decorViewSettings, 40);
			res = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			raiseVolumePlayer();
			if (BaseActivity.getApiVersion() >= Build.VERSION_CODES.KITKAT) postDelayed(decorViewSettings, 40);
			res = true;
			break;
		default:
			res = super.onKeyDown(keyCode, event);
		}

		return res;

	}
	
	public static class ObjectComparator<T> implements Comparator<Object> {
		
		@Override
		public int compare(Object lhs, Object rhs) {

			if (lhs instanceof String && rhs instanceof String) {
				return ((String)lhs).compareTo((String)rhs);
			} else if (lhs instanceof Integer && rhs instanceof Integer) {
				return ((Integer)lhs).compareTo((Integer)rhs);
			} else if (lhs instanceof Float && rhs instanceof Float) {
				return ((Float)lhs).compareTo((Float)rhs);
			} else if (lhs instanceof Boolean && rhs instanceof Boolean) {
				return ((Boolean)lhs).compareTo((Boolean)rhs);
			} 
			
			return 0;
		}
		
	}

	public interface ProgressableTask {
		void setMax(Integer maxProgress);
		void setProgress(Integer progress);
	}

	/**
	 * Loads a track's genre off the main thread and writes it into the view afterwards;
	 * genre_loading is true only while the load runs.
	 */
	protected class TaskLoadGenre extends AsyncTask<Void, Void, Boolean> {

		private final TextView genre;

		private final MusicData data;

		TaskLoadGenre(TextView genre, MusicData data) {
			this.genre = genre;
			this.data = data;
		}

		@Override
		protected void onPreExecute() {
			data.genre_loading = true;

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			data.loadGenre();
			return true;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Boolean Result) {
			
			genre.setText(data.GENRE);
			data.genre_loading = false;
		}
	}
	
	/**
	 * Hides the cover and shows the optional loading view while the cover art loads off the main
	 * thread, then swaps them back and sets the picture.
	 */
	protected class TaskLoadCover extends AsyncTask<Void, Void, Boolean> {

		private final View loading;
		private final View cover;

		private final MusicData data;

		TaskLoadCover(View loading, View cover, MusicData data) {
			this.loading = loading;
			this.cover = cover;
			this.data = data;
		}

		@Override
		protected void onPreExecute() {
			if (loading != null) loading.setVisibility(View.VISIBLE);
			cover.setVisibility(View.GONE);
			data.cover_loading = true;

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			data.loadCoverArt();
			return true;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Boolean Result) {
			if (loading != null) loading.setVisibility(View.GONE);
			cover.setVisibility(View.VISIBLE);
			// onPostExecute runs on the main thread, so the cover view can be changed here.
			GraphicUtils.setDrawable(cover, data.coverArt);
			data.cover_loading = false;
		}
	}

}
