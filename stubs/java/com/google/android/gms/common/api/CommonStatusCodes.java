// Stand-in for Google Play services' com.google.android.gms.common.api.CommonStatusCodes
// (play-services-base), which needs the Google Play services app. Only the codes the stand-ins
// hand out (the SMS retriever's SUCCESS and TIMEOUT).
package com.google.android.gms.common.api;

/**
 * Status codes shared by every API. The values are the library's.
 */
public class CommonStatusCodes {

    public static final int SUCCESS = 0;
    public static final int TIMEOUT = 15;
}
