// Stand-in for Google Play services' PendingResult: no Play services on this host; the result is
// known when the request is made, and setResultCallback posts it to the callback on the main
// Looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * The callback runs later on the main thread, whichever thread calls this.
     */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
