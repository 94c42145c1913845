/*
 * Base activity that keeps screens behind a PIN. It marks its window secure, sends the user to
 * PinDialogActivity on resume when the app_is_locked preference is set, and lets one launch skip
 * that check through an intent extra plus a static flag. On each resume it also requests
 * READ_PHONE_STATE, and POST_NOTIFICATIONS on Android 13 and above. It relaunches the app once a
 * missing phone-state permission is granted. Lock state and the fingerprint flag live in the
 * shared "ssprefs" preferences.
 */
package com.obtenex.settings.security;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.obtenex.App;
import com.obtenex.BaseActivity;
import com.obtenex.R;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.UIMessage;

/**
 * Activity wrapper that adds security options
 */

public abstract class LockableActivity extends BaseActivity implements ILock {
    /**
     * Static so that it crosses from the launching activity to the new one. setSkipPin(Intent)
     * sets it, and the first activity that consumes it clears it.
     */
    private static boolean skipPinRequested = false;
    private boolean skipPin = false;
    /** Whether READ_PHONE_STATE was missing at the last permission request. */
    private boolean phonePermissionMissing = false;
    protected SharedPreferences sPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window's content out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        sPrefs = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
        // A skip needs both the extra and the static flag: if the extra arrives after the flag has
        // already been cleared, the lock still applies.
        if (getIntent().getBooleanExtra("app_skip_pin", false)) {
            skipPin = skipPinRequested;
            skipPinRequested = false;
        } else {
            skipPin = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // skipPin is used once, because the resume it suppresses clears it and the next resume
        // checks the lock again. For example, after A calls startActivity(setSkipPin(i)), both the
        // new activity and A skip one lock check.
        if (!skipPin) {
            if (isAppLocked()) {
                showPinScreen();
            }
        } else {
            skipPin = false;
            skipPinRequested = false;
        }

        final String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS};
        } else {
            permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        }

        if (!PermissionUtils.hasPermissions(this, permissions)) {
            UILog.i("LockableActivity", "init(), request READ_PHONE_STATE permission");
            // Recorded separately because the request may be made only for POST_NOTIFICATIONS, and
            // onRequestPermissionsResult relaunches only for phone state.
            phonePermissionMissing = !PermissionUtils.hasPermissions(this, Manifest.permission.READ_PHONE_STATE);

            PermissionUtils.requestPermissions(
                    this,
                    getWindow().getDecorView().findViewById(android.R.id.content),
                    getString(R.string.rp_phone),
                    UIMessage.RP_READ_PHONE_STATE,
                    permissions
            );
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PermissionUtils.checkWindowPermission(this);
            }

        }
    }


    @Override
    public boolean isPinSet() {
        // Either a PIN reported by the inherited service or the Fingerprint preference counts;
        // with no service, only the preference decides.
        return (service != null && service.isApplicationPinSet()) || sPrefs.getBoolean("Fingerprint", false);
    }

    @Override
    public boolean isAppLocked() {
        return sPrefs.getBoolean("app_is_locked", false);
    }

    @Override
    public void toggleAppLocked() {
        // apply() updates the in-memory preferences at once, so isAppLocked reads the new value
        // right after.
        sPrefs.edit().putBoolean("app_is_locked", !isAppLocked()).apply();
    }

    @Override
    public Intent setSkipPin(Intent intent) {
        skipPin = true;
        skipPinRequested = true;
        return intent.putExtra("app_skip_pin", true);
    }

    /**
     * Only this instance's next resume is skipped; no intent is marked.
     */
    protected void setSkipPin() {
        skipPin = true;
    }

    private void showPinScreen() {
        Intent pinIntent = new Intent(this, PinDialogActivity.class);
        // NEW_TASK with CLEAR_TASK clears the current task before the PIN screen starts. Action,
        // type and extras are copied so that it receives the same request this activity got.
        pinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        pinIntent.setAction(getIntent().getAction());
        pinIntent.setType(getIntent().getType());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pinIntent.putExtras(extras);
        }
        startActivity(pinIntent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only RP_READ_PHONE_STATE is handled here. Only the first result is checked, and that is
        // READ_PHONE_STATE in both permission arrays; the app relaunches only when it was missing
        // before the request.
        if (requestCode == UIMessage.RP_READ_PHONE_STATE) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || !phonePermissionMissing) {
                return;
            }

            // Restarts the app from its launch intent in a cleared task.
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }
}
