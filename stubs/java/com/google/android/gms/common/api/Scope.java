// Stand-in for Google Play services' Scope: no Play services on this host; only a named token to
// pass to GoogleApiClient.Builder.addScope.
package com.google.android.gms.common.api;

public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
