/*
 * Shows the player's level, five level stars, an animated bar toward the next level, and counters
 * and top lists read from the stats database, then manages Google Play Games sign-in from the same
 * screen. onCreate fills every view once, wires the buttons, and creates the Google API client
 * only when Parameters allows it. The connection callbacks inherited from BaseActivity are
 * overridden to switch the UI through stateConnected or stateUnconnected. onConnectionFailed and
 * onActivityResult share the flags mSignInClicked and mResolvingConnectionFailure, so a failure is
 * resolved only after a user click and only one resolution runs at a time. The back button and the
 * hardware back key both leave through exit.
 */
package com.obritix.games.mymusicquiz.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.obritix.games.mymusicquiz.Parameters;
import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.customviews.ProgressBarAnimation;
import com.obritix.games.mymusicquiz.entities.LevelHandler;
import com.obritix.games.mymusicquiz.entities.games.AbstractGame;
import com.obritix.games.mymusicquiz.sqlite.DatabaseHelper;
import com.obritix.games.mymusicquiz.utils.DialogUtils;
import com.obritix.games.mymusicquiz.utils.TextUtils;

import java.util.HashMap;

public class StatisticsActivity extends BaseActivity {

	protected TextView levelNext;
	protected ProgressBar levelProgress;
	
	protected TextView textTitle;
	protected TextView statGames;
	protected TextView statAnswers;
	protected TextView statTimer;
	protected TextView statScoreHighest;
	protected TextView statTitles;
	protected TextView statArtists;
	protected TextView statAlbums;
	protected TextView statYears;
	protected TextView statGenre;
	
	protected TextView textGoogleClientState;
	
	/**
	 * True while a resolution screen started by BaseGameUtils is pending; it is cleared in
	 * onActivityResult, or at once if no resolution could be started.
	 */
	protected boolean mResolvingConnectionFailure = false;
	protected boolean googleClientConnected;
    /**
     * Set only by a sign-in click, so a later connection failure opens a resolution screen instead
     * of just showing the unconnected state.
     */
    protected boolean mSignInClicked = false;
    protected Button buttonGoogleClientSign;
    protected Button buttonLeaderboard;
    protected Button buttonAchievement;
	    
    /**
     * Request code handed to BaseGameUtils.resolveConnectionFailure and matched in
     * onActivityResult to recognise the returned resolution.
     */
    private static int REQUEST_GOOGLE_API = 9001;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
    	
		setContentView(R.layout.statistics_layout);
		setContext(this);
		
		// Used both for the level name and as the count of filled stars, so the star loop needs it
		// within 0 to 5 to stay inside the five-element array.
		int level = LevelHandler.calculateLevel(this);
		
