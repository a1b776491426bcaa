package com.quameren.Util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.quameren.OrbisRedAlert;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The app's hash for the SMS Retriever API. The login screen sends it with the phone number, and
 * the server ends the one-time-code SMS with it, so that the SMS is handed to this app.
 */
public class AppSignatureHelper {

    private static final String TAG = "AppSignatureHelper";
    private static final String HASH_TYPE = "SHA-256";
    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    /**
     * The 11-character hash of this app's package name and signing certificate ("" if it cannot
     * be read).
     */
    public static String KeyHash = getAppSignature(OrbisRedAlert.getAppContext());

    /**
     * The hash as the SMS Retriever API defines it: SHA-256 of "package-name signature", the first
     * 9 bytes in Base64, cut to 11 characters.
     */
    private static String getAppSignature(Context context) {
        try {
            String packageName = context.getPackageName();
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            String appInfo = packageName + " " + signatures[0].toCharsString();
            MessageDigest messageDigest = MessageDigest.getInstance(HASH_TYPE);
            messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            byte[] hashSignature = Arrays.copyOfRange(messageDigest.digest(), 0, NUM_HASHED_BYTES);
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
            return base64Hash.substring(0, NUM_BASE64_CHAR);
        } catch (Exception e) {
            Log.e(TAG, "Unable to get the app hash", e);
            return "";
        }
    }
}
