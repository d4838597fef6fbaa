// Stand-in for the games sample helper BaseGameUtils: no Play services on this host; starts a
// failed connection's resolution if it has one, or else shows the given message.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class BaseGameUtils {

    private static final String TAG = "BaseGameUtils";

    private BaseGameUtils() {
    }

    /**
     * Returns true when the result's resolution was started for a result to the activity with
     * requestCode. Otherwise shows fallbackErrorMessage in a dialog and returns false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // Unlike the sample helper, which reconnects the client and returns false here,
                // this stub only logs and falls through to the dialog; client is never used.
                Log.w(TAG, "Cannot start the resolution of " + result, e);
            }
        }
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setMessage(fallbackErrorMessage)
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
        }
        return false;
    }
}
