// Stand-in for Google Play services' Api: no Play services on this host; only a named token to
// pass to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
