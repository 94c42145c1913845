/*
 * Runs three start scenarios through AppTestRunner. A fresh install ends on AuthorizationActivity,
 * and an account made beforehand ends on MainActivity. Denying bluetooth in LoadingActivity's
 * permission request finishes that activity. When an assertion fails, String.valueOf(screen) shows
 * which activity, or null, was reached.
 */
package com.obtenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.obtenex.auth.AuthorizationActivity;
import com.pelravex.core.KryptCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallEndsOnTheLoginScreen() {
        Activity screen = new AppHost().launch();
        assertTrue(String.valueOf(screen), screen instanceof AuthorizationActivity);
    }

    @Test
    public void loggedInAccountEndsOnTheMainScreen() throws Exception {
        KryptCore core = App.getInstance().getCore();
        core.start();
        core.createAccount("alice", "Secret123");
        // Polls isAuthorized for up to 100 × 20 ms = 2 s. On timeout it falls through silently,
        // leaving the getLogin assertion to catch the failure.
        for (int i = 0; i < 100 && !core.isAuthorized(); i++) {
            Thread.sleep(20);
        }
        core.stop(1);
        assertEquals("alice", core.getLogin());

        Activity screen = new AppHost().launch();
        assertTrue(String.valueOf(screen), screen instanceof MainActivity);
    }

    @Test
    public void deniedBluetoothEndsTheStart() {
        // Only phone state is granted up front, so LoadingActivity's request lists what is still
        // to be asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // The permission names from the latest request are passed back unchanged, so the result
        // codes line up with them by index.
        String[] asked = shadowOf(loading).getLastRequestedPermission().requestedPermissions;
        // phone state stays granted, bluetooth is denied for good
        loading.onRequestPermissionsResult(210, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // isFinishing is true only once the activity has called finish() in answer to the denial.
        assertTrue(loading.isFinishing());
    }
}
