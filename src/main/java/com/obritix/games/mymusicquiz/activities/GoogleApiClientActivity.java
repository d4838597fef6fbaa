/*
 * Base activity that wraps a Google Play Games client for leaderboards and achievements. A
 * subclass builds the client with createGoogleApiClient and onStart connects it. Most score and
 * achievement helpers then act only while the client reports connected; the leaderboard and
 * achievement screens and unlockAchievementImmediate call straight through and rely on their catch
 * blocks. The client and the activity that built it are static, so every subclass instance shares
 * one client. TaskSyncScore reconciles four locally stored best scores with the player's
 * leaderboard entries through ResultCallbackSyncScore, and TaskSyncAchievements hands achievement
 * syncing to AchievementHandler.
 */
package com.obritix.games.mymusicquiz.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievements.UpdateAchievementResult;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadPlayerScoreResult;
import com.google.android.gms.games.leaderboard.Leaderboards.SubmitScoreResult;
import com.google.android.gms.plus.Plus;
import com.obritix.games.mymusicquiz.Parameters;
import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.entities.AchievementHandler;
import com.obritix.games.mymusicquiz.sqlite.DatabaseHelper;

import java.util.HashMap;

public abstract class GoogleApiClientActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private final String TAG = GoogleApiClientActivity.class.getCanonicalName();
    /**
     * Static so the connection outlives any one activity; a later createGoogleApiClient call
     * replaces the client for all of them.
     */
    protected static GoogleApiClient mGoogleApiClient;
    /**
     * Records which activity built the current client, so onStart in any other instance leaves the
     * connection alone.
     */
    protected static GoogleApiClientActivity mGoogleApiClientActivity;

    private static final int REQUEST_LEADERBOARDS = 9011;
    private static final int REQUEST_ACHIEVEMENTS = 9021;
    // Public leaderboard collection, all-time span
    private static final int SCORE_COLLECTION = 0;
    private static final int SCORE_SPAN = 2;

    /**
     * The activity is both the connection listener and the failure listener. The client is built
     * here and connected in onStart.
     */
    protected void createGoogleApiClient(GoogleApiClientActivity activity) {
        // The popup view is taken from this activity's content view, not from the argument, so
        // callers pass themselves as activity.
        mGoogleApiClientActivity = activity;
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(activity)
                .addOnConnectionFailedListener(activity)
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .setViewForPopups(findViewById(android.R.id.content))
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects the client that this activity built, each time it starts.
        if (mGoogleApiClient != null && mGoogleApiClientActivity == this) mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, getString(R.string.signin_success));
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The connection to Google Play services failed
        Log.d(TAG, "Connection failed with result: " + connectionResult.getErrorCode() );
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The connection to Google Play services was lost for some reason.
        Log.d(TAG, "Connection suspended, try reconnecting: " + i);
        // Reconnects at once on every suspension, with no delay or retry limit; the client is
        // non-null here because only a built client delivers this callback.
        mGoogleApiClient.connect();
    }

    public boolean isGoogleApiClientConnected() {
        // The null check covers subclasses that never called createGoogleApiClient; every guarded
        // helper below goes through this test.
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    protected boolean submitScore(String id, int score) {
        boolean ret = false;
        if (isGoogleApiClientConnected()) {
            try {
                Games.Leaderboards.submitScore(mGoogleApiClient, id, score);
                // True only means the request was handed to the connected client without throwing;
                // the method does not wait for a server result, so it does not confirm the score
                // was accepted.
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    protected void submitScoreImmediate(String id, int score, ResultCallback<SubmitScoreResult> cb) {
        if (isGoogleApiClientConnected()) {
            try {
                // Unlike submitScore, the outcome arrives later through cb; when the client is not
                // connected the call is skipped and cb is never invoked.
                Games.Leaderboards.submitScoreImmediate(mGoogleApiClient, id, score).setResultCallback(cb);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showLeaderboards() {
        try {
            // There is no connection check here; if the intent cannot be obtained the exception is
            // printed and no screen opens.
            startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), REQUEST_LEADERBOARDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean unlockAchievement(String id) {
        boolean ret = false;
        if (isGoogleApiClientConnected()) {
            try {
                Games.Achievements.unlock(mGoogleApiClient, id);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public void unlockAchievementImmediate(String achievementId, ResultCallback<UpdateAchievementResult> callback) {
        try {
            // This one skips the connection check, so a missing or disconnected client ends in the
            // catch block and the callback never runs.
            Games.Achievements.unlockImmediate(mGoogleApiClient, achievementId).setResultCallback(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean setStepAchievement(String id, int num_steps) {
        boolean ret = false;
        if (isGoogleApiClientConnected()) {
            try {
                // setSteps sets the absolute step count rather than adding to the current one.
                Games.Achievements.setSteps(mGoogleApiClient, id, num_steps);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public void setStepAchievementImmediate(String id, int num_steps, ResultCallback<UpdateAchievementResult> callback) {
        if (isGoogleApiClientConnected()) {
            try {
                Games.Achievements.setStepsImmediate(mGoogleApiClient, id, num_steps).setResultCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showAchievements() {
        try {
            // Same pattern as showLeaderboards: no connection check, exceptions are printed and
            // nothing opens.
            startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected class TaskSyncScore extends AsyncTask<GoogleApiClientActivity, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(GoogleApiClientActivity... params) {
            // data stays null when reading STATS throws, and the task then returns false without
            // loading any leaderboard.
            HashMap<String, String> data = null;
            try {
                data = BaseActivity.getDbInstance().getTable(DatabaseHelper.TABLES.STATS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (data == null) return false;

            String id_leaderboard_standard = getString(R.string.leaderboard_standard);
            // Each saved score is read under the same key later handed to its callback, so the
            // callback writes back into the matching STATS entry.
            int score_standard_saved = Integer.parseInt(data.get("score_standard"));
            String id_leaderboard_speed = getString(R.string.leaderboard_speed);
            int score_speed_saved = Integer.parseInt(data.get("score_speed"));
            String id_leaderboard_endurance = getString(R.string.leaderboard_endurance);
            int score_endurance_saved = Integer.parseInt(data.get("score_endurance"));
            String id_leaderboard_death = getString(R.string.leaderboard_death);
            int score_death_saved = Integer.parseInt(data.get("score_death"));

            try {
                // Four independent loads, one per game-mode leaderboard; each returns immediately
                // and its callback runs later, so returning true means the requests were sent, not
                // that syncing finished.
                Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient, id_leaderboard_standard, SCORE_SPAN, SCORE_COLLECTION)
                        .setResultCallback(new ResultCallbackSyncScore("score_standard", id_leaderboard_standard, score_standard_saved));

                Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient, id_leaderboard_speed, SCORE_SPAN, SCORE_COLLECTION)
                        .setResultCallback(new ResultCallbackSyncScore("score_speed", id_leaderboard_speed, score_speed_saved));

                Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient, id_leaderboard_endurance, SCORE_SPAN, SCORE_COLLECTION)
                        .setResultCallback(new ResultCallbackSyncScore("score_endurance", id_leaderboard_endurance, score_endurance_saved));

                Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient, id_leaderboard_death, SCORE_SPAN, SCORE_COLLECTION)
                        .setResultCallback(new ResultCallbackSyncScore("score_death", id_leaderboard_death, score_death_saved));

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Reconciles one stat by copying the higher of the leaderboard score and the saved score to
     * the side holding the lower one. Example: leaderboard 120 and saved 100 writes "120" into
     * STATS; leaderboard 80 and saved 100 submits 100; equal values change nothing.
     */
    protected class ResultCallbackSyncScore implements ResultCallback<LoadPlayerScoreResult> {

        private final String stat;
        private final String leaderboardId;
        private final int savedScore;

        protected ResultCallbackSyncScore(String stat, String leaderboardId, int savedScore) {
            this.stat = stat;
            this.leaderboardId = leaderboardId;
            this.savedScore = savedScore;
        }

        @Override
        public void onResult(LoadPlayerScoreResult result) {
            // A non-OK load status only logs, so neither the database nor the leaderboard changes.
            if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                if (result.getScore() != null) {
                    // The raw leaderboard value is a long, narrowed to int so it can be compared
                    // with the int saved score.
                    int score = (int) result.getScore().getRawScore();
                    if (Parameters.isDebug())
                        Log.d(TAG, "Loaded score "+stat+": " + score + ", saved is " + savedScore);
                    if (score > savedScore) {
                        // Only a return value of 1 is logged as success; any other value leaves
                        // the local score unchanged and is logged as a failure.
                        if (BaseActivity.getDbInstance().update(DatabaseHelper.TABLES.STATS, stat, String.valueOf(score)) == 1) {
                            if (Parameters.isDebug())
                                Log.d(TAG, "Score " + stat + " updated in db: " + score);
                        } else {
                            if (Parameters.isDebug())
                                Log.d(TAG, "Cannot update score " + stat + " in db: " + score);
                        }
                    } else if (score < savedScore) {
                        // The local best beats the leaderboard, so it is pushed; if the client has
                        // disconnected meanwhile, submitScoreImmediate does nothing.
                        submitScoreImmediate(leaderboardId, savedScore, new ResultCallback<SubmitScoreResult>() {
                            @Override
                            public void onResult(SubmitScoreResult result) {
                                if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                                    if (Parameters.isDebug())
                                        Log.d(TAG, "Score " + stat + " submitted: " + savedScore);
                                } else {
                                    if (Parameters.isDebug())
                                        Log.d(TAG, "Cannot submit score " + stat + " - error: " + result.getStatus().getStatusMessage());
                                }
                            }
                        });
                    }
                } else {
                    // A null score means the player has no entry on this leaderboard yet, so the
                    // saved score is submitted as the first one.
                    if (Parameters.isDebug()) Log.d(TAG, "No score found");
                    submitScoreImmediate(leaderboardId, savedScore, new ResultCallback<SubmitScoreResult>() {
                        @Override
                        public void onResult(SubmitScoreResult result) {
                            if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                                if (Parameters.isDebug())
                                    Log.d(TAG, "Score " + stat + " submitted: " + savedScore);
                            } else {
                                if (Parameters.isDebug())
                                    Log.d(TAG, "Cannot submit score " + stat + " - error: " + result.getStatus().getStatusMessage());
                            }
                        }
                    });
                }
            } else {
                if (Parameters.isDebug()) Log.d(TAG, "Cannot load score " + stat + " - error: "
                        + result.getStatus().getStatusMessage());
            }
        }
    }

    public class TaskSyncAchievements extends AsyncTask<GoogleApiClientActivity, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(GoogleApiClientActivity... params) {
            Log.d(TAG, "Starting TaskSyncAchievements");
            Boolean ret;
            try {
                // The activity must be passed to execute; with no argument the index access
                // throws, is caught, and the task returns false.
                AchievementHandler.synchronizeAchievements(params[0]);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }
            return ret;
        }

    }
}