		textTitle = (TextView)findViewById(R.id.level_actual);
		textTitle.setText(LevelHandler.getLevelName(level));
		textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextUtils.getTextDimension(R.dimen.text_large));
		textTitle.setTypeface(myTypeface, Typeface.BOLD);
		
		ImageView[] stars = new ImageView[5];
		stars[0] = ((ImageView) findViewById(R.id.star_1));
		stars[1] = ((ImageView) findViewById(R.id.star_2));
		stars[2] = ((ImageView) findViewById(R.id.star_3));
		stars[3] = ((ImageView) findViewById(R.id.star_4));
		stars[4] = ((ImageView) findViewById(R.id.star_5));
		
		for (int i=0; i<level; i++)
			stars[i].setImageResource(R.drawable.icon_star_full);
		
		levelProgress = (ProgressBar)findViewById(R.id.level_progress);
		// SRC_IN keeps only the drawable's shape and paints it in the translucent white, whatever
		// its own colours are.
		levelProgress.getProgressDrawable().setColorFilter(getResources().getColor(R.color.translucent_white), PorterDuff.Mode.SRC_IN);
		
		final int progress = LevelHandler.getNextLevelPercentage();
		// At zero the bar keeps its initial value and no animation is scheduled; otherwise it
		// animates from 0 to the percentage over 1000 ms, starting one second after being posted.
		if (progress > 0) { //one-off animation
		
			postDelayed(new Runnable() {
				public void run() {
					ProgressBarAnimation anim = new ProgressBarAnimation(levelProgress, 0, progress);
					anim.setInterpolator(new AccelerateInterpolator());
					anim.setDuration(1000);
					levelProgress.startAnimation(anim);
				}
			}, 1000);
			
		}
		
		levelNext = (TextView)findViewById(R.id.level_next);
		// Html.fromHtml turns the <br> into a line break between the label and the summary.
		levelNext.setText(Html.fromHtml( this.getString(R.string.stat_level_next) + "<br>" + LevelHandler.getNextLevelSummary()) );
		
		//------------------ database things
		
		DatabaseHelper db = getDbInstance();
		
		//GET QUIZ INFO
		
		HashMap<String, String> counters = db.getTable(DatabaseHelper.TABLES.STATS);		
		
		//GAMES
		
		statGames = (TextView) findViewById(R.id.stat_games);		
		// Counter values come back as strings; a missing or non-numeric "games" entry makes
		// parseInt throw and stops onCreate.
		int games = Integer.parseInt( counters.get("games") );
		statGames.setText( String.valueOf(games) );
		
		//ANSWERS
		
		statAnswers = (TextView) findViewById(R.id.stat_answers_correct);
		String result = "";
		int totAnswers = Integer.parseInt( counters.get("answers_tot") );
		int correctAnswers = Integer.parseInt( counters.get("answers_correct") );
		// The guard avoids dividing by zero. Example: 7 correct of 9 gives 77.7, cast down to 77,
		// shown as "7/9 (77%)".
		if (totAnswers > 0)
			result = correctAnswers + "/" + totAnswers +  " (" + (int)( ( (float) correctAnswers / (float) totAnswers * 100f) ) + "%)";
		else
			result = "0 (0%)";
		
		statAnswers.setText(result);		
		
		//EXPERIENCE
		
		TextView staExperience = (TextView) findViewById(R.id.stat_experience);
		// Calls toString on the map value, so the stats table must contain an "experience" entry.
		staExperience.setText( counters.get("experience").toString() );
		
		//SCORE
		
		statScoreHighest = (TextView) findViewById(R.id.stat_score_highest);		
		// Four lines joined by <br> and rendered through Html.fromHtml; standard and speed scores
		// are labelled in points, endurance and death in answers, and each game type prints
		// through its enum text.
		String scoreText = " - " + AbstractGame.GAME_TYPE.STANDARD + ": " + counters.get("score_standard") + " " + getString(R.string.points) + "<br>" + 
							" - " + AbstractGame.GAME_TYPE.SPEED    + ": " + counters.get("score_speed") + " " + getString(R.string.points) + "<br>" + 
							" - " + AbstractGame.GAME_TYPE.ENDURANCE + ": " + counters.get("score_endurance") + " " + getString(R.string.answers) + "<br>" + 
							" - " + AbstractGame.GAME_TYPE.DEATH     + ": " + counters.get("score_death") + " " + getString(R.string.answers);
		statScoreHighest.setText(Html.fromHtml(scoreText) );		
		
		//TIMER
		
		statTimer = (TextView) findViewById(R.id.stat_timer);
		int timer = Integer.parseInt( counters.get("timer").toString() );
		int hh = 0;
		int mm = 0;
		int ss = 0;
		// Splits the stored seconds into hours, minutes and seconds. Example: 3725 gives hh 1, mm
		// (125/60) 2, ss 5, shown as "1h 2m 5s"; 65 gives "1m 5s"; 3600 gives "1h 0m 0s", because
		// units are dropped only from the left.
		if (timer >= 3600) { //=1h
			
			hh = (int) ( (float) timer / 3600f );
			mm = (int) ( (float) (timer - (hh * 3600)) / 60f );
			ss = timer - (hh * 3600) - (mm * 60);
			
		} else if (timer >= 60) { //=1m
			
			mm = (int) ( (float) timer / 60f );
			ss = timer - (mm * 60);
			
		} else //s
			ss = timer;
			
		if (hh > 0)
			statTimer.setText(hh + "h " + mm + "m " + ss + "s");	
		else if (mm > 0)
			statTimer.setText(mm + "m " + ss + "s");	
		else
			statTimer.setText(ss + "s");	
		
		//TITLES
		
		statTitles = (TextView) findViewById(R.id.stat_titles);
		// Each row holds the name at index 0 and its count at index 1; rows with a zero count are
		// skipped and the rest are listed one per line as "count - name". Artists, albums and
		// years below follow the same pattern.
		String[][] titles = db.getTableOrdered(DatabaseHelper.TABLES.TITLES, 5);
		String titlesList = "";
		for (int i=0; i<titles.length; i++) {
			if (Integer.valueOf(titles[i][1]) > 0)
				titlesList += titles[i][1] + " - " + titles[i][0] + "\n";
		}
		statTitles.setText(titlesList);
		
		//ARTISTS
		
		statArtists = (TextView) findViewById(R.id.stat_artists);
		String[][] artists = db.getTableOrdered(DatabaseHelper.TABLES.ARTISTS, 5);
		String artistsList = "";
		for (int i=0; i<artists.length; i++) {
			if (Integer.valueOf(artists[i][1]) > 0)
				artistsList +=  artists[i][1] + " - " + artists[i][0] + "\n";
		}
		statArtists.setText(artistsList);
		
		//ALBUMS
		
		statAlbums = (TextView) findViewById(R.id.stat_albums);
		String[][] albums = db.getTableOrdered(DatabaseHelper.TABLES.ALBUMS, 5);
		String albumsList = "";
		for (int i=0; i<albums.length; i++) {
			if (Integer.valueOf(albums[i][1]) > 0)
				albumsList += albums[i][1] + " - " + albums[i][0] + "\n";
		}
		statAlbums.setText(albumsList);
		
		//YEARS
		
		statYears = (TextView) findViewById(R.id.stat_years);
		String [][] years = db.getTableOrdered(DatabaseHelper.TABLES.YEARS, 5);
		String yearsList = "";
		for (int i=0; i<years.length; i++) 
			if (Integer.valueOf(years[i][1]) > 0)
				yearsList += years[i][1] + " - " + years[i][0] + "\n";
		statYears.setText(yearsList);
		
		//GENRE
		
		statGenre = (TextView) findViewById(R.id.stat_genre);
		// Called without a limit; only the first row is used, and the genre shows only if its
		// count is above zero, else the field is left empty.
		String[][] genres = db.getTableOrdered(DatabaseHelper.TABLES.GENRES);
	    String genreTop = "";
	    if (genres.length > 0 && Integer.valueOf(genres[0][1]) > 0)
	    	genreTop = genres[0][0];
	    statGenre.setText(genreTop);
    	
    	//--------------
    	
    	//GOOGLE GAME SERVICES BUTTON
    	
    	buttonGoogleClientSign = (Button) findViewById(R.id.butGoogleClientSign);
    	changeButtonDrawable(buttonGoogleClientSign, R.drawable.empty);
    	buttonGoogleClientSign.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Disabled at once so repeated taps can't start a second connect or sign-out;
				// stateConnected or stateUnconnected enables it again.
				buttonGoogleClientSign.setEnabled(false);
				
				if (!googleClientConnected) {
					
				      // connect returns before the outcome is known; the result arrives later
				      // through onConnected or onConnectionFailed, which read this flag.
				      mSignInClicked = true;
					  buttonGoogleClientSign.setText(R.string.signin_connecting);
				      try {
						mGoogleApiClient.connect();
					  } catch (Exception e) { e.printStackTrace(); }
					
				} else {
				      
				      mSignInClicked = false;
				      
				      try {
				          // The UI reset sits in finally and is posted 1.5 seconds later, so the
				          // screen returns to the unconnected state even when signOut or
				          // disconnect throws.
				          Games.signOut(mGoogleApiClient);
				          mGoogleApiClient.disconnect();
				      } catch (Exception e) {
				    	  e.printStackTrace();
				      } finally {
				    	  
				    	postDelayed(new Runnable() {
				  			public void run() {
				  				
				  				stateUnconnected();
				  				
				  			}
				  		}, 1500);
				    	  
				      }
				      
				}
				
			}
		});
    	
    	buttonGoogleClientSign.setTypeface(myTypeface);
    	// The sign button, leaderboards and achievements all start disabled and stay so until one
    	// of the state methods runs after a connection result.
    	buttonGoogleClientSign.setEnabled(false);
    	
    	textGoogleClientState = (TextView) findViewById(R.id.google_client_state);
    	textGoogleClientState.setTypeface(myTypeface);
    	    	
    	//LEADERBOARDS
    	
    	buttonLeaderboard = (Button)findViewById(R.id.butLeaderboard);
    	changeButtonDrawable(buttonLeaderboard, R.drawable.ic_leaderboard);
    	buttonLeaderboard.setOnClickListener(new View.OnClickListener() { 
	    	public void onClick(View v) {
				
	    		showLeaderboards();
	    		
			}
		});
    	buttonLeaderboard.setEnabled(false);
    	
    	//ACHIEVEMENTS

    	buttonAchievement = (Button)findViewById(R.id.butAchievement);
    	changeButtonDrawable(buttonAchievement, R.drawable.ic_achievement);
    	buttonAchievement.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
				
				showAchievements();
				
			}
		});
    	buttonAchievement.setEnabled(false);
    	
    	//BACK BUTTON
    	
    	Button buttonBack = (Button)findViewById(R.id.butBack);
    	buttonBack.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
				
				exit();
				
			}
		});
    	
    	// Before KitKat the back button's height is set to zero; the change to the layout params
    	// object is read at the first layout pass, which comes after onCreate.
    	if (getApiVersion() < Build.VERSION_CODES.KITKAT) {
	        
    		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buttonBack.getLayoutParams();
            layoutParams.height = 0;
            
    	} else
    		changeButtonDrawable(buttonBack, R.drawable.ic_back);
    	
    	//TYPEFACE
    	
    	final ViewGroup ll = (ViewGroup) findViewById(R.id.all);
		// Walks every child of the root view; Button extends TextView, so buttons get the typeface
		// too, and views tagged "title" get it in bold.
		doOnAllChildren(ll, new CallBackAction() {
			public void doAction(Object... objects) {
				
				View v = (View) objects[0];
				
				if (v instanceof TextView) {
					
					if (v.getTag() != null && v.getTag().equals("title"))
						((TextView)v).setTypeface(myTypeface, Typeface.BOLD);
					else
						((TextView)v).setTypeface(myTypeface);
					
				}
				
			}
		});
		
    	//GOOGLE API
		
    	if (Parameters.isUseGoogleApi())
    		createGoogleApiClient(this);
    	
	}
	
	@Override
	protected void onResume() {
	    
		super.onResume();
		// Registers this activity again with setContext, as onCreate does, each time it returns to
		// the foreground.
		setContext(this);
		
	}
	
	/**
	 * Marks the client connected, shows the green connected text, turns the sign button into
	 * sign-out and unlocks leaderboards and achievements.
	 */
	private void stateConnected() {
		
		googleClientConnected = true;

		textGoogleClientState.setText(R.string.signin_connected);
		textGoogleClientState.setTextColor( getResources().getColor(R.color.translucent_green_light));
		
		buttonGoogleClientSign.setText(R.string.signout);
		buttonGoogleClientSign.setEnabled(true);
		
		buttonLeaderboard.setEnabled(true);
		buttonAchievement.setEnabled(true);
        
	}
	
	/**
	 * Mirror of stateConnected: red unconnected text, a sign-in label, and leaderboards and
	 * achievements locked again.
	 */
	private void stateUnconnected() {
		
		googleClientConnected = false;

		textGoogleClientState.setText(R.string.signin_unconnected);
		textGoogleClientState.setTextColor( getResources().getColor(R.color.translucent_red_light));
		
		buttonGoogleClientSign.setText(R.string.signin);
		buttonGoogleClientSign.setEnabled(true);
		
		buttonLeaderboard.setEnabled(false);
		buttonAchievement.setEnabled(false);
        
	}
	
	//callbacks from activity
	
	@Override
  	public void onConnected(Bundle connectionHint) {
  		super.onConnected(connectionHint);
  		// Runs after BaseActivity's own handling, so any shared connection work finishes before
  		// the buttons unlock.
  		stateConnected();
    }
	  
  	@Override
	public void onConnectionFailed(ConnectionResult result) {
		super.onConnectionFailed(result);
        // only try resolving the connection failure if we clicked on signin
		if (!mResolvingConnectionFailure) {
			if (mSignInClicked) {
		        Log.d("GOOGLE_API", "Clicked for signin, try connection");
		        mResolvingConnectionFailure = true;
		        // A false result means no resolution screen could be started, so both flags are
		        // reset to let the next click try again.
		        if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient, result, REQUEST_GOOGLE_API, getString(R.string.signin_other_error))) {
		            stateUnconnected();
		        	mSignInClicked = false;
		        	mResolvingConnectionFailure = false; //so it can request Google Api again
		        }
		    } else
		    	stateUnconnected();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request started by resolveConnectionFailure is handled; on RESULT_OK the client
        // connects again and the outcome comes back through the callbacks, on any other result the
        // UI resets and an error is shown.
        if (requestCode == REQUEST_GOOGLE_API) {
            mResolvingConnectionFailure = false;
            if (resultCode == RESULT_OK)
                mGoogleApiClient.connect();
            else {
            	stateUnconnected();
            	mSignInClicked = false;
            	showGoogleApiErrorMessage(requestCode, resultCode, R.string.signin_failure); 
            }
        }
    }
	  
	private void showGoogleApiErrorMessage(int requestCode, int actResp, int errorDescription) {
        DialogUtils.PopupAlertDialogWindow errorDialog = null;
        // The three Games result codes get a titled alert; any other code falls back to the Play
        // services error dialog for the current availability status, and when none exists, to an
        // untitled alert with errorDescription.
        switch (actResp) {
            case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
            	errorDialog = DialogUtils.createAlertDialog(getString(R.string.google_play_games), getString(R.string.app_misconfigured));
            	break;
            case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
            	errorDialog = DialogUtils.createAlertDialog(getString(R.string.google_play_games), getString(R.string.sign_in_failed));
            	break;
            case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
            	errorDialog = DialogUtils.createAlertDialog(getString(R.string.google_play_games), getString(R.string.license_failed));
            	break;
            default:
                // No meaningful Activity response code, so generate default Google
                // Play services dialog
                final int servicesErrorCode = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(this);
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(servicesErrorCode, this, requestCode, null);
                if (dialog == null) {
                	// No built-in dialog: show the fallback error dialog
                	Log.e("BaseGamesUtils", "No standard error dialog available. Making fallback dialog.");
                	errorDialog = DialogUtils.createAlertDialog("", getString(errorDescription));
                } else
                    dialog.show();
        }
        if (errorDialog != null) {
        	// The positive button's drawable is replaced before showing; the Play services dialog
        	// in the default branch is shown directly and never reaches here.
        	changeButtonDrawable(errorDialog.getPositiveButton(), R.drawable.empty);
        	errorDialog.show();
        }
    }
	
	private void exit() {
		
		// overridePendingTransition is called right after finish so the closing uses the
		// right-slide animations instead of the default.
		finish();
	    overridePendingTransition(R.anim.activity_in_right,R.anim.activity_out_right);
		
	}
	
	//keys
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean handled = false;
	    switch (keyCode) {
		
		    // Back is consumed here so it leaves through exit and plays the same slide animation
		    // as the back button; other keys go to the default handling.
		    case KeyEvent.KEYCODE_BACK:
		    	exit();
		    	handled = true;
		    	break;
		    	
		    default:
		    	handled = super.onKeyDown(keyCode, event);
		    	break;
	    }
  
	    return handled;
	    
	}
	
}
