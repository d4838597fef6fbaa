/*
 * Runs one quiz game screen. It builds the chosen game off the UI thread behind a loading dialog
 * and then shows a start dialog. Each question then goes from startNewQuestion to buildLayout,
 * then to submitAction or the timeout in stopTimer, then to a result dialog, and finalizeQuestion
 * either loops back or loads more questions in the background. Pacing is done with runnables
 * passed to postDelayed, and the shared flags hasAnswered, isPaused, isEnded and hasQuit decide
 * whether a queued step still acts when it runs. An end is recorded through setEnded and leads to
 * endGame, an optional timed bonus question for STANDARD and SPEED games, and a results dialog
 * that submits the score. On recreation the game and the flags come back from the bundle, and
 * restartGame rebuilds whichever stage was current.
 */
package com.obritix.games.mymusicquiz.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obritix.dynamicview.AbstractElement;
import com.obritix.dynamicview.AbstractView;
import com.obritix.dynamicview.ViewsBuilder;
import com.obritix.games.mymusicquiz.Parameters;
import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.entities.data.MusicData;
import com.obritix.games.mymusicquiz.entities.data.MusicMaps;
import com.obritix.games.mymusicquiz.entities.games.AbstractGame;
import com.obritix.games.mymusicquiz.entities.games.AbstractGame.END_TYPE;
import com.obritix.games.mymusicquiz.entities.games.AbstractGame.GAME_TYPE;
import com.obritix.games.mymusicquiz.entities.games.AbstractGame.TYPE_TIME;
import com.obritix.games.mymusicquiz.entities.games.GameDeath;
import com.obritix.games.mymusicquiz.entities.games.GameEndurance;
import com.obritix.games.mymusicquiz.entities.games.GameSpeed;
import com.obritix.games.mymusicquiz.entities.games.GameStandard;
import com.obritix.games.mymusicquiz.entities.questions.AbstractQuestion;
import com.obritix.games.mymusicquiz.entities.questions.AbstractQuestion.QUESTION_TYPE;
import com.obritix.games.mymusicquiz.entities.questions.QuestionHandler;
import com.obritix.games.mymusicquiz.entities.questions.Result;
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

/**
 * The MusicMotorInterface methods at the end of the class route playback to the base player, read
 * tracks from MusicMaps, and expose the timer and the end flag.
 */
public class MainActivity extends BaseActivity implements MusicMotorInterface {

	private static final String TAG = MainActivity.class.getCanonicalName();

	/**
	 * Holds score, lives, questions and end rules. It is created in prepareGame on a worker thread
	 * or restored from the bundle, and nearly every method reads it afterwards.
	 */
	private AbstractGame game;
	/**
	 * The question on screen. endGame replaces it with the bonus question, so in the bonus phase
	 * submitAction and stopTimer work on that question instead.
	 */
	private AbstractQuestion actualQuestion;

	private LinearLayout up_layout;
	private LinearLayout down_layout;
	private LinearLayout life_layout;
	private LinearLayout stars_layout;
	private RelativeLayout question_layout;

	private boolean isMute;
	private boolean isBonusPhase;
	/**
	 * Set only through setEnded. The answer and timeout paths check it right after informing the
	 * game, and the menu listener and the back key stop reacting once it is true.
	 */
	private boolean isEnded;
	private boolean resultsShown;
	private boolean isStarted;
	private boolean isPaused;
	/**
	 * Set by finishActivity and onDestroy. Delayed runnables test it so they do nothing on a
	 * screen that is closing; startGame and restartGame clear it again.
	 */
	private boolean hasQuit;
	/**
	 * Blocks a second answer to the same question and the timeout path after an answer.
	 * startNewQuestion and startBonusPhase reset it for each new question.
	 */
	private boolean hasAnswered;

	private END_TYPE endType;

	/**
	 * Full length of the running countdown in seconds, used as the divisor for the equalizer
	 * level. It is set per question for QUESTION_LIMIT, once per game for GAME_LIMIT, and from the
	 * bonus question's time in the bonus phase.
	 */
	private float totTime;
	/**
	 * Seconds left in a timed game, or seconds elapsed when the time type is NO_LIMIT. timerRunner
	 * moves it by 0.1 on each tick.
	 */
	private float timer;
	/**
	 * One image per difficulty star. buildLayout fills the first getDifficulty() of them, so a
	 * question's difficulty must be at most 5.
	 */
	private ImageView[] stars = new ImageView[5];
	private ImageView[] eqImgs;
	/**
	 * Up to three life icons. The loops in startGame and restartGame index them up to
	 * game.getLives(), which must therefore be at most 3.
	 */
	private ImageView[] lives = new ImageView[3];
	private ImageView iconQuestion;
	/**
	 * The tag of iconBonus holds the bonus level currently drawn, starting at 0, so updateResult
	 * can cross-fade from the old level's image to the new one.
	 */
	private ImageView iconBonus;
	private TextView textTimer;
	private TextView textQuestion;
	private ImageView menuBtn;
	private View menu_layout;
	private TextView textSummary;
	private TextView textScore;
	/**
	 * The score text's original colour, restored after the green or red flash that follows each
	 * score change.
	 */
	private int textColor;

	/**
	 * Eleven equalizer levels with indexes 0 to 10, matching the 0 to 10 range of the pivot
	 * computed in timerRunner.
	 */
	private final int[] eqDrawables = { R.drawable.eq_0, R.drawable.eq_1, R.drawable.eq_2, R.drawable.eq_3,
			R.drawable.eq_4, R.drawable.eq_5, R.drawable.eq_6, R.drawable.eq_7, R.drawable.eq_8, R.drawable.eq_9,
			R.drawable.eq_10 };

	/**
	 * The question's "choices" sub-view, kept so stopTimer can walk its elements when the bonus
	 * countdown runs out.
	 */
	private AbstractView choiceView;

	private LinearLayout.LayoutParams progressLayoutParams;
	private GifDecoderView progressImage;

	private DialogUtils.PopupProgressDialogWindow progressDialog;
	private PopupDialogWindow popupDialog;
	private PopupAlertDialogWindow alertDialog;

	/**
	 * Used to size the result animation images and to place them along the screen edges in
	 * ramdomPosition.
	 */
	private int screenWidth, screenHeight;

	private boolean isMenuAnimating = false;
	private boolean isMenuVisible = false;

	private InterstitialAd interstitial;

	/**
	 * Number of finished games since an interstitial was last shown, stored in shared preferences
	 * under AD_COUNTER.
	 */
	private int adCounter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContext(this);
		QuestionHandler.initialize(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_layout);

		Log.d(TAG, "MainActivity created");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// get layouts
		question_layout = (RelativeLayout) findViewById(R.id.question_layout);
		life_layout = (LinearLayout) findViewById(R.id.life_layout);
		stars_layout = (LinearLayout) findViewById(R.id.stars_layout);
		up_layout = (LinearLayout) findViewById(R.id.main_up_layout);
		down_layout = (LinearLayout) findViewById(R.id.main_down_layout);

		// get views
		textSummary = (TextView) findViewById(R.id.summary);
		textSummary.setTypeface(myTypeface);
		textScore = (TextView) findViewById(R.id.score);
		textScore.setTypeface(myTypeface);
		// Read before any score change recolours the text, so updateResult and updateBonusResult
		// can restore it.
		textColor = textScore.getCurrentTextColor();

		TextView life = (TextView) findViewById(R.id.life);
		life.setTypeface(myTypeface);

		iconBonus = (ImageView) findViewById(R.id.bonus);
		// Bonus level 0 to begin with. updateResult casts this tag to int, so it must always hold
		// an Integer.
		iconBonus.setTag(0);

		textTimer = (TextView) findViewById(R.id.timer);
		textTimer.setTypeface(myTypeface);

		textQuestion = (TextView) findViewById(R.id.question);
		textQuestion.setTypeface(myTypeface);
		iconQuestion = (ImageView) findViewById(R.id.icon_question);

		// set views invisible
		question_layout.setVisibility(View.GONE);

		// init ViewsBuilder and set Typeface
		ViewsBuilder.initialize(this);
		ViewsBuilder.setTypeface(myTypeface);
		ViewsBuilder.setTextSize(TextUtils.getTextDimension(R.dimen.text_medium));

