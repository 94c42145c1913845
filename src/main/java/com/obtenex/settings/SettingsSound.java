/*
 * Runs the sound settings screen, which has five check boxes for message and call options and two
 * rows that open the system tone picker. onActivityCreated reads every state from the "ssprefs"
 * preferences. Each check box listener writes its key back with apply(), and the two use-system
 * boxes also send a tone URI to the host through MainInterface. A picked tone comes back in
 * onActivityResult, which stores the URI, sends it to the host and shows its title. onAttach sets
 * mInterface and onCreateView finds the views, and both must run before onActivityCreated.
 */
package com.obtenex.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtenex.App;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.ui.ThemeUtils;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.UserSettings;

public class SettingsSound extends Fragment {
    MainInterface mInterface;
    LinearLayout msgUseSys, msgNotifyVibr, msgInAppTones, callUseSys, callVibr, msgNotifyTone, callTone;
    CheckBox msgUseSysCB, msgNotifyVibrCB, msgInAppTonesCB, callUseSysCB, callVibrCB;
    Context ctx;
    SharedPreferences mPref;
    TextView msgNotifyToneHeader, callToneHeader;
    TextView msgNotifyToneValue, callToneValue;
    /**
     * Theme colours are resolved in onActivityCreated and used by the two toggle methods to draw a
     * tone row as enabled or greyed out.
     */
    int textActive,textSubheaderActive, textInactive;

