// Stand-in for Google Play services' Achievements: no Play services on this host; unlocks and
// steps per achievement id are kept in memory, for the whole process. Tests read them with
// isUnlocked and getSteps and clear them with reset.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Achievements {

    public interface UpdateAchievementResult extends Result {
    }

    /**
     * Action of the Intent returned by getAchievementsIntent.
     */
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private static final Set<String> unlocked = new HashSet<>();
    private static final Map<String, Integer> steps = new HashMap<>();

    /**
     * Test hook: whether unlock or unlockImmediate was called for the achievement.
     */
    public static synchronized boolean isUnlocked(String achievementId) {
        return unlocked.contains(achievementId);
    }

    /**
     * Test hook: the highest step count set for the achievement, 0 if none. Steps never unlock an
     * achievement here, since the totals are not known.
     */
    public static synchronized int getSteps(String achievementId) {
        Integer count = steps.get(achievementId);
        return count == null ? 0 : count;
    }

    /**
     * Test hook: forgets every unlock and step.
     */
    public static synchronized void reset() {
        unlocked.clear();
        steps.clear();
    }

    private static synchronized void keepUnlock(String achievementId) {
        unlocked.add(achievementId);
    }

    private static synchronized void keepSteps(String achievementId, int numSteps) {
        if (numSteps > getSteps(achievementId)) {
            steps.put(achievementId, numSteps);
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
    }

    private static PendingResult<UpdateAchievementResult> okResult() {
        final Status status = new Status(GamesStatusCodes.STATUS_OK);
        return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public void unlock(GoogleApiClient client, String achievementId) {
        checkConnected(client);
        // Only recorded in memory, so nothing reaches a server and any id is accepted, whether or
        // not such an achievement exists.
        keepUnlock(achievementId);
    }

    public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String achievementId) {
        checkConnected(client);
        keepUnlock(achievementId);
        // The result always carries STATUS_OK at once, whereas the real API reports the server's
        // outcome, which can be a failure.
        return okResult();
    }

    /**
     * Raises the step count to numSteps; a lower count leaves it as it is.
     */
    public void setSteps(GoogleApiClient client, String achievementId, int numSteps) {
        checkConnected(client);
        keepSteps(achievementId, numSteps);
    }

    public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client,
            String achievementId, int numSteps) {
        checkConnected(client);
        keepSteps(achievementId, numSteps);
        return okResult();
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        checkConnected(client);
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }
}
