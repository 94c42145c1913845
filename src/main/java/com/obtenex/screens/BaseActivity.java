/*
 * Contract for activity helpers: hiding the soft keyboard, checking runtime permissions, and
 * showing a loading dialog.
 */
package com.obtenex.screens;

import android.view.View;

public interface BaseActivity {
    void hideKeyboard();

    void hideKeyboard(View view);

    boolean hasPermission(String permission, int requestCode, int message);

    void showLoading(String message);
    
    void hideLoading();
}