    /**
     * Current system tone URIs. They are kept in fields so that toggling a use-system box later
     * sends the most recent pick, not the value loaded at start.
     */
    String sysNotifyTone, sysCallTone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.settings_sound, container, false);

        getActivity().setTitle(getResources().getString(R.string.settings_menu_sound));
        
        setHasOptionsMenu(true);

        // The preferences come from the application instance rather than the activity, in private
        // mode.
        mPref = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);

        msgUseSys = (LinearLayout) rootView.findViewById(R.id.msg_sound_use_system);
        msgNotifyVibr = (LinearLayout) rootView.findViewById(R.id.msg_sound_vibr);
        msgInAppTones = (LinearLayout) rootView.findViewById(R.id.msg_sound_inapp);
        callUseSys = (LinearLayout) rootView.findViewById(R.id.call_sound_use_system);
        callVibr = (LinearLayout) rootView.findViewById(R.id.call_sound_vibr);
        msgNotifyTone = (LinearLayout) rootView.findViewById(R.id.msg_sound_choose);
        callTone = (LinearLayout) rootView.findViewById(R.id.call_sound_choose);

        msgNotifyToneHeader = (TextView) rootView.findViewById(R.id.msg_sound_choose_header);
        callToneHeader = (TextView) rootView.findViewById(R.id.call_sound_choose_header);
        msgNotifyToneValue = (TextView) rootView.findViewById(R.id.msg_sound_choose_value);
        callToneValue = (TextView) rootView.findViewById(R.id.call_sound_choose_value);

        msgUseSysCB = (CheckBox) rootView.findViewById(R.id.msg_sound_use_system_cb);
        msgNotifyVibrCB = (CheckBox) rootView.findViewById(R.id.msg_sound_vibr_cb);
        msgInAppTonesCB = (CheckBox) rootView.findViewById(R.id.msg_sound_inapp_cb);
        callUseSysCB = (CheckBox) rootView.findViewById(R.id.call_sound_use_system_cb);
        callVibrCB = (CheckBox) rootView.findViewById(R.id.call_sound_vibr_cb);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ctx is set only here, so the theme lookups and getAudioTitle must not run before this
        // point.
        ctx = getActivity();

        textActive = ThemeUtils.getColorAttr(ctx, R.attr.textColorTitle);
        textSubheaderActive = ThemeUtils.getColorAttr(ctx, android.R.attr.textColorSecondary);
        textInactive = ThemeUtils.getColorAttr(ctx, R.attr.colorInactive);

        // When a key is absent, the use-system options default to off and the vibration and in-app
        // tone options default to on.
        boolean msgNotifUseSys = mPref.getBoolean("notificationUseSys", false);
        boolean callUseSysB = mPref.getBoolean("callUseSys", false);

        boolean msgNotifVibr = mPref.getBoolean("msgNotifVibr", true);
        boolean msgInApp = mPref.getBoolean("msgInAppTones", true);

        boolean callVibrB = mPref.getBoolean("callVibr", true);

        // The boxes are restored before any listener is attached, so loading the saved state
        // neither writes preferences nor calls mInterface.
        msgUseSysCB.setChecked(msgNotifUseSys);
        callUseSysCB.setChecked(callUseSysB);
        msgNotifyVibrCB.setChecked(msgNotifVibr);
        msgInAppTonesCB.setChecked(msgInApp);
        callVibrCB.setChecked(callVibrB);

        // If no tone was saved, the defaults from UserSettings are used.
        sysNotifyTone = mPref.getString("notificationSysValue", UserSettings.getInstance().defSysNotification);
        sysCallTone = mPref.getString("callSysValue", UserSettings.getInstance().defSysRingtone);

        // Titles are filled in even when use-system is off, because those rows are only greyed,
        // not hidden.
        final String msgSysTitle = getAudioTitle(sysNotifyTone);
        final String callSysTitle = getAudioTitle(sysCallTone);

        msgNotifyToneValue.setText(msgSysTitle);
        callToneValue.setText(callSysTitle);

        // Tapping the whole row flips its check box, which fires that box's listener below, and
        // that listener does the saving.
        msgUseSys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                msgUseSysCB.setChecked(!msgUseSysCB.isChecked());
            }
        });

        msgNotifyTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                // REQUEST_MSG_NOTIFY_TONE must match the notification case in onActivityResult.
                startActivityForResult(intent, UIMessage.REQUEST_MSG_NOTIFY_TONE);
            }
        });

        msgNotifyVibr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                msgNotifyVibrCB.setChecked(!msgNotifyVibrCB.isChecked());
            }
        });

        msgInAppTones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                msgInAppTonesCB.setChecked(!msgInAppTonesCB.isChecked());
            }
        });

        callUseSys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callUseSysCB.setChecked(!callUseSysCB.isChecked());
            }
        });

        callTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // The request code REQUEST_CALL_TONE must match the call case in onActivityResult.
                startActivityForResult(intent, UIMessage.REQUEST_CALL_TONE);
            }
        });

        callVibr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callVibrCB.setChecked(!callVibrCB.isChecked());
            }
        });

        // For example, checking the box enables the tone row, saves true and sends sysNotifyTone
        // to the host. Unchecking it greys the row, saves false and sends defNotificationSound.
        msgUseSysCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleMsgNotifyTone(isChecked);
                mPref.edit().putBoolean("notificationUseSys", isChecked).apply();
                mInterface.setNotificationSound(msgUseSysCB.isChecked() ? sysNotifyTone : UserSettings.getInstance().defNotificationSound);
            }
        });

        msgNotifyVibrCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPref.edit().putBoolean("msgNotifVibr", isChecked).apply();
            }
        });

        msgInAppTonesCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPref.edit().putBoolean("msgInAppTones", isChecked).apply();
            }
        });

        // Same pattern for calls: checked sends sysCallTone, unchecked sends defIncomingRingtone.
        callUseSysCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleCallTone(isChecked);
                mPref.edit().putBoolean("callUseSys", isChecked).apply();
                mInterface.setIncomingCallSound(callUseSysCB.isChecked() ? sysCallTone : UserSettings.getInstance().defIncomingRingtone);
            }
        });

        callVibrCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPref.edit().putBoolean("callVibr", isChecked).apply();
            }
        });

        // These calls run last because setOnClickListener makes a view clickable again, which
        // would undo a disabled state set any earlier.
        toggleMsgNotifyTone(msgNotifUseSys);
        toggleCallTone(callUseSysB);
    }

    /**
     * When value is false, the row stops opening the picker. When true, the header takes the title
     * colour and the value takes the secondary colour, and otherwise both take the inactive
     * colour.
     */
    private void toggleMsgNotifyTone(boolean value){
        msgNotifyTone.setClickable(value);
        msgNotifyToneHeader.setTextColor(value ? textActive : textInactive);
        msgNotifyToneValue.setTextColor(value ? textSubheaderActive : textInactive);
    }

    private void toggleCallTone(boolean value){
        callTone.setClickable(value);
        callToneHeader.setTextColor(value ? textActive : textInactive);
        callToneValue.setTextColor(value ? textSubheaderActive : textInactive);
    }

    /**
     * Returns the title that RingtoneManager resolves for the URI, or the "none" string resource
     * when no ringtone can be built from it.
     */
    private String getAudioTitle(String toneUri){
        Uri audioUri = Uri.parse(toneUri);

        Ringtone ringtone = RingtoneManager.getRingtone(ctx, audioUri);

        return  ringtone != null ? ringtone.getTitle(ctx) : getResources().getString(R.string.none);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker, or a result with no picked URI, leaves the saved tone and label as
        // they were.
        if (resultCode != Activity.RESULT_OK) return;

        Uri toneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

        if (toneUri == null) return;

        String toneString = toneUri.toString();

        // Request codes other than these two are ignored. The field is updated first so that later
        // check box toggles send this new URI.
        switch (requestCode){
            case UIMessage.REQUEST_MSG_NOTIFY_TONE:
                sysNotifyTone = toneString;
                mInterface.setNotificationSound(toneString);
                mPref.edit().putString("notificationSysValue", toneString).apply();
                msgNotifyToneValue.setText(getAudioTitle(toneString));
                break;

            case UIMessage.REQUEST_CALL_TONE:
                sysCallTone = toneString;
                mInterface.setIncomingCallSound(toneString);
                mPref.edit().putString("callSysValue", toneString).apply();
                callToneValue.setText(getAudioTitle(toneString));
                break;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Passes the host an empty id array with false, and leaves the menu handling to it.
        mInterface.hideMenuItems(menu, new int[]{}, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement MainInterface. Otherwise the cast fails and is
            // rethrown with a message that names the activity.
            mInterface = (MainInterface) activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }

}
