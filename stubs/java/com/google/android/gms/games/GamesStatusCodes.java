// Stand-in for Google Play services' GamesStatusCodes: no Play services on this host; the
// stand-ins only ever report STATUS_OK.
package com.google.android.gms.games;

public final class GamesStatusCodes {

    public static final int STATUS_OK = 0;

    private GamesStatusCodes() {
    }
}
