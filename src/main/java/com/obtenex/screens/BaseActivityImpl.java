/*
 * Base activity implementing that helper contract. It applies the app theme before creation and
 * keeps one progress dialog, which showLoading reuses or replaces and hideLoading dismisses. It
 * hides the soft keyboard through the input method service, and it checks runtime permissions,
 * asking for them with an optional rationale dialog.
 */
package com.obtenex.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.obtenex.ui.BaseDialogBuilder;
import com.obtenex.ui.ThemeUtils;

public abstract class BaseActivityImpl extends AppCompatActivity implements BaseActivity
{

  /**
   * The single loading dialog stays non-null after it is dismissed, so showLoading checks
   * isShowing and not just null.
   */
  private ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The theme is set before super.onCreate so it applies before any view is inflated.
    ThemeUtils.setTheme(this);
    super.onCreate(savedInstanceState);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      getWindow().setSharedElementsUseOverlay(false);
    }
  }

  @Override
  public void showLoading(String message)
  {
    // A dialog that is already showing and indeterminate only gets its text updated; in every
    // other case a new indeterminate, non-cancelable dialog is shown.
    if (this.progressDialog == null
        || !this.progressDialog.isShowing()
        || !this.progressDialog.isIndeterminate())
      this.progressDialog = ProgressDialog.show(this, null, message, true, false);
    else
      this.progressDialog.setMessage(message);
  }

  @Override
  public void hideLoading()
  {
    if (this.progressDialog != null && this.progressDialog.isShowing())
      this.progressDialog.dismiss();
  }

  @Override
  public void hideKeyboard()
  {
    View focus = getCurrentFocus();
    if (focus != null)
    {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null)
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
  }

  @Override
  public void hideKeyboard(View focus)
  {
    if (focus != null)
    {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null)
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
  }

  @Override
  public boolean hasPermission(final String permission, final int requestCode, @StringRes final int message)
  {
    // Returns the grant state at call time, not the outcome of the request: a caller that gets
    // false learns the result later through the activity's permission-result callback. On the
    // rationale dialog, OK requests the permission and Cancel finishes the activity.
    boolean hasPermission = hasPermission(permission);
    if (!hasPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      if (shouldShowRequestPermissionRationale(permission))
      {
        new BaseDialogBuilder(this)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, (dialog, which) ->
            {
              requestPermission(permission, requestCode);
              dialog.dismiss();
            })
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
            .show();
      } else
      {
        requestPermission(permission, requestCode);
      }
    }
    return hasPermission;
  }

  private boolean hasPermission(String permission)
  {
    // Below API 23 permissions are granted at install time, so this is always true there.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  private void requestPermission(String permission, int requestCode)
  {
    ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
  }
}
