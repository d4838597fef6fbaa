// Stand-in for Google Play services' Leaderboards: no Play services on this host; the best score
// per leaderboard id is kept in memory, for the whole process. Tests read it with getBestScore
// and clear it with reset.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public final class Leaderboards {

    public interface SubmitScoreResult extends Result {
    }

    public interface LoadPlayerScoreResult extends Result {

        /**
         * Null when the player has no score on the leaderboard yet.
         */
        LeaderboardScore getScore();
    }

    /**
     * Action of the Intent returned by getAllLeaderboardsIntent.
     */
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    private static final Map<String, Long> bestScores = new HashMap<>();

    /**
     * Test hook: the best score submitted to the leaderboard, or null if none was.
     */
    public static synchronized Long getBestScore(String leaderboardId) {
        return bestScores.get(leaderboardId);
    }

    /**
     * Test hook: forgets every score.
     */
    public static synchronized void reset() {
        bestScores.clear();
    }

    private static synchronized void keepBest(String leaderboardId, long score) {
        Long best = bestScores.get(leaderboardId);
        // The higher score always wins here, even though real leaderboards can be set so that a
        // smaller score is better, and the stub keeps no separate daily or weekly bests.
        if (best == null || score > best) {
            bestScores.put(leaderboardId, score);
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        checkConnected(client);
        keepBest(leaderboardId, score);
    }

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client,
            String leaderboardId, long score) {
        checkConnected(client);
        keepBest(leaderboardId, score);
        // This status is always STATUS_OK, unlike the real call, which can report a network or
        // server failure.
        final Status status = new Status(GamesStatusCodes.STATUS_OK);
        return new PendingResult<SubmitScoreResult>(new SubmitScoreResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    /**
     * Span and collection are ignored: there is one score per leaderboard.
     */
    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
            String leaderboardId, int span, int leaderboardCollection) {
        checkConnected(client);
        Long best = getBestScore(leaderboardId);
        final LeaderboardScore score = best == null ? null : new LeaderboardScore(best);
        final Status status = new Status(GamesStatusCodes.STATUS_OK);
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public LeaderboardScore getScore() {
                return score;
            }
        });
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        checkConnected(client);
        return new Intent(ACTION_SHOW_LEADERBOARDS);
    }
}
