package com.quameren.Util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quameren.interfaces.OnPermissionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions for one screen. The screen forwards its onRequestPermissionsResult here, and
 * the listener is told which permissions were granted and which denied.
 * <pre>
 * permissions = new EasyPermissions.Builder().with(this).listener(listener).build();
 * </pre>
 */
public class EasyPermissions {

    private static final int REQUEST_CODE = 1001;

    private final Activity activity;
    private final OnPermissionListener listener;

    private EasyPermissions(Builder builder) {
        this.activity = builder.activity;
        this.listener = builder.listener;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the user for those of the permissions not yet granted. When all are granted already,
     * the listener hears so at once and no dialog is shown.
     */
    public void request(String... permissions) {
        List<String> missing = new ArrayList<>();
        List<String> granted = new ArrayList<>();
        for (String permission : permissions) {
            if (hasPermission(permission)) {
                granted.add(permission);
            } else {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onAllPermissionsGranted(granted);
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /**
     * Sorts the user's answers into granted and denied and tells the listener: the granted ones,
     * the denied ones, and onAllPermissionsGranted when nothing was denied.
     */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        if (!granted.isEmpty()) {
            listener.onPermissionsGranted(granted);
        }
        if (!denied.isEmpty()) {
            listener.onPermissionsDenied(denied);
        } else if (!granted.isEmpty()) {
            listener.onAllPermissionsGranted(granted);
        }
    }

    public static class Builder {
        private Activity activity;
        private OnPermissionListener listener;

        public Builder with(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder listener(OnPermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public EasyPermissions build() {
            return new EasyPermissions(this);
        }
    }
}
