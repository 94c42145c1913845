package com.obtenex.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A short hint shown below a view as soon as it is made; a touch outside it closes it.
 */
public class HintBox {

    private final PopupWindow popup;

    public HintBox(Context context, int textRes, View anchor) {
        TextView text = new TextView(context);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setBackgroundColor(0xCC000000);
        text.setTextColor(Color.WHITE);
        text.setText(textRes);
        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
    }

    public void dismissBox() {
        popup.dismiss();
    }
}
