package com.quameren.interfaces;

import androidx.annotation.NonNull;

import java.util.List;

public interface OnPermissionListener {

    /**
     * Receives the permissions granted in this request. The list is never null.
     */
    void onPermissionsGranted(@NonNull List<String> permissions);

    /**
     * @param permissions The list of permissions that have been denied. (non-null)
     */
    void onPermissionsDenied(@NonNull List<String> permissions);

    /**
     * @param permissions The list of granted permissions. (non-null)
     */
    void onAllPermissionsGranted(@NonNull List<String> permissions);
}
