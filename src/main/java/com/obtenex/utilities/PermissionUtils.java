package com.obtenex.utilities;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.obtenex.R;

/**
 * Runtime permission checks and requests. When a rationale is due, a Snackbar or a Toast is shown
 * first.
 */
public class PermissionUtils {
	
	public static boolean canReadExternalStorage(Context context) {
		return hasPermissions(context, permission.READ_EXTERNAL_STORAGE);
	}
	
	public static boolean canWriteExternalStorage(Context context) {
		// Above Q (not at Q itself), write access is reported as granted without any check.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) return true;
		return hasPermissions(context, permission.WRITE_EXTERNAL_STORAGE);
	}
	
	/**
	 * Returns true if the Context has access to all given permissions.
	 * Always returns true on platforms below M.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		// An empty permission list skips the loop and reports true.
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission)
					!= PackageManager.PERMISSION_GRANTED) {
				return false;  
		    }		    
		}
		return true; 	
	}
	
	
	/**
	 * Same check as hasPermissions, but it takes an explicit array. An empty array returns true.
	 */
	public static boolean hasPermissions2(Context context, String[] permissions) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission)
					!= PackageManager.PERMISSION_GRANTED) {
				return false;  
		    }		    
		}
		return true; 	
	}
	
	/**
	 * Requests the given permission. If the permission has been denied
	 * previously, a Snackbar (or a Toast without a target view) will prompt
	 * the user to grant the permission, otherwise it is requested directly.
	 */
	public static void requestPermissions(final Activity thisActivity, View targetView,
			String justification, final int requestCode, final String permission) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		// If the user has denied the permission previously your app should
		// show an explanation for your permission request
		if (thisActivity.shouldShowRequestPermissionRationale(permission)) {
				
			// The Snackbar stays until the user taps OK, and only that tap sends the request. The
			// Toast branch only shows text and requests nothing in this call.
			if (targetView != null) {
				Snackbar snackbar =
						Snackbar.make(targetView, justification, Snackbar.LENGTH_INDEFINITE)
						.setAction(android.R.string.ok, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Request the permission (again)
								thisActivity.requestPermissions(new String[]{permission}, requestCode);
							}
						})
						.setActionTextColor(thisActivity.getResources().getColor(R.color.decline));
				TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
				// Lets a long justification wrap to three lines in the Snackbar text.
				textView.setMaxLines(3);
				snackbar.show();
			}
			else {
				Toast.makeText(thisActivity, justification, Toast.LENGTH_LONG).show();
			}
		}
		// Otherwise request the permission directly.
		else {
			thisActivity.requestPermissions(new String[]{permission}, requestCode);
		}
	}
	
	/**
	 * Requests the given permissions. If any of them has been denied
	 * previously, a Snackbar (or a Toast without a target view) will prompt
	 * the user to grant them, otherwise they are requested directly.
	 */
	public static void requestPermissions(final Activity thisActivity, View targetView,
			String justification, final int requestCode, final String[] permission) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		// If the user has denied the permission previously your app should
		// show an explanation for your permission request
		boolean shouldShowRationale = false;
		// A rationale is shown if any one permission needs it. The loop stops at the first that
		// does.
		for (String s : permission) {
			shouldShowRationale =
					thisActivity.shouldShowRequestPermissionRationale(s);
			if (shouldShowRationale) break;
		}
		if (shouldShowRationale) {
			if (targetView != null) {
				Snackbar snackbar =
						Snackbar.make(targetView, justification, Snackbar.LENGTH_INDEFINITE)
						.setAction(android.R.string.ok, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Request the permission (again)
								thisActivity.requestPermissions(permission, requestCode);
							}
						})
						.setActionTextColor(thisActivity.getResources().getColor(R.color.decline));
				TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
				textView.setMaxLines(3);
				snackbar.show();
			}
			else {
				Toast.makeText(thisActivity, justification, Toast.LENGTH_LONG).show();
			}
		}
		// Otherwise request the permission directly.
		else {
			thisActivity.requestPermissions(permission, requestCode);
		}
	}

	/**
	 * Requests the given permission through the fragment. If the permission
	 * has been denied previously, a Snackbar (or a Toast without a target view)
	 * will prompt the user to grant the permission, otherwise it is requested directly.
	 */
	public static void requestPermissions(final Fragment thisFragment,
	        final Activity thisActivity, View targetView,
			String justification, final int requestCode, final String permission) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		// If the user has denied the permission previously your app should
		// show an explanation for your permission request
		if (thisActivity.shouldShowRequestPermissionRationale(permission)) {

			if (targetView != null) {
				Snackbar snackbar =
						Snackbar.make(targetView, justification, Snackbar.LENGTH_INDEFINITE)
						.setAction(android.R.string.ok, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Request the permission (again)
								thisFragment.requestPermissions(new String[]{permission}, requestCode);
							}
						});
				TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
				textView.setMaxLines(3);
				snackbar.show();
			}
			else {
				Toast.makeText(thisActivity, justification, Toast.LENGTH_LONG).show();
				thisFragment.requestPermissions(new String[]{permission}, requestCode);
			}
		}
		// Otherwise request the permission directly.
		else {
			thisFragment.requestPermissions(new String[]{permission}, requestCode);
		}
	}
	
	/**
	 * Returns true when no request is needed, either because the SDK is at or above codeVersion or
	 * because permission is already granted. Returns false after starting a request or rationale;
	 * the outcome arrives later with requestCode.
	 */
	public static boolean checkRequestReadExternalStorage(int codeVersion,
	        Fragment thisFragment, Activity thisActivity, int requestCode) {
		// Only versions below codeVersion require the permission
		if (Build.VERSION.SDK_INT >= codeVersion) {
			return true;
		}
		if (!PermissionUtils.canReadExternalStorage(thisActivity)) {
			// Read permission has not been granted, request it.
			if (thisFragment != null) {
				// If the fragment has no view yet, targetView is null and the Toast branch is
				// used, which requests right after the Toast.
				PermissionUtils.requestPermissions(thisFragment, thisActivity,
						thisFragment.getView(),
						thisActivity.getString(R.string.rp_storage),
						requestCode, permission.READ_EXTERNAL_STORAGE);
			}
			else {
				PermissionUtils.requestPermissions(thisActivity,
						thisActivity.getWindow().getDecorView()
								.findViewById(android.R.id.content),
						thisActivity.getString(R.string.rp_storage),
						requestCode, permission.READ_EXTERNAL_STORAGE);
			}
			return false;
		}
		return true;
	}

	public static boolean checkWindowPermission(Activity thisActivity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean hasPermission = Settings.canDrawOverlays(thisActivity);
			if (!hasPermission) {
				// Opens the overlay settings screen with request code 209. The value returned is
				// the state before the user acts, so the change arrives in onActivityResult.
				thisActivity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + thisActivity.getPackageName())),
						UIMessage.RP_OVERLAY);
			}
			return hasPermission;
		}
		return true;
	}

}
