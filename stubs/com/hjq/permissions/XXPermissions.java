/*
 * Stand-in for the XXPermissions library (only what the app calls): checks and requests permissions
 * through the platform itself.
 *  - isGranted: MANAGE_EXTERNAL_STORAGE from Environment.isExternalStorageManager() (Android 11+; if the
 *    platform has no external volume to ask about, from the same app op / permission rule it applies;
 *    before Android 11, from READ/WRITE_EXTERNAL_STORAGE), any other permission from checkSelfPermission.
 *  - request: for missing runtime permissions, Activity.requestPermissions on the activity behind the
 *    context; for MANAGE_EXTERNAL_STORAGE, the system "all files access" settings screen for this app.
 *    Then, on the main looper (after the system screen is up), it calls back with what is granted at
 *    that moment: onGranted(granted, all) if anything is granted, onDenied(denied, false) if anything is not.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public final class XXPermissions {
    private static final int REQUEST_CODE = 1025;

    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... names) {
        for (String name : names) {
            if (!permissions.contains(name)) {
                permissions.add(name);
            }
        }
        return this;
    }

    public static boolean isGranted(Context context, String... names) {
        for (String name : names) {
            if (!granted(context, name)) {
                return false;
            }
        }
        return true;
    }

    public void request(OnPermissionCallback callback) {
        if (permissions.isEmpty()) {
            throw new IllegalArgumentException("no permission to request");
        }
        List<String> runtime = new ArrayList<>();
        boolean storageManager = false;
        for (String name : permissions) {
            if (granted(context, name)) {
                continue;
            }
            if (Permission.MANAGE_EXTERNAL_STORAGE.equals(name) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                storageManager = true;
            } else if (Permission.MANAGE_EXTERNAL_STORAGE.equals(name)) {
                runtime.add("android.permission.READ_EXTERNAL_STORAGE");
                runtime.add("android.permission.WRITE_EXTERNAL_STORAGE");
            } else {
                runtime.add(name);
            }
        }
        Activity activity = activityOf(context);
        if (!runtime.isEmpty() && activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(runtime.toArray(new String[0]), REQUEST_CODE);
        }
        if (storageManager) {
            openAllFilesAccessSettings(activity != null ? activity : context);
        }
        // XXPermissions calls back only after the user has answered the dialog or come back from
        // the settings screen; this stub posts the report at once, so a permission still waiting
        // on the user's answer comes back denied.
        new Handler(Looper.getMainLooper()).post(() -> report(callback));
    }

    private void report(OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String name : permissions) {
            (granted(context, name) ? granted : denied).add(name);
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            // The second argument is always false here, while XXPermissions passes true when a
            // permission is denied for good because the user chose not to be asked again.
            callback.onDenied(denied, false);
        }
    }

    private static boolean granted(Context context, String name) {
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(name)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    return Environment.isExternalStorageManager();
                } catch (RuntimeException noExternalVolume) {
                    return allFilesAccessOp(context);
                }
            }
            return checked(context, "android.permission.READ_EXTERNAL_STORAGE")
                    && checked(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        }
        return checked(context, name);
    }

    /** The platform's own rule when it has no external volume to ask about: the app op, else the permission. */
    private static boolean allFilesAccessOp(Context context) {
        AppOpsManager ops = context.getSystemService(AppOpsManager.class);
        int mode = ops == null ? AppOpsManager.MODE_DEFAULT : ops.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.getApplicationInfo().uid, context.getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return checked(context, Permission.MANAGE_EXTERNAL_STORAGE);
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    private static boolean checked(Context context, String name) {
        return context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
    }

    private static void openAllFilesAccessSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Intent all = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            all.setFlags(intent.getFlags());
            try {
                context.startActivity(all);
            } catch (RuntimeException ignored) {
                // no settings screen to send the user to: the callback reports it as denied
            }
        }
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
