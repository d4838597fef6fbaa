// Stand-in for Google Play services' GamesActivityResultCodes: no Play services on this host;
// the activity result codes the app switches on. The values match the literal codes the app's
// menu screen also uses.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {

    public static final int RESULT_SIGN_IN_FAILED = 10002;
    public static final int RESULT_LICENSE_FAILED = 10003;
    public static final int RESULT_APP_MISCONFIGURED = 10004;

    private GamesActivityResultCodes() {
    }
}
