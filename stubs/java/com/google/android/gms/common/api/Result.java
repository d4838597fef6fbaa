// Stand-in for Google Play services' Result: no Play services on this host; any outcome of a
// PendingResult, which carries a Status.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
