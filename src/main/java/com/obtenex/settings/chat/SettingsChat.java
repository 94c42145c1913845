/*
 * Lets the user view and change chat appearance settings stored in the "ssprefs" preferences:
 * message font size, incoming and outgoing bubble colors, and a wallpaper path. onCreateView reads
 * each stored value into its summary view and wires each row to a picker. Every picker writes its
 * result straight back with apply() and updates the matching summary. The wallpaper goes through a
 * storage permission check, then a system image picker whose result returns through
 * onActivityResult under SELECT_PICTURE. An empty wallpaper path means none is set and is shown as
 * the default label.
 */
package com.obtenex.settings.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.utilities.FirebaseController;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.Utilities;

public class SettingsChat extends Fragment {

    /**
     * Request code that onActivityResult matches to tell the image picker's result apart from
     * other results delivered to this fragment.
     */
    private static final int SELECT_PICTURE = 120;  // pic request code

    LinearLayout lInBlurbColor, lOutBlurbColor, lTextSize, lWallpaper;
    View mBlurbInColorView, mBlurbOutColorView;
    TextView mWallpaperStatus, msgFontStatus;
    ImageButton mRemoveWallpaperBtn;
    /**
     * Current bubble colors, kept so that a reopened color picker starts from the last choice
     * rather than from the stored default.
     */
    int mBlurbInColor, mBlurbOutColor;
    /**
     * Perceived brightness of each bubble color from getColorLuminance, recomputed whenever its
     * color changes.
     */
    double mBlurbInLum, mBlurbOutLum;
    SharedPreferences mPref;

    /**
     * Calculates the luminance of a color
     *
     * @param color the color's int value (order: ARGB
     *
     * @return luminance level (between 0 and 255)
     */
    private static double getColorLuminance(int color) {
        // Alpha is ignored. The weights sum to 1.0, so white (255, 255, 255) gives 255 and black
        // gives 0, while pure red (255, 0, 0) gives 0.299 * 255 = 76.245.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        //formula for calculating the perceived luminance of a color
        return 0.299 * r + 0.587 * g + 0.114 * b;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.settings_chat_appearance, null);

