// Stand-in for Google Play services' LeaderboardScore: no Play services on this host; the
// player's score on one leaderboard.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardScore {

    private final long rawScore;

    public LeaderboardScore(long rawScore) {
        this.rawScore = rawScore;
    }

    public long getRawScore() {
        return rawScore;
    }
}
