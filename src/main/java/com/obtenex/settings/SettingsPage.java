/*
 * Top-level settings menu: each row hands a fragment tag to the host's onShowFragment with a
 * slide-left animation, except the theme row, which opens a radio-button dialog. The theme choice
 * is an int stored in the "ssprefs" shared preferences under "theme_type". Picking a different
 * theme stores it and relaunches MainActivity in a cleared task.
 */
package com.obtenex.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obtenex.App;
import com.obtenex.MainActivity;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.utilities.UIMessage;

public class SettingsPage extends Fragment {

    SharedPreferences sPrefs;

    /**
     * These are the values stored under "theme_type"; getThemeType falls back to THEME_DEFAULT
     * when nothing is stored.
     */
    public static final int THEME_DEFAULT = 0;
    public static final int THEME_DARK = 1;

    MainInterface mInterface;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_page, container, false);
        getActivity().setTitle(R.string.drawer_settings);
        setHasOptionsMenu(true);

        sPrefs = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
        LinearLayout mSecuritySettings = v.findViewById(R.id.settings_security_layout);
        LinearLayout mSoundSettings = v.findViewById(R.id.settings_sound_layout);
        LinearLayout mAppearanceSettings = v.findViewById(R.id.settings_appearance_layout);
        LinearLayout mMediaDlSettings = v.findViewById(R.id.settings_media_dl_layout);
        LinearLayout mBlackListSettings = v.findViewById(R.id.settings_blacklist);
        LinearLayout mBackupsSettings = v.findViewById(R.id.settings_backups);
        LinearLayout mThemesSettings = v.findViewById(R.id.settings_theme);

        // Below API 21 the theme row is hidden, so the dialog cannot be opened there, although its
        // click listener is still attached below.
        if (Build.VERSION.SDK_INT < 21) {
            mThemesSettings.setVisibility(View.GONE);
        }

        mSecuritySettings.setOnClickListener(view -> {
            mInterface.onShowFragment("SECURITY_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
        });

        mSoundSettings.setOnClickListener(view -> {
            mInterface.onShowFragment("SOUND_CONTROLS_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
        });

        mAppearanceSettings.setOnClickListener(view -> {
            mInterface.onShowFragment("CHAT_APPEARANCE_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
        });

        mMediaDlSettings.setOnClickListener(view -> {
            mInterface.onShowFragment("MEDIA_DL_SETUP_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
        });

        mBlackListSettings.setOnClickListener(view -> {
            mInterface.onShowFragment("BLACKLIST_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
        });

        mBackupsSettings.setOnClickListener(view -> {
            mInterface.onShowFragment("BACKUPS_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
        });

        mThemesSettings.setOnClickListener(view -> {
            selectTheme();
        });
        
        return v;
    }

    private void selectTheme() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_theme);

        RadioGroup themeGroup = dialog.findViewById(R.id.theme_radio_group);
        RadioButton defaultTheme = dialog.findViewById(R.id.theme_default);
        RadioButton darkTheme = dialog.findViewById(R.id.theme_dark);

        // Pre-selects the stored theme; a stored value other than 0 or 1 leaves both buttons
        // unchecked.
        int theme = getThemeType();
        if (theme == THEME_DEFAULT) {
            themeGroup.check(defaultTheme.getId());
        } else if (theme == THEME_DARK) {
            themeGroup.check(darkTheme.getId());
        }

        // The listener is attached after the initial check, so pre-selection does not trigger
        // setThemeType and a restart. Any change dismisses the dialog, even when the id matches
        // neither button.
        themeGroup.setOnCheckedChangeListener((radioGroup, themeId) -> {
            if (themeId == defaultTheme.getId()) {
                setThemeType(THEME_DEFAULT);
            } else if (themeId == darkTheme.getId()) {
                setThemeType(THEME_DARK);
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    private int getThemeType() {
        return sPrefs.getInt("theme_type", THEME_DEFAULT);
    }

    /**
     * The preference is applied before the restart. NEW_TASK combined with CLEAR_TASK finishes the
     * activities in the current task, including this fragment's host, and starts MainActivity as
     * the root of a new task.
     */
    private void setThemeType(int type) {
        sPrefs.edit().putInt("theme_type", type).apply();
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        mInterface.hideMenuItems(menu, new int[]{}, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so mInterface is ready for the row listeners and for
        // onPrepareOptionsMenu; a host that does not implement MainInterface fails here with a
        // named cause.
        try {
            mInterface = (MainInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MainInterface");
        }
    }
}
