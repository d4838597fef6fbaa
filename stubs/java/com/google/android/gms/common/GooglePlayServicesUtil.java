// Stand-in for Google Play services' GooglePlayServicesUtil: no Play services on this host; the
// stand-ins count as always available, and there is no standard error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Always null, so callers fall back to their own error message.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        // The library returns a dialog for error codes the user can resolve.
        return null;
    }
}