        getActivity().setTitle(getResources().getString(R.string.settings_menu_appearance));
        // Options menu support is turned on so that onPrepareOptionsMenu runs.
        setHasOptionsMenu(true);
        mPref = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);

        lTextSize = v.findViewById(R.id.text_ctrl_layout);
        lInBlurbColor = v.findViewById(R.id.chat_in_blurb_color_layout);
        lOutBlurbColor = v.findViewById(R.id.chat_out_blurb_color_layout);
        lWallpaper = v.findViewById(R.id.chat_wallpaper_layout);

        msgFontStatus = v.findViewById(R.id.text_ctrl_state);
        mWallpaperStatus = v.findViewById(R.id.chat_wallpaper_path);
        mRemoveWallpaperBtn = v.findViewById(R.id.chat_remove_wallpaper);

        mBlurbInColorView = v.findViewById(R.id.chat_in_blurb_curr_color);
        mBlurbOutColorView = v.findViewById(R.id.chat_out_blurb_curr_color);


        // initialize views
        final int fs = mPref.getInt("font_size", UIMessage.DEFAULT_FONT_SIZE);
        // When no size has been saved, UIMessage.DEFAULT_FONT_SIZE is shown; msgFontDialog starts
        // its picker from the same default.
        msgFontStatus.setText(String.valueOf(fs));

        final String path = mPref.getString("chat_wallpaper", "");
        // An empty path, whether never set or cleared by the remove button, shows the default
        // label instead of a blank.
        mWallpaperStatus.setText(path.isEmpty() ? getResources().getString(R.string.default_value) : path);

        // Without a saved color, the incoming bubble falls back to the secondary_text color
        // resource and the outgoing one below falls back to primary.
        mBlurbInColor = mPref.getInt("blurb_in_color", ContextCompat.getColor(getActivity(), R.color.secondary_text));
        mBlurbInColorView.setBackgroundColor(mBlurbInColor);

        mBlurbOutColor = mPref.getInt("blurb_out_color", ContextCompat.getColor(getActivity(), R.color.primary));
        mBlurbOutColorView.setBackgroundColor(mBlurbOutColor);

        // Luminance is derived after the colors are resolved, so it also covers the resource
        // defaults.
        mBlurbInLum = getColorLuminance(mBlurbInColor);
        mBlurbOutLum = getColorLuminance(mBlurbOutColor);


        // event liteners
        mRemoveWallpaperBtn.setOnClickListener(view -> {
            // Clearing stores an empty string rather than removing the key, and the empty-path
            // checks treat that as no wallpaper.
            mPref.edit().putString("chat_wallpaper", "").apply();
            mWallpaperStatus.setText(getResources().getString(R.string.default_value));
        });

        lTextSize.setOnClickListener(view -> msgFontDialog());

        // The picker opens on the current color. A pick updates the field, luminance, swatch and
        // preference together, and cancelling leaves all of them unchanged.
        lInBlurbColor.setOnClickListener(view -> new ColorPickerDialog(
                getActivity(),
                mBlurbInColor,
                new ColorPickerDialog.IColorPickerListener() {
                    @Override
                    public void onColorPicked(ColorPickerDialog dialog, int color) {
                        mBlurbInColor = color;
                        mBlurbInLum = getColorLuminance(color);
                        mBlurbInColorView.setBackgroundColor(color);
                        mPref.edit().putInt("blurb_in_color", color).apply();
                    }

                    @Override
                    public void onCanceled(ColorPickerDialog dialog) {

                    }
                }
        ).show());
        // Same flow as the incoming color, on the blurb_out_color key.
        lOutBlurbColor.setOnClickListener(view -> new ColorPickerDialog(
                getActivity(),
                mBlurbOutColor,
                new ColorPickerDialog.IColorPickerListener() {
                    @Override
                    public void onColorPicked(ColorPickerDialog dialog, int color) {
                        mBlurbOutColor = color;
                        mBlurbOutLum = getColorLuminance(color);
                        mBlurbOutColorView.setBackgroundColor(color);
                        mPref.edit().putInt("blurb_out_color", color).apply();
                    }

                    @Override
                    public void onCanceled(ColorPickerDialog dialog) {

                    }
                }
        ).show());

        lWallpaper.setOnClickListener(view -> changeWallpaper());

        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removing every item leaves the menu empty while this fragment is shown.
        menu.clear();
    }

    /**
     * Shows a dialog that shows the preferred message font size
     */
    private void msgFontDialog() {
        // Nothing is saved until the done button is pressed, so dismissing the sheet any other way
        // keeps the old size.
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_font_size);
        FloatingActionButton fab = dialog.findViewById(R.id.done_fab);
        final NumberPicker np = dialog.findViewById(R.id.number_picker);

        // The picker offers only sizes 12 to 30 inclusive.
        final int min = 12;
        final int max = 30;
        final int current = mPref.getInt("font_size", UIMessage.DEFAULT_FONT_SIZE);

        np.setMinValue(min);
        np.setMaxValue(max);
        np.setValue(current);

        // On done, the chosen value is saved, the summary on the settings screen is updated and
        // the sheet is closed.
        fab.setOnClickListener(view -> {
            final int fs = np.getValue();
            mPref.edit().putInt("font_size", fs).apply();
            msgFontStatus.setText(String.valueOf(fs));
            dialog.dismiss();
        });

        // region Dialog styling
        FrameLayout sheet = dialog.findViewById(R.id.design_bottom_sheet);
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);

        // Peek height is set once the sheet is shown and measured, to its full height, so the
        // sheet opens fully expanded rather than stopping at the default peek.
        dialog.setOnShowListener(dialogInterface -> behavior.setPeekHeight(sheet.getHeight()));

        // The decor view's first child holds the dialog content; its slide-in from the bottom is
        // started before show().
        View contentView = ((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0);
        contentView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom));
        // endregion

        dialog.show();
    }

    /**
     * Handles setting the chat wallpaper
     * It checks for permission and sends an intent
     */
    public void changeWallpaper() {

        // With storage permission, the system picker opens for any image type. Otherwise only the
        // permission request is made, with the rp_storage rationale and the RP_WRITE_STORAGE code,
        // and no picker opens on this tap.
        if (PermissionUtils.canWriteExternalStorage(getActivity())) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            startActivityForResult(i, SELECT_PICTURE);
        } else {
            PermissionUtils.requestPermissions(
                    getActivity(),
                    getView(),
                    getString(R.string.rp_storage),
                    UIMessage.RP_WRITE_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful SELECT_PICTURE result that carries a Uri is handled here; anything
        // else just passes to super.
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_PICTURE && data != null && data.getData() != null) {
            // The Uri is turned into a file path. A null path leaves the saved wallpaper as it
            // was, and the event below is still logged.
            String pic = Utilities.getPathFromUri(data.getData());

            if (pic != null) {
                mPref.edit().putString("chat_wallpaper", pic).apply();
                mWallpaperStatus.setText(pic.isEmpty() ? getResources().getString(R.string.default_value) : pic);
            }
            FirebaseController.logEvent(getActivity(), "set_custom_chat_background");
        }

        // super is called in every case, after this fragment's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
