/*
 * Reads the colour at the given index from the array resource named mdcolor_300_400 in the app
 * package. It returns black when that array is not found.
 */
package com.obtenex.contacts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.obtenex.App;

public class ContactColorizer {

    public final static int COLOR_NUMBER = 36;

    public static int getMatColor(Context context, int position) {
        int returnColor = Color.BLACK;
        int arrayId = context.getResources().getIdentifier("mdcolor_300_400", "array", App.getInstance().getPackageName());

        if (arrayId != 0) {
            TypedArray colors = context.getResources().obtainTypedArray(arrayId);
            returnColor = colors.getColor(position, Color.BLACK);
            // The TypedArray is recycled only after the colour has been read from it.
            colors.recycle();
        }
        return returnColor;
    }

}
