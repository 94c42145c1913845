/*
 * Shows a given view as its own window pinned to the bottom-left of the screen at a chosen height,
 * and later removes it. init builds the window parameters and adds the view, and remove detaches
 * it through the same WindowManager, so remove belongs after a successful init.
 */
package com.obtenex.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class BottomBar {

    private Context mContext;
    private View mView;

    public BottomBar(Context context, View view) {
        mContext = context;
        mView = view;
    }

    public void init(int size) {
        WindowManager.LayoutParams bottomBarWindowLayoutParams = new WindowManager.LayoutParams();
        bottomBarWindowLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        // The window type depends on the API level. Only below Lollipop is the bar a panel tied to
        // the activity's window token, and that branch needs mContext to be an Activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bottomBarWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bottomBarWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            bottomBarWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            Window window = ((Activity) mContext).getWindow();
            bottomBarWindowLayoutParams.token = window.getDecorView().getWindowToken();
        }
        bottomBarWindowLayoutParams.height = size;
        // Not focusable, so key input stays with the windows behind it. The width keeps the
        // default MATCH_PARENT.
        bottomBarWindowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            try {
                wm.addView(mView, bottomBarWindowLayoutParams);
            } catch (Throwable t) {
                // Failing to show the bar is ignored
            }
        }
    }

    public void remove() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.removeViewImmediate(mView);
        }
    }
}
