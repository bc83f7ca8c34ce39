/*
 * Checks every permission in PERMISSIONS and requests them all together. requestAllPermission
 * casts the context to Activity, so it only works when built with an activity. The answer arrives
 * in that activity's onRequestPermissionsResult with request code 1.
 */
package org.selroria.tms.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

// The permissions the update download needs: Updater writes the apk to the Downloads folder.
public class CheckRequestPermission {
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Context context;

    public CheckRequestPermission(Context context) {
        this.context = context;
    }

    public boolean checkAllPermission() {
        // Returns false at the first permission not granted; an empty list would count as all
        // granted.
        for (String p : PERMISSIONS)
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    public void requestAllPermission() {
        ActivityCompat.requestPermissions((Activity) context, PERMISSIONS, 1);
    }
}
