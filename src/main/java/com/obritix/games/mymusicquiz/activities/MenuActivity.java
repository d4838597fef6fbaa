/*
 * Runs the game's start menu: a GIF splash that slides away, two smoke spots drifting between
 * screen edges, three button menus (main, new game, options) that slide in and out, and, when
 * enabled, background music samples and an ad banner toggled on a timer. Timed work is scheduled
 * with postDelayed runnables. isMenuChanging blocks menu and game-type clicks while buttons are
 * sliding, and menuRunner swaps the button list only after changeMenu has slid the old one out.
 * Choosing a game type reveals buttonStart, and prepareStart can offer a tutorial before startGame
 * launches MainActivity for a result. onActivityResult then resets the menu, restarts the
 * animations and, after a finished game, checks in the background for a newly unlocked level.
 */
package com.obritix.games.mymusicquiz.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.obritix.games.mymusicquiz.Parameters;
import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.customviews.Slide;
import com.obritix.games.mymusicquiz.entities.LevelHandler;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.entities.games.AbstractGame;
import com.obritix.games.mymusicquiz.utils.AnimationUtils;
import com.obritix.games.mymusicquiz.utils.DialogUtils;
import com.obritix.games.mymusicquiz.utils.DialogUtils.DialogAction;
import com.obritix.games.mymusicquiz.utils.DialogUtils.PopupAlertDialogWindow;
import com.obritix.games.mymusicquiz.utils.DialogUtils.PopupDialogWindow;
import com.obritix.games.mymusicquiz.utils.GraphicUtils;
import com.obritix.games.mymusicquiz.utils.MessageUtils;
import com.obritix.games.mymusicquiz.utils.SharedPreferencesUtils;
import com.obritix.games.mymusicquiz.utils.TextUtils;
import com.obritix.gifanimation.decoder.GifDecoder;
import com.obritix.gifanimation.views.GifDecoderView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class MenuActivity
 */
public class MenuActivity extends BaseActivity implements View.OnClickListener {
	/** The Constant TAG. */
	private final static String TAG = MenuActivity.class.getCanonicalName();

	/** The Constant TIME_MENU. */
	final private static long 	TIME_MENU 			= 1200L;

	/** The Constant TIME_ANIM. */
	final private static long 	TIME_ANIM 			= 2500L;

	/** The Constant TIME_AD. */
	final private static long 	TIME_AD 			= 10000L;

	/** The Constant DIM_MENU_ITEM. */
	private static int[] DIM_MENU_ITEM;

	/** The Constant DIM_ANIM. */
	private static int DIM_ANIM;

	/** The Constant NUM_ANIM. */
	final private static int NUM_ANIM 		= 2;

	/** The Constant TIME_MUSIC. */
	final private static long 	TIME_MUSIC			= 20000L;

	/** The Constant REQUEST_TUTORIAL. */
	public static final int REQUEST_TUTORIAL = 1;

	/** The Constant REQUEST_GAME. */
	public static final int REQUEST_GAME 	= 0;

	/** The Constant RESULT_GAME_END. */
	public static final int RESULT_GAME_END 	= 10;

	/** The Constant RESULT_GAME_NO_END. */
	public static final int RESULT_GAME_NO_END = 11;

	/** The Constant REQUEST_GOOGLE_API. */
	private static final int REQUEST_GOOGLE_API = 9001;

	/** Menu behavior. */
	private enum MENU_BEHAVIOR {
		/** main. */
		MAIN,
		/** newgame. */
		NEWGAME,
		/** options. */
		OPTIONS};

		/** Move behavior. */
		private enum MOVE {
			/** UP. */
			UP,
			/** END. */
			END,
			/** DOWN. */
			DOWN,
			/** START. */
			START};

			/** The is music playing. */
			private static boolean isMusicPlaying 			= false;

			/** The is menu changing. */
			private static boolean isMenuChanging 			= false;

			/** The is music error shown. */
			private static boolean isMusicErrorShown 		= false;

			/** Checks if is game starting. */
			private static boolean isGameStarting 			= false;

			/** The layout. */
			private RelativeLayout 	layout;

			/** The spot animations. */
			private ImageView[] spots = new ImageView[NUM_ANIM];

			/** The move to. */
			private MOVE[] moveTo = new MOVE[NUM_ANIM];

			/** The button start. */
			private Button buttonStart;

			/** The screen height. */
			private int screenHeight;

			/** The screen width. */
			private int screenWidth;

			/** The Drawable. */
			private Drawable ds1, ds2, ds3;

			/** The gif image view. */
			private GifDecoderView progressImage;

			/** The progress layout params. */
			private LinearLayout.LayoutParams progressLayoutParams;

			/** The splash. */
			private LinearLayout splash;

			/** The actual menu. */
			private List<View> actualMenu;

			/** The main menu. */
			private List<View> mainMenu;

			/** The newgame menu. */
			private List<View> newgameMenu;

			/** The options menu. */
			private List<View> optionsMenu;

			/** The buttons bitmap. */
			private SparseIntArray buttonBitmaps;

			/** The index for the moving spots. */
			int actualIndex;

			/** The animation splash from. */
			private Animation animSplashFrom;

			/**
			 * Slides the ad banner in; its listener makes the banner visible as the slide starts,
			 * so it is seen while moving.
			 */
			private Animation animAdBannerBottomIn;

			/**
			 * Slides the ad banner out; its listener sets GONE only when the slide ends, which is
			 * the state adRunner reads to choose the next direction.
			 */
			private Animation animAdBannerBottomOut;

			/** The animation splash to. */
			private Animation animSplashTo;

			/** The animation scale. */
			private Animation animScale;

			/** The text title. */
			private Slide textTitle;

			/** The info dialog. */
			private DialogUtils.PopupDialogWindow popupDialog;

			/** The alert dialog. */
			private DialogUtils.PopupAlertDialogWindow alertDialog;

			/** The image runner. */
			private Runnable imageRunner;

			/**
			 * Looked up only when Parameters.isUseAd() is true, and every lifecycle call on it
			 * sits behind the same check.
			 */
			private AdView adView;

			/** The last index. */
			private int lastIndex = -1;

			/** The actual game type. */
			private AbstractGame.GAME_TYPE actualGameType;

			/** The actual menu behavior. */
			private MENU_BEHAVIOR menuBehavior;

