/*
 * Plain holder for one selectable option: its title, icon and intent.
 */
package com.obtenex.media.croplib;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