		// manage menu
		menuBtn = (ImageView) findViewById(R.id.menu_btn);
		menuBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps during the half-second fade are ignored, so a show and a hide animation
				// cannot overlap.
				if (!isMenuAnimating) {
					showMenu();
				}
			}
		});

		menu_layout = findViewById(R.id.main_menu_layout);
		onMenuClickListener listener = new onMenuClickListener();
		findViewById(R.id.mute).setOnClickListener(listener);
		findViewById(R.id.pause).setOnClickListener(listener);
		findViewById(R.id.back).setOnClickListener(listener);

		// manage size of screen and animations
		screenWidth = getScreenWidth();
		screenHeight = getScreenHeight();
		// A third of the screen height. For a screen 1800 px tall, the two result images become
		// 600 px wide and 540 px high in showResults.
		DIM_ANIM = (int) (screenHeight / 3f);

		imgs[0] = (ImageView) findViewById(R.id.spot1);
		imgs[1] = (ImageView) findViewById(R.id.spot2);

		// The loading GIF box is 40 % of the screen width with a 3:2 ratio. A screen 1080 px wide
		// gives a box of 432 × 288 px.
		int width = (int) (screenWidth / 2.5f);
		int height = (int) (width * 2f / 3f);

		progressLayoutParams = new LinearLayout.LayoutParams(width, height);

		GifDecoder.setLoopCount(0);
		progressImage = getGifImage();

		// manage ads
		if (Parameters.isUseAd()) {

			adCounter = SharedPreferencesUtils.loadIntPreference("AD_COUNTER");

			// The ad is created and loaded only when the stored counter is above 0. A session that
			// starts at 0 shows no ad; exit then raises the counter, so the next session loads
			// one.
			if (adCounter > 0) {

				AdRequest adRequest = new AdRequest.Builder().build();

				interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
				interstitial.setAdListener(new AdListener() {

					@Override
					public void onAdLoaded() {
						Log.d(TAG, "Ad loaded");
					}

					@Override
					public void onAdClosed() {

					}
				});

				interstitial.loadAd(adRequest);
			}
		}

		if (Parameters.isUseGoogleApi()) {

			createGoogleApiClient(this);
		}

		// check if activity is recreated (bundle not null) or not; a state saved before the game
		// was prepared starts the game as new
		if (savedInstanceState == null || savedInstanceState.getParcelable("GAME") == null) {

			Log.d(TAG, "No saved instance state found");

			Intent i = getIntent();
			// The launching intent must carry a GAME_TYPE extra.
			final GAME_TYPE gameType = (GAME_TYPE) i.getExtras().get("GAME_TYPE");

			timer = 0;
			isMute = false;
			isEnded = false;
			isBonusPhase = false;
			resultsShown = false;

			// Preparation starts one second after creation. Once prepareGame finishes, the loading
			// dialog stays up for two more seconds before the start dialog appears or the activity
			// closes.
			postDelayed(new Runnable() {

				@Override
				public void run() {

					// A destroyed screen (a rotation) leaves the game to the new one.
					if (hasQuit) {
						return;
					}

					new AsyncTask<Void, Integer, Boolean>() {

						@Override
						protected void onPreExecute() {

							progressDialog = DialogUtils.createProgressDialog(getString(R.string.loading),
									getString(R.string.starting_game)).hideProgressBar().addView(progressImage,
									progressLayoutParams);
							progressDialog.show();
							progressImage.startRendering();
						}

						@Override
						protected Boolean doInBackground(Void... params) {

							// Runs on a worker thread. prepareGame assigns the game field here,
							// and the UI thread reads it only after onPostExecute.
							return prepareGame(gameType);
						}

						@Override
						protected void onProgressUpdate(Integer... progress) {

						}

						@Override
						protected void onPostExecute(final Boolean result) {

							postDelayed(new Runnable() {

								@Override
								public void run() {

									// The activity may have been closed during the two-second
									// wait.
									if (hasQuit) {
										return;
									}

									progressImage.pauseRendering();
									progressDialog.removeView(progressImage);
									progressDialog.dismiss();

									// false means prepareGame ended up with no questions;
									// finishActivity(false) then returns RESULT_GAME_NO_END to the
									// menu.
									if (result) {

										createGame();
									}
									else {

										finishActivity(false);
									}
								}
							}, 2000);
						}
					}.execute();
				}
			}, 1000);
		}
		else {

			Log.d(TAG, "Resuming saved instance state");

			// loading saved info
			game = AbstractGame.loadData(savedInstanceState, this);
			timer = savedInstanceState.getFloat("TIMER");
			isMute = savedInstanceState.getBoolean("IS_MUTE");
			isEnded = savedInstanceState.getBoolean("IS_ENDED");
			// END_TYPE is written only when it is non-null, and setEnded always sets it together
			// with isEnded. It is therefore read back only for an ended game.
			if (isEnded) {
				endType = (END_TYPE) savedInstanceState.getSerializable("END_TYPE");
			}
			isBonusPhase = savedInstanceState.getBoolean("IS_BONUS_PHASE");
			resultsShown = savedInstanceState.getBoolean("RESULTS_SHOWN");
			isStarted = savedInstanceState.getBoolean("IS_STARTED");

			// setup screen
			restartGame();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Every key written here is read back in onCreate's restore branch, so a renamed key must
		// change in both places. The game itself goes through AbstractGame.saveData and loadData.
		Log.d(TAG, "Saving instance state");

		// save info of game
		AbstractGame.saveData(savedInstanceState, game);

		// save instance variable
		savedInstanceState.putFloat("TIMER", timer);
		savedInstanceState.putBoolean("IS_MUTE", isMute);
		savedInstanceState.putBoolean("IS_ENDED", isEnded);
		if (endType != null) {
			savedInstanceState.putSerializable("END_TYPE", endType);
		}
		savedInstanceState.putBoolean("IS_BONUS_PHASE", isBonusPhase);
		savedInstanceState.putBoolean("RESULTS_SHOWN", resultsShown);
		savedInstanceState.putBoolean("IS_STARTED", isStarted);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Prepare the question needed for the game. It must be called asynchronously.
	 */
	private boolean prepareGame(GAME_TYPE gameType) {

		// define game
		switch (gameType) {

		// Each game type maps to its own AbstractGame subclass; prepareQuestions below then fills
		// that game's question list.
		case STANDARD:
			game = new GameStandard();
			break;

		case SPEED:
			game = new GameSpeed();
			break;

		case ENDURANCE:
			game = new GameEndurance();
			break;

		case DEATH:
			game = new GameDeath();
			break;

		}

		Log.d(TAG, "Preparing game");

		// prepare game
		game.prepareQuestions();

		// This value decides in onPostExecute whether the start dialog appears or the activity
		// finishes.
		return game.hasQuestions();
	}

	/**
	 * Creates the visual layout of the entire game.
	 */
	private void createGame() {

		Log.d(TAG, "Creating game");

		// A question count of -1 marks a game with no fixed length. The summary then counts right
		// answers instead of showing "1 / total".
		if (game.getQuestionNumber() != -1) {

			textSummary.setText(getString(R.string.question) + ": 1 / " + game.getQuestionNumber());
		}
		else {

			textSummary.setText(getString(R.string.question_right) + ": 0");
		}
		textScore.setText("0 " + getString(R.string.points));

		// Life icons are looked up and shown only for games with more than one life; a single-life
		// game keeps life_layout hidden.
		if (game.getLives() > 1) {

			lives[0] = (ImageView) findViewById(R.id.life_1);
			lives[1] = (ImageView) findViewById(R.id.life_2);
			lives[2] = (ImageView) findViewById(R.id.life_3);

			life_layout.setVisibility(View.VISIBLE);
		}

		// The equalizer exists only in timed games. Untimed games hide the progress area and the
		// timer text.
		if (game.getTypeTime() != TYPE_TIME.NO_LIMIT) {

			eqImgs = new ImageView[10];
			eqImgs[0] = (ImageView) findViewById(R.id.eq_1);
			eqImgs[1] = (ImageView) findViewById(R.id.eq_2);
			eqImgs[2] = (ImageView) findViewById(R.id.eq_3);
			eqImgs[3] = (ImageView) findViewById(R.id.eq_4);
			eqImgs[4] = (ImageView) findViewById(R.id.eq_5);
			eqImgs[5] = (ImageView) findViewById(R.id.eq_6);
			eqImgs[6] = (ImageView) findViewById(R.id.eq_7);
			eqImgs[7] = (ImageView) findViewById(R.id.eq_8);
			eqImgs[8] = (ImageView) findViewById(R.id.eq_9);
			eqImgs[9] = (ImageView) findViewById(R.id.eq_10);
		}
		else {

			findViewById(R.id.progress_layout).setVisibility(View.INVISIBLE);
			textTimer.setVisibility(View.GONE);
		}

		stars[0] = (ImageView) findViewById(R.id.star_1);
		stars[1] = (ImageView) findViewById(R.id.star_2);
		stars[2] = (ImageView) findViewById(R.id.star_3);
		stars[3] = (ImageView) findViewById(R.id.star_4);
		stars[4] = (ImageView) findViewById(R.id.star_5);

		// The start dialog's button is the only route from here to startGame, so the timer and the
		// first question wait until the player taps it.
		popupDialog = DialogUtils.createAlertDialog(game.getTitle(), Html.fromHtml(game.getDescription()))
				.setPositiveButton(getString(R.string.start), new DialogAction() {

					@Override
					public void doAction(PopupDialogWindow dialog) {

						dialog.dismiss();

						startGame();
					}
				});

		popupDialog.show();
	}

	/**
	 * Creates the visual layout for a resuming game (i.e. orientation change).
	 */
	private void restartGame() {

		Log.d(TAG, "Restarting game");

		// Rebuilds the screen after recreation from the restored game state, without the start
		// dialog once the game has started.
		if (game.getQuestionNumber() != -1) {

			// The restored index is zero-based, so index 4 of 10 shows "5 / 10".
			textSummary.setText(getString(R.string.question) + ": " + String.valueOf(game.getActualQuestionIndex() + 1)
					+ " / " + game.getQuestionNumber());
		}
		else {

			textSummary.setText(getString(R.string.question_right) + ": " + String.valueOf(game.getCorrectAnswers()));
		}
		textScore.setText(String.valueOf(game.getScore()) + " " + getString(R.string.points));

		// Rebuilds the bonus icon from the game's current streak. A row of 0 gives bonus 0,
		// otherwise Result.getBonusFromRow maps the row, and the tag is reset so the next
		// transition starts from the right image.
		if (game.hasBonus()) {

			int row = game.getRow();
			int bonus = 0;
			if (row > 0) {
				bonus = Result.getBonusFromRow(row);
			}
			iconBonus.setImageDrawable(Result.getBonusImageDrawable(bonus));
			iconBonus.setTag(bonus);
		}

		if (game.getLives() > 1 && lives[0] == null) {

			lives[0] = (ImageView) findViewById(R.id.life_1);
			lives[1] = (ImageView) findViewById(R.id.life_2);
			lives[2] = (ImageView) findViewById(R.id.life_3);

			life_layout.setVisibility(View.VISIBLE);
		}

		question_layout.setVisibility(View.VISIBLE);

		// Only the muted case needs work, because onDestroy gave the music stream back; the icon
		// and the player are muted again here.
		if (isMute) {

			((ImageView) findViewById(R.id.mute)).setImageResource(R.drawable.icon_audio_off);
			mutePlayer(isMute);
		}

		// The equalizer and the stars are looked up for an ended game too: its bonus phase runs
		// the timer and shows the question.
		if (stars[0] == null) {
			stars[0] = (ImageView) findViewById(R.id.star_1);
			stars[1] = (ImageView) findViewById(R.id.star_2);
			stars[2] = (ImageView) findViewById(R.id.star_3);
			stars[3] = (ImageView) findViewById(R.id.star_4);
			stars[4] = (ImageView) findViewById(R.id.star_5);
		}

		if (game.getTypeTime() != TYPE_TIME.NO_LIMIT && eqImgs == null) {

			eqImgs = new ImageView[10];
			eqImgs[0] = (ImageView) findViewById(R.id.eq_1);
			eqImgs[1] = (ImageView) findViewById(R.id.eq_2);
			eqImgs[2] = (ImageView) findViewById(R.id.eq_3);
			eqImgs[3] = (ImageView) findViewById(R.id.eq_4);
			eqImgs[4] = (ImageView) findViewById(R.id.eq_5);
			eqImgs[5] = (ImageView) findViewById(R.id.eq_6);
			eqImgs[6] = (ImageView) findViewById(R.id.eq_7);
			eqImgs[7] = (ImageView) findViewById(R.id.eq_8);
			eqImgs[8] = (ImageView) findViewById(R.id.eq_9);
			eqImgs[9] = (ImageView) findViewById(R.id.eq_10);
		}
		else {

			findViewById(R.id.progress_layout).setVisibility(View.GONE);
			textTimer.setVisibility(View.GONE);
		}

		// A game not yet started goes back to its start dialog, a running game gets a pause
		// dialog, and an ended game resumes its end sequence.
		if (!isStarted && !isEnded) {

			// A game not yet started comes back to its Start dialog once the screen is shown.
			question_layout.setVisibility(View.GONE);
			postDelayed(new Runnable() {

				@Override
				public void run() {

					if (!hasQuit) {
						createGame();
					}
				}
			}, 1500);
		}
		else if (!isEnded) {

			// The question views are not rebuilt here. The dialog's restart button therefore goes
			// through finalizeQuestion, which closes the interrupted question and continues with
			// the next one or ends the game.
			isStarted = true;
			isPaused = false;
			hasQuit = false;

			int i;
			if (game.getLives() > 1) {

				for (i = 0; i < game.getLives(); i++) {

					lives[i].setVisibility(View.VISIBLE);
				}

				for (int j = i; j < 3; j++) {

					lives[j].setVisibility(View.GONE);
				}
			}

			// GAME_LIMIT keeps the restored timer and only needs totTime again. For
			// QUESTION_LIMIT, the next startNewQuestion sets both.
			if (game.getTypeTime() == TYPE_TIME.GAME_LIMIT) {

				this.totTime = game.getTime();
			}

			popupDialog = DialogUtils.createAlertDialog(game.getTitle(), getString(R.string.pause)).setPositiveButton(
					getString(R.string.restart), new DialogAction() {

						@Override
						public void doAction(PopupDialogWindow dialog) {

							dialog.dismiss();

							finalizeQuestion();
						}
					});

			postDelayed(new Runnable() {

				@Override
				public void run() {

					if (!hasQuit) {
						popupDialog.show();
					}
				}
			}, 1500);
		}
		else {

			// When results were already shown, they are redrawn without updating counters or
			// submitting the score again. An interrupted bonus phase goes straight to
			// manageResults. Otherwise the end sequence is replayed, which may start the bonus
			// question again.
			if (resultsShown) {

				showResults();
			}
			else if (isBonusPhase) {

				manageResults();
			}
			else {

				setEnded(endType);
				endGame();
			}
		}

	}

	protected class onMenuClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			// Once the game has ended, mute, pause and back in the menu do nothing; the results
			// dialog has its own back button.
			if (!isEnded) {

				switch (v.getId()) {

				case R.id.mute:

					// Toggles mute and swaps the icon to match, then applies the new state to the
					// player.
					isMute = !isMute ? true : false;
					int resId;
					if (!isMute) {
						resId = R.drawable.icon_audio_on;
					}
					else {
						resId = R.drawable.icon_audio_off;
					}
					((ImageView) v).setImageResource(resId);
					mutePlayer(isMute);
					break;

				case R.id.pause:

					// Toggles the pause state; setPaused shows or hides the pause dialog.
					setPaused(!isPaused ? true : false);
					break;

				case R.id.back:

					setExit();
					break;
				}
			}
		}
	}

	/**
	 * Shows or hides the menu with an alpha animation.
	 */
	protected void showMenu() {

		// isMenuVisible changes only when an animation ends, so each call fades the menu in or out
		// based on the state left by the last completed animation.
		if (!isMenuVisible) {

			menu_layout.setVisibility(View.VISIBLE);
			Animation anim = new AlphaAnimation(0, 1);
			anim.setDuration(500);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

					isMenuAnimating = true;
					menuBtn.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				// RelativeLayout.TRUE pins the button to the left while the menu is
				// visible.
				@Override
				public void onAnimationEnd(Animation animation) {

					((RelativeLayout.LayoutParams) menuBtn.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT,
							RelativeLayout.TRUE);
					menuBtn.setImageResource(R.drawable.menu);
					menuBtn.setVisibility(View.VISIBLE);
					isMenuAnimating = false;
					isMenuVisible = true;
				}
			});
			menu_layout.startAnimation(anim);
		}
		else {

			Animation anim = new AlphaAnimation(1, 0);
			anim.setDuration(500);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

					menu_layout.setVisibility(View.VISIBLE);
					isMenuAnimating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					menu_layout.setVisibility(View.GONE);
					menuBtn.setImageResource(R.drawable.menu_off);
					((RelativeLayout.LayoutParams) menuBtn.getLayoutParams()).addRule(
							RelativeLayout.ALIGN_PARENT_LEFT, 0);
					isMenuAnimating = false;
					isMenuVisible = false;
				}
			});
			menu_layout.startAnimation(anim);
		}
	}

	/**
	 * Updates the game counters, shows the results and submits the score.
	 */
	private void manageResults() {

		// Counters are updated before showResults. The new-highscore label belongs to the result
		// dialog that showResults assigns to popupDialog, which is why it is looked up there three
		// seconds later.
		game.updateGameCounters();
		showResults();

		// check highscore
		if (game.isNewHighScore()) {

			if (Parameters.isDebug()) {
				Log.d(TAG, "New highscore");
			}

			postDelayed(new Runnable() {

				@Override
				public void run() {

					TextView textNewHighScore = (TextView) popupDialog.findViewById(R.id.highscore_text);
					textNewHighScore.setTypeface(getMyTypeface());
					textNewHighScore.setVisibility(View.VISIBLE);
					AnimationUtils.scaleAndAlphaView(textNewHighScore, 0, 1, 0, 1, 2000,
							new AccelerateDecelerateInterpolator());
				}
			}, 3000);
		}

		int submitScore;
		// ENDURANCE and DEATH games rank by the number of right answers; STANDARD and SPEED rank
		// by points.
		if (game.getGameType() == GAME_TYPE.ENDURANCE || game.getGameType() == GAME_TYPE.DEATH) {
			submitScore = game.getCorrectAnswers();
		}
		else {
			submitScore = game.getScore();
		}
		if (Parameters.isDebug()) {
			Log.d(TAG, "Submitting score: " + submitScore);
		}
		submitScore(game.getLeaderboardId(), submitScore);

		postDelayed(new Runnable() {

			@Override
			public void run() {

				// Achievements sync 1.5 s later, and only when the Google API client is connected
				// at that moment.
				if (isGoogleApiClientConnected()) {

					new TaskSyncAchievements().execute(mGoogleApiClientActivity);
				}
			}
		}, 1500);
	}

	/**
	 * Show the result of the game.
	 */
	private void showResults() {

		// Set first, so a screen recreated from here only redraws the results instead of running
		// manageResults a second time.
		resultsShown = true;

		AnimationUtils.fadeOutView(up_layout, 800);
		AnimationUtils.fadeOutView(down_layout, 800);
		AnimationUtils.fadeOutView(menu_layout, 800);
		menuBtn.setVisibility(View.GONE);
		menu_layout.setVisibility(View.GONE);

		popupDialog = DialogUtils.createDialog(R.layout.result_dialog);

		TextView title = (TextView) popupDialog.findViewById(R.id.title_text);
		title.setTypeface(myTypeface, Typeface.BOLD);

		pointsSummary = game.getSummary();

		pointsView = (TextView) popupDialog.findViewById(R.id.result_text);
		pointsView.setTypeface(myTypeface);
		// Cancels any earlier chain so pointsRunner never runs twice at once. The chain then shows
		// the summary lines one after another, 400 ms apart.
		this.removeCallbacks(pointsRunner);
		postDelayed(pointsRunner, 1000);

		if (Parameters.isDebug()) {
			Log.d(TAG, "Score: " + game.getScore() + " / tot score: " + game.getMaxScore());
		}

		TextView points_unit = (TextView) popupDialog.findViewById(R.id.points_unit_text);
		String unit;
		if (game.getGameType() == GAME_TYPE.STANDARD || game.getGameType() == GAME_TYPE.SPEED) {
			unit = getString(R.string.points);
		}
		else {
			unit = getString(R.string.answers_correct);
		}
		points_unit.setText(unit);
		points_unit.setTypeface(myTypeface);

		final TextView points_text = (TextView) popupDialog.findViewById(R.id.points_text);
		points_text.setTypeface(myTypeface);
		postDelayed(new Runnable() {

			@Override
			public void run() {

				int score;
				if (game.getGameType() == GAME_TYPE.ENDURANCE || game.getGameType() == GAME_TYPE.DEATH) {
					score = game.getCorrectAnswers();
				}
				else {
					score = game.getScore();
				}

				// The count-up takes 1500 ms above 100 and 150000 / score ms otherwise. For
				// example, 50 points count up over 3000 ms and 250 points over 1500 ms.
				TextUtils.animateTextChange(points_text, 0, score, (score > 100) ? 1500 : (int) (150000f / score),
						true);
			}
		}, 1500);

		final int numStars = game.getNumStars();

		final ImageView[] starViews = new ImageView[] { (ImageView) popupDialog.findViewById(R.id.star_1),
				(ImageView) popupDialog.findViewById(R.id.star_2), (ImageView) popupDialog.findViewById(R.id.star_3),
				(ImageView) popupDialog.findViewById(R.id.star_4), (ImageView) popupDialog.findViewById(R.id.star_5) };
		// Stars fill one by one. With 3 stars they appear at 1500, 2300 and 3100 ms, after which
		// actualStar equals numStars and the chain stops.
		if (numStars > 0) {
			postDelayed(new Runnable() {

				@Override
				public void run() {

					starViews[actualStar++].setImageResource(R.drawable.icon_star_full);
					if (actualStar < numStars) {
						postDelayed(this, 800);
					}
				}
			}, 1500);
		}

		// Each image starts on its own edge from getMove (image 0 UP, image 1 END) at a random
		// spot. Each post starts a separate moveRunner chain, each one a random 100 to 500 ms
		// after the previous.
		actualIndex = 0;
		int lastTime = 0;
		for (int i = 0; i < imgs.length; i++) {
			imgs[i].setLayoutParams(new android.widget.RelativeLayout.LayoutParams(DIM_ANIM, (int) (DIM_ANIM * 0.9f)));
			imgs[i].setVisibility(View.VISIBLE);

			moveTo[i] = getMove(i);
			int[] pos = ramdomPosition(moveTo[i]);
			AnimationUtils.setViewPosition(imgs[i], pos[0], pos[1]);

			int delay = getRandomRange(100, 500);
			mHandler.postDelayed(moveRunner, lastTime + delay);
			lastTime += delay;
		}

		popupDialog.setButton(R.id.butShare, new DialogAction() {

			@Override
			public void doAction(PopupDialogWindow dialog) {

				String[] res = game.getShareText();
				startActivity(getShareIntent(res[0], res[1]));
			}
		});
		changeButtonDrawable(popupDialog.findViewById(R.id.butShare), R.drawable.ic_share);

		// The results can be left only through the back button below. It passes true to exit, so
		// the menu receives RESULT_GAME_END.
		popupDialog.setCancelable(false);
		popupDialog.setButton(R.id.butBack, new DialogAction() {

			@Override
			public void doAction(PopupDialogWindow dialog) {

				dialog.dismiss();

				exit(true);
			}
		});
		changeButtonDrawable(popupDialog.findViewById(R.id.butBack), R.drawable.ic_back);

		popupDialog.show();
	}

	/**
	 * Picks a random spot along one edge, letting the image stick out by dc horizontally and sit
	 * dr from the top. For DIM_ANIM 600, dc is 100 and dr is 75, so START gives x = -100 and y
	 * between 75 and screenHeight - 525.
	 */
	private int[] ramdomPosition(MOVE moveTo) {

		int x = 0, y = 0;
		int dc = (int) (DIM_ANIM / 6f);
		int dr = (int) (DIM_ANIM / 8f);

		switch (moveTo) {
		case START:
			x = -dc;
			y = getRandomRange(dr, screenHeight - DIM_ANIM + dr);
			break;
		case DOWN:
			x = getRandomRange(-dc, screenWidth - DIM_ANIM + dc);
			y = screenHeight - DIM_ANIM + dr;
			break;
		case END:
			x = screenWidth - DIM_ANIM + dc;
			y = getRandomRange(dr, screenHeight - DIM_ANIM + dr);
			break;
		case UP:
			x = getRandomRange(-dc, screenWidth - DIM_ANIM + dc);
			y = dr;
			break;
		}

		return new int[] { x, y };
	}

	/**
	 * Fixed starting edge for each image index. Because NUM_ANIM is 2, only indexes 0 and 1 occur;
	 * any other index falls back to UP.
	 */
	private MOVE getMove(int ind) {

		MOVE out;
		switch (ind) {
		case 0:
			out = MOVE.UP;
			break;
		case 1:
			out = MOVE.END;
			break;
		case 2:
			out = MOVE.DOWN;
			break;
		case 3:
			out = MOVE.START;
			break;
		default:
			out = MOVE.UP;
		}
		return out;
	}

	/**
	 * Maps getRandomCount(4) onto the four edges. moveRunner keeps drawing until the result
	 * differs from the image's current edge.
	 */
	private MOVE randomMove() {

		MOVE out;

		int ind = getRandomCount(4);

		switch (ind) {
		case 0:
			out = MOVE.UP;
			break;
		case 1:
			out = MOVE.END;
			break;
		case 2:
			out = MOVE.DOWN;
			break;
		case 3:
			out = MOVE.START;
			break;
		default:
			out = MOVE.UP;
		}
		return out;
	}

	/**
	 * Manage the pause state. It stops the timer, music player and displays the pause dialog in case of true. In case
	 * of false it dismisses the dialog and resumes the music player in case the question has not been answered.
	 * 
	 * @param flag
	 *            the pause state.
	 */
	private void setPaused(boolean flag) {

		// isPlayerPaused is the base class's player flag and follows isPaused. Pausing does not
		// remove timerRunner: its next tick sees isPaused and stops reposting itself, and resume()
		// starts a new chain when time remains.
		isPaused = flag;
		isPlayerPaused = isPaused;
		// The player and the countdown are resumed only if the question is still open, so an
		// answered question stays silent.
		if (!isPaused) {
			if (!hasAnswered) {
				resume();
			}
			// Unpausing from the menu also closes the pause dialog if it is still open.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
		else {
			pausePlayer();
			showPauseDialog();
		}
	}

	/**
	 * Displays the pause dialog.
	 */
	private void showPauseDialog() {
		// Back inside this dialog unpauses instead of leaving the game; other keys keep their
		// default handling.
		mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {

			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {

				boolean out;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:

					setPaused(false);
					out = true;
					break;

				default:
					out = super.onKeyDown(keyCode, event);
					break;
				}

				return out;
			}
		};
		mDialog.setContentView(R.layout.pause_dialog);
		mDialog.setCancelable(true);
		TextView myTextView = (TextView) mDialog.findViewById(R.id.pause_text);
		myTextView.setTypeface(myTypeface, Typeface.ITALIC);

		myTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				setPaused(false);
			}
		});

		// Full-screen, bottom-anchored attributes based on the window's current ones. They are
		// applied after show().
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(mDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.BOTTOM;

		mDialog.show();

		mDialog.getWindow().setAttributes(lp);
	}

	/**
	 * Manage exiting confirmation.
	 */
	private void setExit() {

		// Confirms before leaving. Yes calls exit(false), which returns RESULT_GAME_NO_END without
		// the ad logic; No just closes the dialog.
		alertDialog = DialogUtils.createAlertDialog(getString(R.string.confirm_exit), getString(R.string.sure_exit));
		alertDialog.setCancelable(true);
		alertDialog.setPositiveButton(getString(android.R.string.yes), new DialogAction() {

			@Override
			public void doAction(PopupDialogWindow dialog) {

				exit(false);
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
	 * A true flag comes only from the results dialog's back button and gives RESULT_GAME_END. With
	 * ads on, a loaded interstitial is shown one second later and the counter is reset to 0;
	 * otherwise the counter goes up by one, for example from 0 to 1.
	 */
	private void exit(boolean newHighscore) {

		if (!newHighscore) {

			finishActivity(newHighscore);
		}
		else {

			if (Parameters.isUseAd()) {

				if (interstitial != null && interstitial.isLoaded()) {

					SharedPreferencesUtils.savePreference("AD_COUNTER", 0);

					postDelayed(new Runnable() {

						@Override
						public void run() {

							interstitial.show();
							finishActivity(true);
						}
					}, 1000);
				}
				else {

					SharedPreferencesUtils.savePreference("AD_COUNTER", adCounter + 1);
					finishActivity(true);
				}
			}
			else {

				finishActivity(true);
			}
		}
	}

	private void finishActivity(boolean newHighscore) {

		// Set before anything else, so every pending runnable that checks hasQuit does nothing
		// from now on.
		hasQuit = true;

		if (popupDialog != null && popupDialog.isShowing()) {

			popupDialog.dismiss();
		}
		if (alertDialog != null && alertDialog.isShowing()) {

			alertDialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {

			progressDialog.dismiss();
		}

		// The menu tells a finished game from an abandoned one by this result code.
		setResult(newHighscore ? MenuActivity.RESULT_GAME_END : MenuActivity.RESULT_GAME_NO_END);
		overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_right);
		finish();
	}

	/**
	 * Start the game and set the view to visible.
	 */
	private void startGame() {

		Log.d(TAG, "Start game");

		isStarted = true;
		isPaused = false;
		hasQuit = false;

		question_layout.setVisibility(View.VISIBLE);

		int i;
		// Shows one icon per remaining life and hides the rest. With 2 lives, life_1 and life_2
		// are visible and life_3 is gone.
		if (game.getLives() > 1) {

			if (Parameters.isDebug()) {
				Log.d(TAG, "Lives: " + game.getLives());
			}

			for (i = 0; i < game.getLives(); i++) {

				lives[i].setVisibility(View.VISIBLE);
			}

			for (int j = i; j < 3; j++) {

				lives[j].setVisibility(View.GONE);
			}
		}

		// A game-wide limit is set once here and keeps counting across questions; question limits
		// are set in startNewQuestion.
		if (game.getTypeTime() == TYPE_TIME.GAME_LIMIT) {

			if (Parameters.isDebug()) {
				Log.d(TAG, "Time game limit: " + game.getTime());
			}

			timer = game.getTime();
			this.totTime = timer;
		}

		startNewQuestion();
	}

	/**
	 * Start the new question pointed by the game. This method contains all the steps done for a new question: draw
	 * controls, start the timer, wait for user event, etc.
	 */
	private void startNewQuestion() {

		Log.d(TAG, "Start new question");

		actualQuestion = game.getActualQuestion();

		if (Parameters.isDebug()) {
			Log.d(TAG, "Actual question: " + actualQuestion.getClass().getCanonicalName());
		}

		// QUESTION_LIMIT restarts the countdown for each question, NO_LIMIT restarts the elapsed
		// count, and GAME_LIMIT leaves timer running on from the previous question.
		if (game.getTypeTime() == TYPE_TIME.QUESTION_LIMIT) {

			timer = actualQuestion.getTime();
			this.totTime = timer;
		}
		else if (game.getTypeTime() == TYPE_TIME.NO_LIMIT) {

			timer = 0;
		}

		// The timer and the layout both start one second from now, so the countdown begins
		// together with the new question's views.
		postDelayed(timerRunner, 1000);

		hasAnswered = false;
		postDelayed(prepareRunner, 1000);
	}

	/**
	 * Shared by startNewQuestion and startBonusPhase. onStart follows buildLayout so the question
	 * starts once its views are on screen; onDestroy removes any pending run.
	 */
	protected Runnable prepareRunner = new Runnable() {

		@Override
		public void run() {

			buildLayout(actualQuestion);
			actualQuestion.onStart((Void) null);
		}
	};

	/**
	 * Creates layout of the question contained into the {@link AbstractQuestion} concrete object.
	 * 
	 * @param question
	 *            a questions where to take info
	 */
	private void buildLayout(AbstractQuestion question) {

		// getTotAnswers is the number already answered, so after 3 answers of 10 the summary reads
		// "4 / 10".
		if (game.getQuestionNumber() != -1) {

			textSummary.setText(getString(R.string.question) + ": " + (game.getTotAnswers() + 1) + " / "
					+ game.getQuestionNumber());
		}
		// Long questions are shortened through TextUtils.getMaxString with a limit of 100.
		textQuestion.setText(TextUtils.getMaxString(question.getQuestion(), 100));
		AnimationUtils.fadeInView(textQuestion, 500);
		iconQuestion.setImageResource(question.getIconResource());

		if (game.getTypeTime() != TYPE_TIME.NO_LIMIT) {

			textTimer.setText(String.valueOf((int) timer) + "s");
			GraphicUtils.setAlpha(textTimer, 1);
		}

		int i;
		// A difficulty of 3 gives three full stars followed by two empty ones.
		for (i = 0; i < question.getDifficulty(); i++) {

			stars[i].setImageResource(R.drawable.icon_star_full);
		}

		for (int j = i; j < stars.length; j++) {

			stars[j].setImageResource(R.drawable.icon_star_empty);
		}

		AbstractView abstractView = question.getView();

		View view = ViewsBuilder.buildView(abstractView, this);

		down_layout.addView(view);
		AnimationUtils.fadeInView(down_layout, 500);

		// COMPARE questions show two albums, others show one. A cover already loaded is set
		// directly, and a load task starts only when none is running for that track, so the same
		// cover is never fetched twice at once.
		if (question.hasAlbumImage()) {

			if (question.getType() == QUESTION_TYPE.COMPARE) {

				AbstractView v = abstractView.searchView("album");
				AbstractElement progress1 = v.searchElement("progress1");
				AbstractElement progress2 = v.searchElement("progress2");
				AbstractElement album1 = v.searchElement("album1");
				AbstractElement album2 = v.searchElement("album2");

				MusicData d1 = (MusicData) album1.getContent();
				MusicData d2 = (MusicData) album2.getContent();

				if (d1.isCover_loaded()) {
					GraphicUtils.setDrawable(album1.getView(), d1.coverArt);
				}
				else if (!d1.cover_loading) {
					new BaseActivity.TaskLoadCover(progress1.getView(), album1.getView(), d1).execute();
				}

				if (d2.isCover_loaded()) {
					GraphicUtils.setDrawable(album2.getView(), d2.coverArt);
				}
				else if (!d2.cover_loading) {
					new BaseActivity.TaskLoadCover(progress2.getView(), album2.getView(), d2).execute();
				}
			}
			else {

				AbstractView v = abstractView.searchView("album");
				AbstractElement progress = v.searchElement("progress");
				AbstractElement album = v.searchElement("album");

				MusicData d = (MusicData) album.getContent();

				if (d.isCover_loaded()) {
					GraphicUtils.setDrawable(album.getView(), d.coverArt);
				}
				else if (!d.cover_loading) {
					new BaseActivity.TaskLoadCover(progress.getView(), album.getView(), d).execute();
				}
			}
		}

		// Every Button among the choices gets the empty drawable through changeButtonDrawable.
		choiceView = abstractView.searchView("choices");
		doOnAllChildren(choiceView.getView(), new CallBackAction() {

			@Override
			public void doAction(Object... params) {

				if (params[0] instanceof Button) {
					changeButtonDrawable((View) params[0], R.drawable.empty);
				}
			}
		});
	}

	/**
	 * Manage a selection of an answer and depending on the outcome update the graphics and check the state of the
	 * game.
	 */
	@Override
	@SuppressLint("RtlHardcoded")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void submitAction(AbstractElement element) {

		// Once a normal question is answered, further taps are ignored until startNewQuestion
		// clears the flag.
		if (!hasAnswered) {

			int idAnswer = element.getIdentifier();
			if (Parameters.isDebug()) {
				Log.d(TAG, "Submit action: " + idAnswer);
			}

			// In the bonus phase several answers may be given. Each choice is disabled after use
			// and hasAnswered stays false, so only the bonus countdown in stopTimer ends the
			// phase.
			if (isBonusPhase) {

				Result result = actualQuestion.submitAnswer(idAnswer);
				element.setEnabled(false);
				if (result.isCorrect()) {
					element.getView().setBackgroundResource(R.drawable.borders_answer_correct);
				}
				else {
					element.getView().setBackgroundResource(R.drawable.borders_answer_wrong);
				}

				if (result.getSnippet().length() > 0 && element.getView() instanceof TextView) {
					((TextView) element.getView()).setText(result.getSnippet());
				}

				updateBonusResult(result);
			}
			else {

				// Set at once so a double tap cannot submit a second answer.
				hasAnswered = true;

				MusicData data = (MusicData) element.getContent();

				Result result = actualQuestion.submitAnswer(idAnswer);
				boolean resultCorrect = result.isCorrect();

				if (Parameters.isDebug()) {
					Log.d(TAG, "Correct: " + resultCorrect);
				}

				if (resultCorrect) {

					// The game gets the chosen track's data with the outcome. isEnded is checked
					// only after these calls, so anything they record through setEnded decides
					// which branch runs below.
					game.onRightAnswer(this, data);

					if (game.getQuestionNumber() == -1) {
						textSummary.setText(getString(R.string.question_right) + ": " + (game.getCorrectAnswers()));
					}
				}
				else {

					game.onWrongAnswer(this, data);

					// getActualLive gives the index of the life lost by this answer; that icon
					// shrinks and fades, then is removed.
					if (game.getLives() > 1) {

						int index = game.getActualLive();
						final ImageView view = lives[index];
						AnimationUtils.resizeAndAlphaView(view, 100, 100, 1, 0, 1200, null, new CallBackAction() {

							@Override
							public void doAction(Object... params) {

								view.setVisibility(View.GONE);
							}
						});
					}
				}

				alertDialog = DialogUtils.createAlertDialog();
				if (Parameters.isDebug()) {
					Log.d(TAG, "IsEnded: " + isEnded);
				}

				// Ongoing game: score the answer and show a result dialog whose Next button, or a
				// cancel, leads to finalizeQuestion.
				if (!isEnded) {

					updateResult(result);

					if (resultCorrect) {

						alertDialog.setTitle(getString(R.string.right_answer));
						alertDialog.getTitleView().setTextColor(
								getResources().getColor(R.color.translucent_green_text));
						alertDialog.setDescription("");
						// Gravity.START exists only from API 14; older versions use LEFT.
						int gravity = getApiVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Gravity.START : Gravity.LEFT;
						alertDialog.getDescriptionView().setGravity(gravity);
						alertDialog.getDescriptionView().setPadding(70, 30, 70, 20);

						element.getView().setBackgroundResource(R.drawable.borders_answer_correct);

						if (result.getSnippet().length() > 0 && element.getView() instanceof TextView) {
							((TextView) element.getView()).setText(result.getSnippet());
						}

						// The dialog shows the first line of the points breakdown. pointsView and
						// pointsSummary are the same fields pointsRunner uses later on the results
						// screen.
						pointsSummary = result.getPointsSummary();
						pointsView = alertDialog.getDescriptionView();
						pointsView.setText(Html.fromHtml(pointsSummary[0],
								new GraphicUtils.HtmlImageGetter(GraphicUtils.getDefalutHtmlImageGetterImageSize()),
								null));
					}
					else {

						alertDialog.setTitle(getString(R.string.wrong_answer));
						alertDialog.getTitleView().setTextColor(getResources().getColor(R.color.translucent_red_text));
						alertDialog.setDescription(result.getDescription());

						element.getView().setBackgroundResource(R.drawable.borders_answer_wrong);
						down_layout.findViewById(result.getAnswerRight()).setBackgroundResource(
								R.drawable.borders_answer_correct);
					}

					// The countdown stops while the result dialog is up; startNewQuestion starts a
					// new chain.
					removeCallbacks(timerRunner);

					alertDialog.setCancelable(true);
					alertDialog.setOnCancelAction(new DialogAction() {

						@Override
						public void doAction(PopupDialogWindow dialog) {

							dialog.dismiss();

							finalizeQuestion();
						}
					});

					alertDialog.setPositiveButton(getString(R.string.next), new DialogAction() {

						@Override
						public void doAction(PopupDialogWindow dialog) {

							dialog.dismiss();

							finalizeQuestion();
						}
					});
					changeButtonDrawable(alertDialog.getPositiveButton(), R.drawable.empty);

					alertDialog.showAtLocation(Gravity.CENTER_HORIZONTAL, R.style.MessageEffectAnimation, 0, 0, 200);
				}
				else {

					element.getView().setBackgroundResource(R.drawable.borders_answer_wrong);
					down_layout.findViewById(result.getAnswerRight()).setBackgroundResource(
							R.drawable.borders_answer_correct);

					game.onQuestionFinalized(this);

					endGame();
				}
			}
		}
	}

	/**
	 * Updates the state of the game according to the result of the question.
	 */
	private void updateResult(final Result result) {

		// The score before this answer, kept for the colour choice and the count-up animation.
		final int lastScore = game.getScore();

		float time;
		// Only a per-question countdown rewards speed. Answering with 7.3 s left passes 7.3 to
		// calculateResult; other time types pass 0.
		if (game.getTypeTime() == TYPE_TIME.QUESTION_LIMIT) {
			time = timer;
		}
		else {
			time = 0;
		}

		int points = result.calculateResult(game, time);

		final int actualScore = game.updateScore(points);
		game.updateMaxScore(result.getMaxPoints());

		// The score display changes half a second after the answer. It turns green when the score
		// rose and red when it fell, keeps its colour when unchanged, and returns to textColor
		// once the count-up ends.
		postDelayed(new Runnable() {

			@Override
			public void run() {

				if (actualScore > lastScore) {

					textScore.setTextColor(getResources().getColor(R.color.translucent_green_text));
				}
				else if (actualScore < lastScore) {

					textScore.setTextColor(getResources().getColor(R.color.translucent_red_text));
				}
				TextUtils.animateTextChange(textScore, lastScore, actualScore, false, " "
						+ getString(R.string.points), new CallBackAction() {

					@Override
					public void doAction(Object... params) {

						textScore.setTextColor(textColor);
					}
				});

				// Cross-fades from the level stored in the tag to the one this result reached,
				// then stores the new level.
				if (game.hasBonus()) {

					int actualBonus = (int) iconBonus.getTag();
					AnimationUtils.transitionDrawable(iconBonus, Result.getBonusImageDrawable(actualBonus),
							Result.getBonusImageDrawable(result.getBonus()), 1500);
					iconBonus.setTag(result.getBonus());
				}
			}
		}, 500);
	}

	/**
	 * Updates the state of the game according to the answer to the bonus question.
	 */
	private void updateBonusResult(Result result) {

		// Same colour feedback as updateResult but without delay. The bonus icon is left alone
		// because startBonusPhase hides it.
		final int lastScore = game.getScore();

		int points = result.calculateBonus();

		final int actualScore = game.updateScore(points);
		game.updateMaxScore(result.getMaxPoints());

		if (actualScore > lastScore) {

			textScore.setTextColor(getResources().getColor(R.color.translucent_green_text));
		}
		else if (actualScore < lastScore) {

			textScore.setTextColor(getResources().getColor(R.color.translucent_red_text));
		}
		TextUtils.animateTextChange(textScore, lastScore, actualScore, false, " " + getString(R.string.points),
				new CallBackAction() {

					@Override
					public void doAction(Object... params) {

						textScore.setTextColor(textColor);
					}
				});
	}

	/**
	 * Stops the timer when the time is out.
	 */
	private void stopTimer() {

		// Called from timerRunner when the countdown reaches 0. A closing screen ignores it.
		if (!hasQuit) {

			if (isBonusPhase) {

				hasAnswered = true;
				timer = 0;
				removeCallbacks(timerRunner);

				stopPlayer(true);

				// For a multiple-choice bonus question, every right choice still enabled, that is
				// missed, gets the wrong border. Results follow 2.5 s later.
				if (actualQuestion.getType().equals(QUESTION_TYPE.MULTIPLE)) {

					for (AbstractElement e : choiceView.getElementList()) {

						View view = e.getView();
						if (view != null && view.isEnabled()) {
							int idAnswer = e.getIdentifier();
							if (actualQuestion.getRightChoices().contains(idAnswer)) {
								view.setBackgroundResource(R.drawable.borders_answer_wrong);
							}
						}
					}
				}

				postDelayed(new Runnable() {

					@Override
					public void run() {

						manageResults();
					}
				}, 2500);
			}
			else if (!hasAnswered) {

				Log.d(TAG, "Stop timer");

				hasAnswered = true;

				// Asks the question for its timeout result; the right answer is then highlighted
				// with the wrong border and its snippet, if any, is shown.
				Result result = actualQuestion.stopTimer();

				View answerRight = down_layout.findViewById(result.getAnswerRight());
				if (answerRight != null) {
					answerRight.setBackgroundResource(R.drawable.borders_answer_wrong);
					if (result.getSnippet().length() > 0 && answerRight instanceof TextView) {
						((TextView) answerRight).setText(result.getSnippet());
					}
				}

				game.onTimerEnded(this);

				// The life lost to the timeout fades out, indexed through getActualLive after
				// onTimerEnded.
				if (game.getLives() > 1) {

					int index = game.getActualLive();
					final ImageView view = lives[index];
					AnimationUtils.fadeOutView(view, 1200);
				}

				if (Parameters.isDebug()) {
					Log.d(TAG, "IsEnded: " + isEnded);
				}

				// Same split as in submitAction: a result dialog while the game goes on, or
				// finalize and end at once.
				if (!isEnded) {

					alertDialog = DialogUtils.createAlertDialog(getString(R.string.time_out), result.getDescription());
					alertDialog.getTitleView().setTextColor(getResources().getColor(R.color.red));

					alertDialog.setCancelable(true);
					alertDialog.setOnCancelAction(new DialogAction() {

						@Override
						public void doAction(PopupDialogWindow dialog) {

							dialog.dismiss();

							finalizeQuestion();
						}
					});

					alertDialog.setPositiveButton(getString(R.string.next), new DialogAction() {

						@Override
						public void doAction(PopupDialogWindow dialog) {

							dialog.dismiss();

							finalizeQuestion();
						}
					});
					changeButtonDrawable(alertDialog.getPositiveButton(), R.drawable.empty);

					alertDialog.showAtLocation(Gravity.CENTER_HORIZONTAL, R.style.MessageEffectAnimation, 0, 0, 200);
				}
				else {

					game.onQuestionFinalized(this);

					endGame();
				}
			}
		}
	}

	/**
	 * Prepare the new question or end the game.
	 */
	private void finalizeQuestion() {

		Log.d(TAG, "Finalize question");

		// The current question is finalized before the game moves on. nextQuestion returns false
		// when no prepared question is left.
		game.onQuestionFinalized(this);
		boolean hasNextQuestions = game.nextQuestion();

		if (Parameters.isDebug()) {
			Log.d(TAG, "IsEnded: " + isEnded);
		}

		// An ended game goes to endGame even when questions remain.
		if (isEnded) {

			endGame();
		}
		else if (!hasNextQuestions) {

			if (Parameters.isDebug()) {
				Log.d(TAG, "Retrieve new slot");
			}

			// Loads another batch off the UI thread behind the loading dialog. If none comes back,
			// the game ends with END_TYPE.QUESTIONS.
			new AsyncTask<Void, Integer, Boolean>() {

				@Override
				protected void onPreExecute() {

					// Built again here because this dialog can run more than once.
					if (progressImage == null) {
						progressImage = getGifImage();
					}
					progressDialog = DialogUtils.createProgressDialog(getString(R.string.loading),
							getString(R.string.creating_questions)).hideProgressBar().addView(progressImage,
							progressLayoutParams);
					progressDialog.show();
					progressImage.startRendering();
				}

				@Override
				protected Boolean doInBackground(Void... params) {

					game.prepareQuestions();

					return game.hasQuestions();
				}

				@Override
				protected void onProgressUpdate(Integer... progress) {

				}

				@Override
				protected void onPostExecute(final Boolean result) {

					progressImage.pauseRendering();
					progressDialog.removeView(progressImage);
					progressDialog.dismiss();

					AnimationUtils.fadeOutView(textQuestion, 800);
					// The old question's views are removed only after the fade-out, because
					// buildLayout adds the new ones to the same layout.
					AnimationUtils.fadeOutView(down_layout, 800, new CallBackAction() {

						@Override
						public void doAction(Object... params) {

							down_layout.removeAllViews();

							if (result) {

								startNewQuestion();
							}
							else {

								setEnded(END_TYPE.QUESTIONS);
								endGame();
							}
						}
					});
				}
			}.execute();
		}
		else {

			AnimationUtils.fadeOutView(textQuestion, 800);
			AnimationUtils.fadeOutView(down_layout, 800, new CallBackAction() {

				@Override
				public void doAction(Object... params) {

					down_layout.removeAllViews();

					startNewQuestion();
				}
			});
		}
	}

	/**
	 * Ends the game.
	 */
	private void endGame() {

		// Stops the countdown and the music, then waits before the bonus or the results so the
		// last answer's feedback stays visible.
		if (!hasQuit) {

			Log.d(TAG, "End game: " + endType);

			timer = 0;
			removeCallbacks(timerRunner);

			stopPlayer(true);

			// Only STANDARD and SPEED games can have a bonus question. When getQuestionBonus
			// returns null, they go straight to the results as the other types do.
			if (game.getGameType() == GAME_TYPE.STANDARD || game.getGameType() == GAME_TYPE.SPEED) {

				actualQuestion = QuestionHandler.getQuestionBonus();
				if (actualQuestion != null) {

					MessageUtils.createMessage(getString(R.string.final_bonus), R.drawable.star_full).show(
							Gravity.CENTER_HORIZONTAL, R.style.MessageEffectAnimation, 3000, 1500);
					postDelayed(new Runnable() {

						@Override
						public void run() {

							startBonusPhase();
						}
					}, 4000);
				}
				else {

					postDelayed(new Runnable() {

						@Override
						public void run() {

							manageResults();
						}
					}, 1500);
				}
			}
			else {

				postDelayed(new Runnable() {

					@Override
					public void run() {

						manageResults();
					}
				}, 1500);
			}
		}
	}

	/**
	 * Start the bonus phase
	 */
	private void startBonusPhase() {

		// Hides the summary, bonus icon, lives, stars and the last question. The bonus question
		// then runs through prepareRunner and timerRunner like a normal one, timed by its own
		// getTime.
		if (!hasQuit) {

			isBonusPhase = true;
			textSummary.setVisibility(View.INVISIBLE);
			iconBonus.setVisibility(View.INVISIBLE);

			AnimationUtils.fadeOutView(life_layout, 800);
			AnimationUtils.fadeOutView(stars_layout, 800);
			AnimationUtils.fadeOutView(textQuestion, 800, new CallBackAction() {

				@Override
				public void doAction(Object... params) {

					textQuestion.setText("");
				}
			});
			AnimationUtils.fadeOutView(down_layout, 800, new CallBackAction() {

				@Override
				public void doAction(Object... params) {

					down_layout.removeAllViews();
				}
			});

			if (Parameters.isDebug()) {
				Log.d(TAG, "Bonus question: " + actualQuestion.getClass().getCanonicalName());
			}

			// totTime is set so the equalizer scales to the bonus countdown.
			timer = actualQuestion.getTime();
			this.totTime = timer;
			postDelayed(timerRunner, 1000);

			hasAnswered = false;
			postDelayed(prepareRunner, 1000);
		}
	}

	/**
	 * Counts the timer down (or up when there is no time limit) and animates the equalizer.
	 */
	protected Runnable timerRunner = new Runnable() {

		@Override
		public void run() {

			// A paused tick neither changes the timer nor reposts itself, which ends the chain
			// until resume() posts a new one.
			if (!isPaused) {

				if (game.getTypeTime() != TYPE_TIME.NO_LIMIT) {

					// Equalizer level follows the time left. With 15 of 30 s left the pivot is 5;
					// each bar adds getGaussian(), rounds, and clamps to 0 to 10.
					double pivot = timer * 10.0 / totTime;

					for (int i = 0; i < eqImgs.length; i++) {

						int eqIndex = (int) Math.round(getGaussian() + pivot);
						eqIndex = Math.max(eqIndex, 0);
						eqIndex = Math.min(eqIndex, eqDrawables.length - 1);
						eqImgs[i].setImageResource(eqDrawables[eqIndex]);
					}

					// Each tick takes 0.1 s off and reposts after 110 ms, so the displayed seconds
					// run slightly slower than real time.
					timer -= 0.1f;
					if (timer <= 0) {

						stopTimer();

						timer = 0;

						for (int i = 0; i < eqImgs.length; i++) {

							eqImgs[i].setImageResource(eqDrawables[0]);
						}
					}
					else {

						postDelayed(this, 110);
					}

					// The seconds label is refreshed only when the fractional part is at most 0.1,
					// roughly once per second. At 14.05 s it shows "14s" and then fades toward 0.2
					// alpha.
					if ((timer % 1) <= 0.1f) {

						GraphicUtils.setAlpha(textTimer, 1f);
						textTimer.setText(String.valueOf((int) timer) + "s");
						AnimationUtils.alphaView(textTimer, 1f, 0.2f, 1200);
					}
				}
				else {

					// Without a limit the timer only counts up, and the equalizer and the timeout
					// are skipped.
					timer += 0.1f;
					postDelayed(this, 110);
				}
			}
		}
	};

	/**
	 * Index of the next summary line; reset to 0 when the chain finishes so a later run starts
	 * from the first line.
	 */
	protected int pointsIteration = 0;
	protected String[] pointsSummary;
	protected TextView pointsView;

	protected Runnable pointsRunner = new Runnable() {

		@Override
		public void run() {

			if (pointsView != null) {
				// Each run replaces the text with the next line, so the last line stays visible at
				// the end.
				if (pointsIteration < pointsSummary.length) {

					pointsView.setText(Html.fromHtml(pointsSummary[pointsIteration++],
							new GraphicUtils.HtmlImageGetter(GraphicUtils.getDefalutHtmlImageGetterImageSize()), null));

					postDelayed(this, 400);
				}
				else {

					pointsIteration = 0;
				}
			}
		}
	};

	/**
	 * Two images moving randomly across the screen while the results are shown.
	 */
	private final int NUM_ANIM = 2;
	/**
	 * The two images that drift across the screen behind the results dialog.
	 */
	private ImageView[] imgs = new ImageView[NUM_ANIM];
	private int DIM_ANIM;
	private final long TIME_ANIM = 2500;

	private MOVE[] moveTo = new MOVE[NUM_ANIM];
	/**
	 * Shared by both moveRunner chains, so successive runs take turns between the images.
	 */
	int actualIndex;
	int actualStar = 0;
	/**
	 * Moves one image from its current position to a random spot on a different edge over 2.5 s,
	 * then reposts itself 3 s later. onDestroy removes it.
	 */
	protected Runnable moveRunner = new Runnable() {

		@Override
		public void run() {

			View actualview = imgs[actualIndex];
			MOVE actualMove = moveTo[actualIndex];
			MOVE nextMove;
			do {
				nextMove = randomMove();
			} while (nextMove == actualMove);

			moveTo[actualIndex] = nextMove;

			int[] actualPos = new int[] { actualview.getLeft(), actualview.getTop() };
			int[] nextPos = ramdomPosition(nextMove);
			AnimationUtils.moveView(actualview, actualPos, nextPos, TIME_ANIM);

			actualIndex++;
			if (actualIndex == NUM_ANIM) {
				actualIndex = 0;
			}

			mHandler.postDelayed(this, TIME_ANIM + 500);
		}
	};

	@Override
	protected void onResume() {

		super.onResume();
		setContext(this);
	}

	@Override
	protected void onPause() {

		// The pause dialog is dismissed here; setPaused(true) below builds a fresh one for a
		// running game.
		if (mDialog != null && mDialog.isShowing()) {

			mDialog.dismiss();
		}

		// Before the game starts or after it ends, leaving the screen does not pause anything.
		if (isStarted) {

			if (progressDialog != null && progressDialog.isShowing()) {

				progressDialog.dismiss();
			}

			if (!isEnded && !hasQuit) {

				setPaused(true);
			}
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {

		Log.d(TAG, "Activity destroyed");

		// Removes every posted runnable so none runs after the activity is destroyed, and makes
		// the anonymous ones that check hasQuit do nothing.
		hasQuit = true;
		removeCallbacks(prepareRunner);
		removeCallbacks(timerRunner);
		removeCallbacks(pointsRunner);
		removeCallbacks(moveRunner);
		resetPlayer();
		resetFade();
		progressImage.stopRendering();
		// A muted game gives the music stream back; a recreated screen mutes again from IS_MUTE.
		if (isMute) {
			mutePlayer(false);
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean out;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// Back is always consumed. While the game runs it opens the exit confirmation unless
			// the current popup intercepts the cancel itself; after the end it does nothing.
			if (!isEnded && (popupDialog == null || !popupDialog.interceptCancel())) {

				setExit();
			}
			out = true;
			break;

		default:
			out = super.onKeyDown(keyCode, event);
			break;
		}

		return out;
	}

	@Override
	public int getCount() {

		return MusicMaps.getMusicDataSize();
	}

	@Override
	public MusicData getMusic(int index) {

		return MusicMaps.getMusicData(index);
	}

	@Override
	public MusicData getRandomMusic() {

		return MusicMaps.getRandomMusicData();
	}

	@Override
	public void play(MusicData track) {

		play(track, 0L, 0L);
	}

	/**
	 * Seconds become milliseconds before the cast, so a duration of 2.5 s becomes 2500 ms.
	 */
	@Override
	public void play(MusicData track, float duration, float seek) {

		// Seconds become milliseconds before the cast, so 2.5 s becomes 2500 ms.
		play(track, (long) (duration * 1000), (long) (seek * 1000));
	}

	@Override
	public void playSample(MusicData track, float sampleTime) {

		// Same conversion as above: 10.1 s becomes 10100 ms.
		playSample(track, (long) (sampleTime * 1000), false, true);
	}

	@Override
	public void pause() {

		pausePlayer();
	}

	@Override
	public void resume() {

		resumePlayer();

		// Restarts the countdown only while time is left. A question whose timer already reached 0
		// stays stopped.
		if (timer > 0) {

			postDelayed(timerRunner, 100);
		}
	}

	@Override
	public void stop(boolean fading) {

		stopPlayer(fading);
	}

	/**
	 * Seconds left in a timed game, or seconds elapsed without a limit.
	 */
	@Override
	public float getActualTimer() {

		return timer;
	}

	@Override
	public void setEnded(END_TYPE endType) {

		// Only records the end. The end sequence starts when the answer, timeout or finalize path
		// next checks isEnded.
		isEnded = true;
		this.endType = endType;
	}

	/**
	 * Edges of the screen: START is the left edge, END the right, UP the top and DOWN the bottom,
	 * as placed by ramdomPosition.
	 */
	private enum MOVE {
		UP, END, DOWN, START
	}
}
