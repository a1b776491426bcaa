// Stand-in for Google Play services' com.google.android.gms.common.api.Api (play-services-base),
// which needs the Google Play services app. Only what the app's code uses: the value passed to
// GoogleApiClient.Builder.addApi (LocationServices.API).
package com.google.android.gms.common.api;

/**
 * Names one API a GoogleApiClient is built for.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