			/*
			 *  (non-Javadoc)
			 * @see android.app.Activity#onCreate(android.os.Bundle)
			 */
			@Override
			public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_layout);
		// Registers this activity as the context that musicRunner checks through getContext()
		// before playing a sample; onResume registers it again.
		setContext(this);

		screenWidth  		= getScreenWidth();
		screenHeight 		= getScreenHeight();
		// Spot size is a third of the screen height, e.g. 1920 px gives DIM_ANIM 640, so each spot
		// is 640 x 576 (0.9 of that height).
		DIM_ANIM			= (int)(screenHeight/3f);

		spots[0] 			= (ImageView)findViewById(R.id.spot1);
		spots[1] 			= (ImageView)findViewById(R.id.spot2);
		ds1 = GraphicUtils.getDrawableFromResource(R.drawable.smoke_1);
		ds2 = GraphicUtils.getDrawableFromResource(R.drawable.smoke_2);
		ds3 = GraphicUtils.getDrawableFromResource(R.drawable.smoke_3);

		for (int i=0; i<NUM_ANIM; i++) {
			spots[i].setLayoutParams(new RelativeLayout.LayoutParams(DIM_ANIM, (int) (DIM_ANIM*0.9f)));
		}
		// Button ids: 1-3 main menu, 11-15 new game menu, 21-24 options menu
		buttonBitmaps 		= new SparseIntArray();
		// createButton looks drawables up by button id; ids with no entry read as 0 and get no
		// drawable. Id 15 is the Back button shared by the new-game and options menus.
		buttonBitmaps.put(1, R.drawable.ic_resume);
		buttonBitmaps.put(2, R.drawable.ic_preferences);
		buttonBitmaps.put(3, R.drawable.ic_exit);
		buttonBitmaps.put(11, R.drawable.empty);
		buttonBitmaps.put(12, R.drawable.empty);
		buttonBitmaps.put(13, R.drawable.empty);
		buttonBitmaps.put(14, R.drawable.empty);
		buttonBitmaps.put(15, R.drawable.ic_back);
		buttonBitmaps.put(21, R.drawable.ic_help);
		buttonBitmaps.put(22, R.drawable.ic_tutorial);
		buttonBitmaps.put(23, R.drawable.ic_statistics);
		buttonBitmaps.put(24, R.drawable.ic_songs);

		// Applied to buttonStart when the first game type is chosen, so the start button scales as
		// it appears.
		animScale 			= AnimationUtils.loadAnimation(R.anim.scale);

		int w 				= getScreenWidth();
		// The splash GIF is a fifth of... rather, the width divided by 2.5, and two thirds of that
		// tall: a 1080 px wide screen gives 432 x 288.
		int h 				= (int)(w/2.5f);
		int h2 				= (int)(h*2/3f);
		progressLayoutParams = new LinearLayout.LayoutParams(h, h2);

		GifDecoder.setLoopCount(0);
		progressImage 		= getGifImage();
		splash 			= (LinearLayout)findViewById(R.id.splash);
		// The splash covers the menu at launch and again while a game is being started.
		splash.addView(progressImage, progressLayoutParams);

		animSplashFrom 			= AnimationUtils.loadAnimation(R.anim.activity_in_left);
		animSplashTo 			= AnimationUtils.loadAnimation(R.anim.activity_out_left);

		TextView textInfo 	= (TextView)findViewById(R.id.textInfo);
		textInfo.setTypeface(myTypeface);

		// Menu items are 75% of the screen width and a tenth of its height, e.g. 1080 x 1920 gives
		// 810 x 192; w is reused here after holding the screen width.
		w 					= (int) (w*0.75f);
		h 					= (int) (screenHeight/10f);
		DIM_MENU_ITEM		= new int[2];
		DIM_MENU_ITEM[0]	= w;
		DIM_MENU_ITEM[1]	= h;

		layout 				= (RelativeLayout)findViewById(R.id.rootLayout);
		textTitle 			= (Slide)findViewById(R.id.game_title);
		textTitle.setText(getString(R.string.app_name));
		textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtils.getTextDimension(R.dimen.text_title));
		textTitle.setTypeface(myTypeface, Typeface.BOLD);

		buttonStart		= (Button)findViewById(R.id.butStart);
		// The start button is 80% of the screen width but takes the same height as the menu items.
		changeButtonDrawable(buttonStart, R.drawable.ic_resume);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)buttonStart.getLayoutParams();
		params.width		= (int)(screenWidth*0.8f);
		params.height		= DIM_MENU_ITEM[1];
		buttonStart.setTypeface(myTypeface);
		buttonStart.setLayoutParams(params);
		buttonStart.setOnClickListener(this);

		// All three lists must exist before changeMenu, because menuRunner picks one of them when
		// it runs TIME_MENU+100 ms later; with actualMenu still null, changeMenu skips the
		// slide-out step.
		createMainMenu();
		createNewgameMenu();
		createOptionsMenu();
		changeMenu(MENU_BEHAVIOR.MAIN);
		// The flag is static and outlives earlier instances, so it is cleared here to let this
		// instance's onResume run the music and data checks.
		isGameStarting = false;

		if (Parameters.isUseAd()) {
			adView 			= (AdView)findViewById(R.id.adView);
			animAdBannerBottomIn 	= AnimationUtils.loadAnimation(R.anim.message_bottom_in);
			animAdBannerBottomIn.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) { }

				public void onAnimationRepeat(Animation animation) { }

				public void onAnimationStart(Animation animation) {
					adView.setVisibility(View.VISIBLE);
				}
			});
			animAdBannerBottomOut 	= AnimationUtils.loadAnimation(R.anim.message_bottom_out);
			animAdBannerBottomOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					adView.setVisibility(View.GONE);
				}
				public void onAnimationRepeat(Animation animation) { }
				public void onAnimationStart(Animation animation) { }
			});
			// The ad is requested once; afterwards adRunner only toggles the banner in and out.
			AdRequest adRequest 	= new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		if (Parameters.isUseGoogleApi()) {
			createGoogleApiClient(this);
		}

		// Starts the smoke, the drifting spots and the ad timer 2 s after creation, while the
		// splash is still showing.
		postDelayed(new Runnable() {
			public void run() {
				startMenu();
			}}, 2000);

		progressImage.startRendering();

		// After TIME_ANIM (2500 ms) the splash slides out; when that ends, the GIF stops rendering
		// and the splash is removed from layout with GONE.
		postDelayed(new Runnable() {
			public void run() {
				splash.startAnimation(animSplashTo);
				animSplashTo.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						progressImage.pauseRendering();
						splash.setVisibility(View.GONE);
					}

					public void onAnimationRepeat(Animation animation) { }

					public void onAnimationStart(Animation animation) { }

				});
			}
		}, TIME_ANIM);
			}

			/** Music runner. */
			protected Runnable musicRunner = new Runnable() {
		@Override
		public void run() {
			// The loop continues only while isMusicPlaying is true; stopMusic clears the flag and
			// the pending post, which ends the chain.
			if (isMusicPlaying) {
				if (MenuActivity.getContext() != null) {
					MusicData data = MusicMaps.getRandomMusicData();
					// Plays a random sample lasting TIME_MUSIC (20 s).
					playSample (data, TIME_MUSIC, 0.1f, 0.9f, true, true);
					boolean hasTitle = data.TITLE != null && data.TITLE.length() > 0;
					boolean hasArtist = data.ARTIST != null && data.ARTIST.length() > 0;
					Log.d(TAG, "Playing: " + (hasTitle?data.TITLE:" no title"));
					if (hasTitle) {
						// A now-playing message appears only when the track has a non-empty title;
						// the artist is appended only when it is non-empty too.
						MessageUtils.createMessage(getString(R.string.now_playing)+" "+data.TITLE+(hasArtist?" "+getString(R.string.by)+" "+data.ARTIST:""), R.drawable.icon_note).setTextDimension(15).setIconDimension(100).setCancelable(true).show(MessageUtils.enumMessagePosition.BOTTOM, 3500, 500);
					}
				}
				// Reposted even when no context is set, every 25 s: the 20 s sample plus a 5 s
				// pause.
				postDelayed(this, TIME_MUSIC+5000);
			}
		}
			};

			/** Move runner. */
			protected Runnable moveRunner = new Runnable() {
		@Override
		public void run() {
			// Each run moves one spot; actualIndex rotates through 0 and 1 so the spots take
			// turns.
			View actualView 	= spots[actualIndex];
			MOVE actualMove = moveTo[actualIndex];
			// Keeps drawing until the side differs from the spot's previous one, so a spot never
			// moves to the same edge twice in a row; with four sides each draw ends the loop with
			// probability 3/4.
			MOVE next;
			do
				next	= randomMove();
			while (next == actualMove);
			moveTo[actualIndex] = next;
			// Starts from the view's current layout position, so each move continues from where
			// the last one left it.
			int[] from 			= new int[]{actualView.getLeft(),actualView.getTop()};
			int[] to 			= ramdomPosition(next);
			// Spots become visible only on their first move.
			actualView.setVisibility(View.VISIBLE);
			AnimationUtils.moveView(actualView, from, to, TIME_ANIM);

			actualIndex++;
			if (actualIndex == NUM_ANIM) actualIndex = 0;

			// startMenu posts this runnable twice and each run reposts itself 3000 ms later, so
			// two staggered chains run; each move lasts 2500 ms, leaving a 500 ms rest.
			postDelayed(this, TIME_ANIM+500);
		}
			};

			/** Menu runner. */
			protected Runnable menuRunner = new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			// The old buttons were already slid off-screen by changeMenu; here they are detached
			// before the new list is added.
			if (actualMenu != null) {
				for (View v: actualMenu) {
					layout.removeView(v);
				}
			}
			switch (menuBehavior) {
			case MAIN:
				actualMenu		= mainMenu;
				break;

			case NEWGAME:
				actualMenu		= newgameMenu;
				break;

			case OPTIONS:
				actualMenu		= optionsMenu;
				break;

			default:
				actualMenu		= mainMenu;
				break;
			}
			// Stacks the buttons centred: total height is (itemHeight+margin)*count-margin. With
			// 192 px items, a 16 px margin and 5 buttons that is 1024, so on 1080 x 1920 startTop
			// is 960-512 = 448 and startLeft is 540-405 = 135.
			int margin			= (int)getResources().getDimension(R.dimen.margin_medium);
			int totSpace_w		= DIM_MENU_ITEM[0];
			int totSpace_h		= (DIM_MENU_ITEM[1]+margin)*actualMenu.size()-margin;
			int startLeft 		= (int)(screenWidth/2f-totSpace_w/2f);
			int startTop		= (int)(screenHeight/2f-totSpace_h/2f);
			for (int i=0; i<actualMenu.size(); i++) {
				View v = actualMenu.get(i);
				int[] from 	= new int[2];
				// Even rows enter from the left edge, odd rows from the right, matching the sides
				// changeMenu and setGameType use for the same rows.
				if (i%2==0) from[0] = -DIM_MENU_ITEM[0];
				else from[0] = screenWidth;
				from[1] = startTop+i*(DIM_MENU_ITEM[1]+margin);
				// The view is added and placed off-screen before its slide starts, so it never
				// appears at its layout default.
				layout.addView(v);
				AnimationUtils.setViewPosition(v, from[0], from[1]);
				int[] to = new int[]{startLeft,from[1]};
				// Each button clears isMenuChanging when its slide ends; all slides last
				// TIME_MENU, so clicks are accepted again once the new menu is in place.
				AnimationUtils.moveView(v, from, to, TIME_MENU, new CallBackAction() {
					public void doAction(Object... o) {
						isMenuChanging = false;
					}
				});
			}
		}
			};

	/** Ad Runner **/
	protected Runnable adRunner = new Runnable() {
		@Override
		public void run() {
			// Alternates: a hidden banner slides in, a visible one slides out; the chain repeats
			// every TIME_AD (10 s).
			if (adView.getVisibility() == View.GONE) {
				adView.startAnimation(animAdBannerBottomIn);
			} else {
				adView.startAnimation(animAdBannerBottomOut);
			}

			postDelayed(this, TIME_AD);
		}
	};

			/*
			 *  (non-Javadoc)
			 * @see android.app.Activity#onResume()
			 */
			@Override
			protected void onResume() {
		super.onResume();
		setContext(this);

		// While prepareStart has set isGameStarting and the game has not yet returned through
		// onActivityResult, the music and data checks and the ad resume are skipped.
		if (!isGameStarting) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "Checking music data valid");
					// Invalid music data disables mainMenu.get(0), the New game button, so no game
					// can be chosen.
					if (!MusicMaps.isMusicDataValid()) {
						mainMenu.get(0).setEnabled(false);
						// isMusicErrorShown is static, so the warning appears once per process
						// even if the activity is recreated; it is set at once although the dialog
						// shows 1 s later.
						if (!isMusicErrorShown) {
							postDelayed(new Runnable() {
								@Override
								public void run() {
									alertDialog = DialogUtils.createAlertDialog(getString(R.string.warning), getString(R.string.error_music), R.drawable.icon_alert, 100)
										.setCancelable(false)
										.setPositiveButton(new DialogAction() {
											@Override
											public void doAction(PopupDialogWindow dialog) {
												dialog.dismiss();
											}
										});
									alertDialog.getContainer().setBackgroundResource(R.drawable.borders_message_dark);
									alertDialog.show();
								}
							}, 1000);
							isMusicErrorShown = true;
						}
					} else {
						mainMenu.get(0).setEnabled(true);
					}

					// Music starts only if menu music is enabled, nothing is playing yet and at
					// least one track exists.
					if (Parameters.isMenuMusic() && !isMusicPlaying && MusicMaps.getMusicDataSize() > 0) {
						startMusic();
					}
				}
			}, 2000);

			if (Parameters.isUseAd()) {
				adView.resume();
			}
		}
			}

			/*
			 *  (non-Javadoc)
			 * @see android.app.Activity#onPause()
			 */
			@Override
			protected void onPause() {
		if (Parameters.isUseAd()) {
			adView.pause();
		}

		super.onPause();
			}

			/*
			 *  (non-Javadoc)
			 * @see android.app.Activity#onDestroy()
			 */
			@Override
			protected void onDestroy() {
		// Cancels every pending runnable this activity posts and releases the player; adRunner is
		// removed only when ads are used, which is also the only case it is posted.
		textTitle.stopAnimation();
		removeCallbacks(moveRunner);
		removeCallbacks(menuRunner);
		removeCallbacks(imageRunner);
		stopMusic();
		stopPlayer(false);
		releasePlayer();
		MessageUtils.removeAllMessages();
		if (Parameters.isUseAd()) {
			removeCallbacks(adRunner);
			adView.destroy();
		}
		super.onDestroy();
			}

			/**
			 * Start the animation of the menu.
			 */
			private void startMenu() {
		// The previous smoke runnable is cancelled before a new one replaces it, so calling
		// startMenu again after a game does not run two transitions.
		removeCallbacks(imageRunner);
		imageRunner 		= AnimationUtils.transitionRandomDrawable(findViewById(R.id.image_smoke), new Drawable[] {ds1, ds2, ds3}, TIME_ANIM, true);

		// Restart state: index 0 and every spot marked UP, so a spot's first move is never to the
		// top edge.
		actualIndex			= 0;
		int lastTime 		= 0;
		removeCallbacks(moveRunner);
		for (int i=0; i<NUM_ANIM; i++) {
			moveTo[i] 	= MOVE.UP;
			// Delays add up: random waits of 300 and 200 ms post the two moves at 300 and 500 ms.
			int t = getRandomRange(100, 500);
			postDelayed(moveRunner, lastTime+t);
			lastTime +=t;
		}
		if (Parameters.isUseAd()) {
			removeCallbacks(adRunner);
			// The first ad toggle comes 6 s after the menu starts, then every 10 s.
			postDelayed(adRunner, TIME_AD-4000L);
		}
			}

			/**
			 * Pause menu.
			 */
			private void pauseMenu() {
		// Stops the smoke, spot and ad loops; music is stopped separately by startGame.
		removeCallbacks(imageRunner);
		removeCallbacks(moveRunner);
		if (Parameters.isUseAd()) {
			removeCallbacks(adRunner);
		}
			}

			/**
			 * Start music.
			 */
			private void startMusic() {
		Log.d(TAG, "Starting music");
		// Removing first keeps repeated calls from stacking two music chains; the first sample
		// plays after 2 s.
		removeCallbacks(musicRunner);
		postDelayed(musicRunner, 2000);
		isMusicPlaying 	= true;
			}

			/**
			 * Stop music.
			 */
			private void stopMusic() {
		Log.d(TAG, "Stopping music");
		removeCallbacks(musicRunner);
		isMusicPlaying 	= false;
			}

			/**
			 * Random move.
			 *
			 * @return the MOVE type
			 */
			private MOVE randomMove() {
		// Values 0 to 3 each map to one side; any other value falls back to UP.
		int r = getRandomCount(4);
		MOVE move;
		switch (r) {
		case 0:
			move = MOVE.UP;
			break;
		case 1:
			move = MOVE.END;
			break;
		case 2:
			move = MOVE.DOWN;
			break;
		case 3:
			move = MOVE.START;
			break;
		default:
			move = MOVE.UP;
			break;
		}
		return move;
			}

			/**
			 * Ramdom position for the animation.
			 *
			 * @param m the move
			 * @return the position array INT[2]
			 */
			private int[] ramdomPosition(MOVE m) {
		int w = 0;
		int h = 0;
		// Positions lie on one of the four edges and may overhang by dx horizontally. With
		// DIM_ANIM 640 on 1080 x 1920: dx 106, dy 80; UP gives x in -106..546 with y 80, END gives
		// x 546, DOWN gives y 1360, START gives x -106.
		int dx = (int)(DIM_ANIM/6f);
		int dy = (int)(DIM_ANIM/8f);
		switch (m) {
		case UP:
			w = getRandomRange(-dx, screenWidth-DIM_ANIM+dx);
			h = dy;
			break;
		case END:
			w = screenWidth-DIM_ANIM+dx;
			h = getRandomRange(dy, screenHeight-DIM_ANIM+dy);
			break;
		case DOWN:
			w = getRandomRange(-dx, screenWidth-DIM_ANIM+dx);
			h = screenHeight-DIM_ANIM+dy;
			break;
		case START:
			w = -dx;
			h = getRandomRange(dy, screenHeight-DIM_ANIM+dy);
			break;
		}
		return new int[] {w, h};
			}

			/**
			 * Creates the main menu.
			 */
			private void createMainMenu() {
		mainMenu = new ArrayList<View>();

		// Order matters: onResume enables or disables mainMenu.get(0) as the New game button.
		mainMenu.add(createButton(1, getString(R.string.newgame)));
		mainMenu.add(createButton(2, getString(R.string.options)));
		mainMenu.add(createButton(3, getString(R.string.exit)));
			}

			/** Creates the new game menu. */
			private void createNewgameMenu() {
		newgameMenu = new ArrayList<View>();

		// List positions 0 to 3 must match the indexes onClick passes to setGameType, because
		// reset and resetGameType read this list with lastIndex.
		newgameMenu.add(createButton(11, getString(R.string.game_standard_title)));
		newgameMenu.add(createButton(12, getString(R.string.game_speed_title)));
		newgameMenu.add(createButton(13, getString(R.string.game_endurance_title)));
		newgameMenu.add(createButton(14, getString(R.string.game_death_title)));
		newgameMenu.add(createButton(15, getString(R.string.back)));
			}

			/** Creates the options menu. */
			private void createOptionsMenu() {
		optionsMenu = new ArrayList<View>();

		optionsMenu.add(createButton(21, getString(R.string.info)));
		optionsMenu.add(createButton(22, getString(R.string.tutorial)));
		optionsMenu.add(createButton(23, getString(R.string.statistics)));
		optionsMenu.add(createButton(24, getString(R.string.manage_songs)));
		// Reuses id 15 so the Back button leads to reset() from either submenu.
		optionsMenu.add(createButton(15, getString(R.string.back)));
			}

			/**
			 * Creates the button for the specific menu.
			 *
			 * @param id the id
			 * @param text the text
			 * @return the button
			 */
			@SuppressWarnings("deprecation")
			private Button createButton(int id, String text) {
		Button b = new Button(this);
		// The id is the key for both onClick dispatch and the buttonBitmaps lookup.
		b.setId(id);
		// SparseIntArray.get returns 0 for a missing key, so only mapped ids receive a drawable.
		int bitmapResource = buttonBitmaps.get(id);
		if (bitmapResource>0) {
			changeButtonDrawable(b, bitmapResource);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DIM_MENU_ITEM[0], DIM_MENU_ITEM[1]);
		b.setLayoutParams(params);
		int padding = (int)getResources().getDimension(R.dimen.padding_small);
		b.setPadding(padding, 0, padding, 0);
		b.setText(text);
		// The tag keeps the original label so reset and resetGameType can restore it after the
		// button has shown a game description.
		b.setTag(text);
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtils.getTextDimension(R.dimen.text_extra_large));
		b.setTypeface(myTypeface, Typeface.BOLD);
		b.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		b.setOnClickListener(this);

		return b;
			}

			/**
			 * Change the menu.
			 *
			 * @param i the new menu behavior
			 */
			private void changeMenu(MENU_BEHAVIOR i) {
		// Stored first because menuRunner reads it when it runs later.
		menuBehavior	= i;
		// Slides the current buttons out to alternating sides: even rows to -width, odd rows to
		// screenWidth.
		if (actualMenu != null) {
			for (int j=0; j<actualMenu.size(); j++) {
				View v = actualMenu.get(j);
				int[] from 	= new int[]{v.getLeft(),v.getTop()};
				int[] to	= new int[2];
				to[1] 		= from[1];
				if (j%2==0) to[0] = -v.getWidth();
				else to[0] = screenWidth;
				AnimationUtils.moveView(v, from, to, TIME_MENU);
			}
		}

		// The title shows and animates only on the main menu.
		if (i == MENU_BEHAVIOR.MAIN) {
			AnimationUtils.fadeInView(textTitle, 500);
			textTitle.startAnimation();
		}
		else {
			AnimationUtils.fadeOutView(textTitle, 500);
			textTitle.stopAnimation();
		}
		// Clicks stay blocked until the new buttons finish sliding in; menuRunner waits
		// TIME_MENU+100 ms (1300) so the old buttons are off-screen before they are removed.
		isMenuChanging = true;
		postDelayed(menuRunner, TIME_MENU+100);
			}

	/**
	 * Reset to default menu.
	 */
	private void reset() {
		// If a game type was selected, its button is restored at once without the fade used by
		// resetGameType, buttonStart is hidden and lastIndex cleared, so the next choice shows the
		// start button again.
		if (menuBehavior == MENU_BEHAVIOR.NEWGAME && lastIndex!=-1) {
			final Button lastClicked = (Button)newgameMenu.get(lastIndex);
			lastClicked.setBackgroundResource(R.drawable.btn_custom);
			changeButtonDrawable(lastClicked, R.drawable.empty);
			lastClicked.setText(lastClicked.getTag().toString());
			lastClicked.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtils.getTextDimension(R.dimen.text_extra_large));
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)lastClicked.getLayoutParams();
			params.width		= DIM_MENU_ITEM[0];
			params.height		= DIM_MENU_ITEM[1];
			lastClicked.setLayoutParams(params);
			buttonStart.setVisibility(View.INVISIBLE);
			buttonStart.clearAnimation();
			lastIndex = -1;
		}
		changeMenu(MENU_BEHAVIOR.MAIN);
	}

			/**
			 * Sets the game type.
			 *
			 * @param index the index
			 * @param type the game type
			 */
			private void setGameType(int index, final AbstractGame.GAME_TYPE type) {
		// Clicking the type that is already selected does nothing.
		if (lastIndex!=index) {
			// Blocks further clicks until the button has slid back in with its description.
			isMenuChanging = true;
			final Button lastClicked = (Button)newgameMenu.get(index);
			// A previous selection has its label faded back; on the first selection there is none,
			// so the start button is revealed with the scale animation instead.
			if (lastIndex!=-1) {
				resetGameType();
			} else {
				buttonStart.setVisibility(View.VISIBLE);
				buttonStart.setAnimation(animScale);
			}
			actualGameType = type;
			lastIndex = index;
			String description = "";
			switch (type) {
			case STANDARD:
				description = getString(R.string.game_standard);
				break;
			case SPEED:
				description = getString(R.string.game_speed);
				break;
			case ENDURANCE:
				description = getString(R.string.game_endurance);
				break;
			case DEATH:
				description = getString(R.string.game_death);
				break;
			}
			final String desc = description;
			// The button slides off to its row's side in 600 ms, its text is swapped for the HTML
			// description in small text, and it slides back in TIME_MENU.
			final int[] from 		= new int[]{lastClicked.getLeft(),lastClicked.getTop()};
			final int[] to			= new int[2];
			if (index%2==0) to[0] = -lastClicked.getWidth();
			else to[0] = screenWidth;
			to[1] = lastClicked.getTop();
			AnimationUtils.moveView(lastClicked, from, to, 600, new CallBackAction() {
				@Override
				public void doAction(Object... o) {
					lastClicked.setBackgroundResource(R.drawable.borders_button_pressed);
					changeButtonDrawable(lastClicked, R.drawable.empty);
					lastClicked.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtils.getTextDimension(R.dimen.text_small));
					lastClicked.setText(Html.fromHtml(desc));
					AnimationUtils.moveView(lastClicked, to, from, TIME_MENU, new CallBackAction() {
						@Override
						public void doAction(Object... o) {
							isMenuChanging = false;
						}
					});
				}});
		}
			}

	/**
	 * Reset the specific game type.
	 */
	private void resetGameType() {
		// Must run before setGameType overwrites lastIndex, since it reads the previously selected
		// button.
		final Button lastClicked = (Button)newgameMenu.get(lastIndex);

		// Fades the label back over 1000 ms, then restores the normal background, text and size;
		// this path leaves isMenuChanging alone.
		TextUtils.animateTextFade(lastClicked, lastClicked.getTag().toString(), 1000, new CallBackAction() {
			@Override
			public void doAction(Object... o) {
				lastClicked.setBackgroundResource(R.drawable.btn_custom);
				changeButtonDrawable(lastClicked, R.drawable.empty);
				lastClicked.setText(lastClicked.getTag().toString());
				lastClicked.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtils.getTextDimension(R.dimen.text_extra_large));
			}
		});
	}

			/*
			 *  (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
		// Menu switches, game-type picks and Back are ignored while a slide runs; exit, info,
		// tutorial, statistics, songs and start are not gated.
		switch (v.getId()) {
		case 1:
			if (!isMenuChanging) {
				changeMenu(MENU_BEHAVIOR.NEWGAME);
			}
			break;
		case 2:
			if (!isMenuChanging) {
			    changeMenu(MENU_BEHAVIOR.OPTIONS);
			}
			break;
		case 3:
			setExit();
			break;
		case 11:
			if (!isMenuChanging) {
				setGameType(0, AbstractGame.GAME_TYPE.STANDARD);
			}
			break;
		case 12:
			if (!isMenuChanging) {
				setGameType(1, AbstractGame.GAME_TYPE.SPEED);
			}
			break;
		case 13:
			if (!isMenuChanging) {
				setGameType(2, AbstractGame.GAME_TYPE.ENDURANCE);
			}
			break;
		case 14:
			if (!isMenuChanging) {
				setGameType(3, AbstractGame.GAME_TYPE.DEATH);
			}
			break;
		case 15:
			if (!isMenuChanging) {
				reset();
			}
			break;
		case 21:
			showInfo();
			break;
		case 22:
			// Opened without a result, so returning from this tutorial does not start a game,
			// unlike the tutorial offered by prepareStart.
			Intent i = new Intent(MenuActivity.this, TutorialActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.activity_in_left, R.anim.activity_out_left);
			break;
		case 23:
			Intent is = new Intent(MenuActivity.this, StatisticsActivity.class);
			startActivity(is);
			overridePendingTransition(R.anim.activity_in_left, R.anim.activity_out_left);
			break;
		case 24:
			// Music stops before song management; onResume starts it again on return if the usual
			// conditions hold.
			if (Parameters.isMenuMusic()) stopMusic();
			Intent isong = new Intent(MenuActivity.this, SongsManagementActivity.class);
			startActivity(isong);
			overridePendingTransition(R.anim.activity_in_left, R.anim.activity_out_left);
			break;
		case R.id.butStart:
			prepareStart();
			break;
		}
			}

			/**
			 * Check if it is the first time:
			 * if true, start a small tutorial;
			 * else, start the game.
			 */
			private void prepareStart() {
		// Set first so that returning from the tutorial does not trigger the onResume checks.
		isGameStarting	= true;
		// The first-play flag is saved before the user answers, so the tutorial question appears
		// only once.
		boolean alreadyPlay = SharedPreferencesUtils.loadBooleanPreference("ALREADY_PLAY");
		if (!alreadyPlay) {
			SharedPreferencesUtils.savePreference("ALREADY_PLAY", true);
			alertDialog = DialogUtils.createAlertDialog(getString(R.string.tutorial), getString(R.string.tutorial_confirm));
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton(getString(android.R.string.yes), new DialogAction() {
				@Override
				public void doAction(PopupDialogWindow dialog) {
					dialog.dismiss();
					Intent i = new Intent(MenuActivity.this, TutorialActivity.class);
					// Launched for a result; onActivityResult starts the game when
					// REQUEST_TUTORIAL comes back, whatever its result code.
					startActivityForResult(i, REQUEST_TUTORIAL);
					overridePendingTransition(R.anim.activity_in_left, R.anim.activity_out_left);
				}
			});
			changeButtonDrawable(alertDialog.getPositiveButton(), R.drawable.empty);
			alertDialog.setNegativeButton(getString(android.R.string.no), new DialogAction() {
				@Override
				public void doAction(PopupDialogWindow dialog) {
					dialog.dismiss();
					startGame();
				}
			});
			changeButtonDrawable(alertDialog.getNegativeButton(), R.drawable.empty);
			alertDialog.show();
		} else {
			startGame();
		}
			}

			/**
			 * Start game.
			 */
			private void startGame() {
		// Without a chosen game type nothing happens.
		if (actualGameType!=null) {
			pauseMenu();
			if (Parameters.isMenuMusic()) stopMusic();
			// The splash slides back in with its GIF running, and MainActivity starts after
			// TIME_ANIM (2500 ms), receiving the game type as an extra; its result arrives as
			// REQUEST_GAME.
			splash.startAnimation(animSplashFrom);
			splash.setVisibility(View.VISIBLE);
			progressImage.startRendering();
			postDelayed(new Runnable() {
				public void run() {
					progressImage.pauseRendering();
					Intent i = new Intent(MenuActivity.this, MainActivity.class);
					i.putExtra("GAME_TYPE", actualGameType);
					startActivityForResult(i, REQUEST_GAME);
					overridePendingTransition(R.anim.activity_in_left, R.anim.activity_out_left);

				}
			}, TIME_ANIM);
		}
			}

			/**
			 * Show help dialog.
			 */
			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			@SuppressLint("RtlHardcoded")
			private void showInfo() {
		popupDialog = DialogUtils.createDialog(R.layout.info_dialog);
		popupDialog.setCancelable(true);
		TextView tv = (TextView)popupDialog.findViewById(R.id.help_title);
		tv.setTypeface(myTypeface);
		TextView helpText = (TextView)popupDialog.findViewById(R.id.info_text);
		// The header holds the app name, its version and a credit line, followed by the inherited
		// infoText, rendered as HTML.
		helpText.setText(Html.fromHtml(getString(R.string.app_name)
				+ " v. " + getAppVersion()
				+ " " + getString(R.string.created_by)
				+ " Marco Verdi"
				+ "<br><br>"
				+ infoText));
		// Gravity.START exists only from API 14, so older devices use LEFT.
		helpText.setGravity(getApiVersion()>=Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Gravity.START : Gravity.LEFT);
		helpText.setTypeface(myTypeface);

		TextView contactText = (TextView)popupDialog.findViewById(R.id.contact_text);
		// LinkMovementMethod makes the mailto link in the contact line clickable.
		contactText.setText(Html.fromHtml(getString(R.string.contact)+"<a href='mailto:" + getString(R.string.mail) + "?subject=MyMusicQuiz info'>"+getString(R.string.mail)+"</a>"));
		contactText.setMovementMethod(LinkMovementMethod.getInstance());
		contactText.setGravity(getApiVersion()>=Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Gravity.START : Gravity.LEFT);
		contactText.setTypeface(myTypeface);

		tv = (TextView)popupDialog.findViewById(R.id.share_text);
		tv.setTypeface(myTypeface);

		Button share = (Button) popupDialog.findViewById(R.id.butShareFacebook); 
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getShareLink());
				boolean facebookAppFound = false;
				// Looks for a handler of the plain-text send intent whose package starts with the
				// Facebook app's package name and targets it directly; without one, the web sharer
				// opens in a browser with the share link.
				List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
				for (ResolveInfo info : matches) {
					if (info.activityInfo.packageName.toLowerCase(Locale.getDefault()).startsWith("com.facebook.katana")) {
						intent.setPackage(info.activityInfo.packageName);
						facebookAppFound = true;
						break;
					}
				}
				if (!facebookAppFound) {
					String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + getShareLink();
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));

				}
				startActivity(intent);
			}
		});

		Button share1 = (Button) popupDialog.findViewById(R.id.butShareTwitter); 
		share1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Twitter sharing goes through a web URL carrying the download text and the share
				// link.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/home?status="+getString(R.string.share_download)+" " + getShareLink()));
				startActivity(intent);
			}
		});

		Button share2 = (Button) popupDialog.findViewById(R.id.butShareGoogleplus); 
		share2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/share?url=" + getShareLink()));
				startActivity(intent);
			}
		});

		Button share3 = (Button) popupDialog.findViewById(R.id.butShareGmail); 
		share3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Opens a mail app via mailto with the app name as subject, the share link as text
				// and, when available, a generated image as attachment.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));
				final File shareFile = createShareImage(getString(R.string.share_download));
				Uri imageUri = Uri.fromFile(shareFile);
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_TEXT, getShareLink());
				if (imageUri != null) {
					intent.putExtra(Intent.EXTRA_STREAM, imageUri);
				}	
				startActivity(intent);
			}
		});

		Button backButton = (Button) popupDialog.findViewById(R.id.butBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cleared so onKeyDown no longer asks this dialog to handle Back.
				popupDialog.dismiss();
				popupDialog = null;
			}
		});
		backButton.setTypeface(myTypeface);

		changeButtonDrawable(backButton, R.drawable.ic_back);

		// The dialog fills 98% of the screen width and 90% of its height.
		popupDialog.show(screenWidth*98/100, screenHeight*90/100);
			}

			/*
			 *  (non-Javadoc)
			 * @see com.obritix.games.mymusicquiz.activities.GoogleApiClientActivity#onConnected(android.os.Bundle)
			 */
			@Override
			public void onConnected(Bundle connectionHint) {
		super.onConnected(connectionHint);
		if (isOnline()) {
			// Scores are synced in the background only when the device is online.
			new TaskSyncScore().execute(this);
		}
			}

			/** The m resolving connection failure. */
			protected boolean mResolvingConnectionFailure = false;

			/*
			 *  (non-Javadoc)
			 * @see com.obritix.games.mymusicquiz.activities.GoogleApiClientActivity#onConnectionFailed(com.google.android.gms.common.ConnectionResult)
			 */
			@Override
			public void onConnectionFailed(final ConnectionResult connectionResult) {
		super.onConnectionFailed(connectionResult);
		// Automatic sign-in is tried only if no resolution is in progress, autostart is enabled
		// and the FIRST_CONNECT preference is still true; the preference is cleared at once, so
		// the attempt is not repeated.
		if (!mResolvingConnectionFailure && Parameters.isAutostartGoogleApiSignin()) {
			if (SharedPreferencesUtils.loadBooleanPreference("FIRST_CONNECT")) {
				Log.d("GOOGLE_API", "Autostart connection");
				SharedPreferencesUtils.savePreference("FIRST_CONNECT", false);
				// Prevents overlapping resolutions; cleared when resolveConnectionFailure returns
				// false or when the REQUEST_GOOGLE_API result arrives.
				mResolvingConnectionFailure = true;
				postDelayed(new Runnable() { 
					@Override public void run() {
						if (!BaseGameUtils.resolveConnectionFailure(MenuActivity.this,
								mGoogleApiClient, connectionResult, REQUEST_GOOGLE_API,
								getString(R.string.signin_other_error))) {
							mResolvingConnectionFailure = false;
						}
					}
				}, 3000);
			}
		}
			}

			/*
			 *  (non-Javadoc)
			 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
			 */
			@Override
			protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful sign-in result reconnects the client; any other result shows an error
		// dialog.
		if (requestCode == REQUEST_GOOGLE_API) {
			mResolvingConnectionFailure = false;

			if (resultCode == RESULT_OK) {
				mGoogleApiClient.connect();
			} else {
				showGoogleApiErrorMessage(requestCode, resultCode, R.string.signin_failure);
			}
		} else if (requestCode == MenuActivity.REQUEST_TUTORIAL) {
			startGame();
		} else if (requestCode == MenuActivity.REQUEST_GAME) {
			// Cleared so onResume runs its music and data checks again.
			isGameStarting	= false;
			switch (resultCode) {
			case MenuActivity.RESULT_GAME_END:
				// Only a finished game triggers the level check, 5 s later; RESULT_GAME_NO_END and
				// other codes skip it.
				postDelayed(new Runnable() { 
					@Override 
					public void run() {
						checkLevel();
					}
				}, 5000);
				break;
			case MenuActivity.RESULT_GAME_NO_END:
				break;
			}
			// Returns to the main menu with the selected button restored, restarts the loops
			// stopped by startGame, and slides away the splash left showing since the game launch
			// after TIME_ANIM.
			reset();
			startMenu();
			progressImage.startRendering();
			postDelayed(new Runnable() {
				public void run() {
					splash.startAnimation(animSplashTo);
					animSplashTo.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							progressImage.pauseRendering();
							splash.setVisibility(View.GONE);
						}

						public void onAnimationRepeat(Animation animation) { }

						public void onAnimationStart(Animation animation) { }

					});
				}
			}, TIME_ANIM);
		} else {
			// Any other request code is handled by the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
			}

	/**
	 * Check for new unlocked level.
	 */
	private void checkLevel() {
		new AsyncTask<Void, Integer, Boolean>()
        {
			@Override
            protected void onPreExecute()
            {
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                // The level calculation runs off the UI thread; only whether the level changed is
                // passed on to onPostExecute, which runs on the UI thread.
                LevelHandler.calculateLevel(MenuActivity.this);

                return LevelHandler.isLevelChanged();
            }

            @Override
            protected void onPostExecute(Boolean Result)
            {
            	if (Parameters.isDebug()) Log.d(TAG, "New level: "+Result);
            	// The dialog appears only when the level changed; its Share button, in the
            	// negative slot, shares an image text and a message naming the new level.
            	if (Result) {
            		final int level = LevelHandler.getActualLevel();
            		final String name = LevelHandler.getLevelName(level);
            		alertDialog = DialogUtils.createAlertDialog(TextUtils.getResString(R.string.new_level), TextUtils.getResString(R.string.level_unlock)+": "+name+"!", R.drawable.star_full, 150).setNegativeButton(TextUtils.getResString(R.string.share), new DialogAction() {
    					@Override
    					public void doAction(PopupDialogWindow dialog) {
    						String imageText = TextUtils.getResString(R.string.new_level)+": "+name;
    			    		String extraText = TextUtils.getResString(R.string.share_level, name);
    			    		startActivity(getShareIntent(imageText, extraText));
    					}
    				}).setCancelable(true);
            		alertDialog.getContainer().setBackgroundResource(R.drawable.borders_message_dark);
            		alertDialog.getTitleView().setTextSize(TextUtils.getTextDimension(R.dimen.text_extra_large));
            		alertDialog.getDescriptionView().setTextSize(TextUtils.getTextDimension(R.dimen.text_large));
            		changeButtonDrawable(alertDialog.getNegativeButton(), R.drawable.ic_share);
            		alertDialog.show();
            	}
            }
        }.execute();
	}

	/**
	 * Show google API error message.
	 *
	 * @param requestCode the request code
	 * @param actResp the actual response
	 * @param errorDescription the error description
	 */
	private void showGoogleApiErrorMessage(int requestCode, int actResp, int errorDescription) {
		PopupAlertDialogWindow errorDialog = null;
		// Known Games result codes get this activity's own dialog; any other code uses the
		// standard Play services dialog for the current availability status, or a plain dialog
		// with errorDescription when none exists.
		switch (actResp) {
		case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
			errorDialog = DialogUtils.createAlertDialog(getString(R.string.google_play_games), getString(R.string.sign_in_failed));
			break;
		case 10003: // LICENSE_CHECK_FAILED
			errorDialog = DialogUtils.createAlertDialog(getString(R.string.google_play_games), getString(R.string.license_failed));
			break;
		case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
			errorDialog = DialogUtils.createAlertDialog(getString(R.string.google_play_games), getString(R.string.app_misconfigured));
			break;
		default:
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this), this, requestCode, null);
			if (dialog == null) {
			    Log.e("BaseGamesUtils", "No standard error dialog available. Making fallback dialog.");
				errorDialog = DialogUtils.createAlertDialog("", getString(errorDescription));
			} else {
				dialog.show();
			}
			break;
		}
		// Only this activity's own dialogs are shown here; the standard dialog was already shown
		// in the default case.
		if (errorDialog!=null) {
			changeButtonDrawable(errorDialog.getPositiveButton(), R.drawable.empty);
			errorDialog.show();
		}
	}

			/**
			 * Prepare to end the application.
			 */
			private void setExit() {
		// Exit needs confirmation; Yes finishes the activity, No only closes the dialog.
		alertDialog = DialogUtils.createAlertDialog(getString(R.string.confirm_exit), getString(R.string.sure_exit));
		alertDialog.setCancelable(true);
		alertDialog.setPositiveButton(getString(android.R.string.yes), new DialogAction() {
			@Override
			public void doAction(PopupDialogWindow dialog) {
				dialog.dismiss();
				exit();
			}
		});
		changeButtonDrawable(alertDialog.getPositiveButton(), R.drawable.empty);
		alertDialog.setNegativeButton(getString(android.R.string.no), new DialogAction() {
			@Override
			public void doAction(PopupDialogWindow dialog) {
				dialog.dismiss();
			}
		});
		changeButtonDrawable(alertDialog.getNegativeButton(), R.drawable.empty);
		alertDialog.show();
			}

			/**
			 * Exit.
			 */
			private void exit() {
		finish();
			}

			/*
			 *  (non-Javadoc)
			 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
			 */
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first goes to any open popup or alert; if one intercepts the cancel, the key is
			// consumed.
			if ((popupDialog != null && popupDialog.interceptCancel()) || (alertDialog != null && alertDialog.interceptCancel()))
				return true;
			// On the main menu Back asks to exit; from either submenu it returns to the main menu.
			switch (menuBehavior) {
			case MAIN:
				setExit();
				return true;
			case NEWGAME:
			case OPTIONS:
				reset();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
			}
		}
		// Other keys get the default handling.
		return super.onKeyDown(keyCode, event);
			}
}
