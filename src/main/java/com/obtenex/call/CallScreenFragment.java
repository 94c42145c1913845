/*
 * Shows the answered call: the caller or group name and avatar, an elapsed-time chronometer, and
 * buttons for hang-up, mute, speaker, the participants drawer, adding people, chat and video. It
 * reaches the host only through ICallScreen and IContactBaseAdapter, both taken from the activity
 * in onAttach. The chronometer base is saved under conference_clock in the ssprefs preferences, so
 * a new instance continues the timer after the user leaves the screen. The host clears that key
 * when a call ends. While resumed, the fragment keeps the screen on and tracks the proximity
 * sensor.
 */
package com.obtenex.call;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelravex.core.ConferenceUser;
import com.pelravex.core.Contact;
import com.pelravex.core.ProximityManager;
import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.contacts.adapter.IContactBaseAdapter;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.Picasso;

import java.io.File;

public class CallScreenFragment extends Fragment implements View.OnClickListener {

    private Picasso picasso;
    private TextView nameView;
    private ImageView avatarView;
    private RelativeLayout avatarLayout;
    private Chronometer callChronometer;
    private ImageButton btnInfo, btnAdd, btnChat, btnVideo, btnMute, btnSpeaker;
    /**
     * Both references point at the same host activity and are assigned in onAttach.
     */
    private ICallScreen iCall;
    private IContactBaseAdapter iContact;
    private SharedPreferences sPref;
    /**
     * Created in onActivityCreated, started in onResume and stopped in onPause.
     */
    private ProximityManager proximityManager;
    private static final String TAG = "CallScreenFragment";

    public CallScreenFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.call_screen, container, false);

        nameView = v.findViewById(R.id.name_view);
        avatarView = v.findViewById(R.id.avatar_view);
        avatarLayout = v.findViewById(R.id.avatar_layout_call);
        callChronometer = v.findViewById(R.id.chronometr_view);
        btnInfo = v.findViewById(R.id.info_button);
        btnAdd = v.findViewById(R.id.add_to_conference_button);
        btnChat = v.findViewById(R.id.chat_button);
        btnVideo = v.findViewById(R.id.video_button);
        btnMute = v.findViewById(R.id.mute_button);
        btnSpeaker = v.findViewById(R.id.speaker_button);
        ImageView hangUp = v.findViewById(R.id.hang_up_button);

        hangUp.setOnClickListener(this);
        btnMute.setOnClickListener(this);
        btnSpeaker.setOnClickListener(this);
        btnInfo.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
        btnChat.setOnClickListener(this);
        btnVideo.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        picasso = Picasso.with(App.getInstance());
        sPref = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
        proximityManager = new ProximityManager(App.getInstance());
        // Content and the timer are filled in only when the core is connected; otherwise the view
        // stays blank and the chronometer does not run.
        if (iCall.isCoreConnected()) {
            updateContent();
            startCallChronometer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UILog.i(TAG, "onResume()");
        proximityManager.startTracking();
        // Keep-screen-on is added only while the fragment is resumed and removed again in onPause.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The selection state is reloaded from the service on each resume, because clicks also
        // flip it locally.
        btnMute.setSelected(iCall.isMicrophoneMuted());
        btnSpeaker.setSelected(iCall.isSpeakerOn());
    }

    @Override
    public void onPause() {
        UILog.i(TAG, "onPause()");
        proximityManager.stopTracking();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    /**
     * A call with no participants is declined at once. The shown name comes from the
     * caller_username argument, or the unknown-contact string when that key is missing. Without
     * any arguments it comes from the first participant; for example, no bundle and users ["123"]
     * gives "123".
     */
    public void updateContent() {
        UILog.i(TAG, "updateContent()");
        String usrName, displayName, photoPath = null;
        int color;
        Contact c;
        ConferenceUser[] users = iCall.getCallParticipants();
        if (users == null || users.length == 0) {
            iCall.declineCall();
            return;
        }

        Bundle usrBundle = getArguments();
        if (usrBundle != null) {
            usrName = usrBundle.getString("caller_username", getString(R.string.contacts_unknown));
        } else {
            usrName = users[0].number();
        }

        // The echo call shows a fixed name and icon, hides the info button and disables add, chat
        // and video. The drawer is not refreshed for it.
        if (usrName.equals("#1")) {
            nameView.setText(R.string.contacts_echo);
            picasso.load(R.drawable.ic_echo_call_big).into(avatarView);
            btnInfo.setVisibility(View.GONE);
            btnAdd.setClickable(false);
            btnChat.setClickable(false);
            btnVideo.setClickable(false);
        } else {
            if (usrBundle != null) {
                photoPath = usrBundle.getString("contact_avatar");
            }

            c = iCall.getContact(usrName);
            displayName = usrName;
            if (c != null) {
                displayName = c.name();
                photoPath = c.icon();
            }

            // Single participant: an unknown contact gets the unknown icon. A known contact whose
            // photo file is missing gets the default icon on a background coloured by the
            // username. Otherwise the cropped photo is shown, with the default icon if loading
            // fails.
            if (users.length < 2) {
                nameView.setText(displayName);
                if (c == null) {
                    picasso.load(R.drawable.ic_unknown_contact_big).into(avatarView);
                } else if (!Utilities.fileExists(photoPath)) {
                    picasso.load(R.drawable.ic_default_contact_big).into(avatarView);
                    color = iContact.getAvatarColorFilter(usrName);
                    avatarLayout.setBackgroundColor(color);
                } else {
                    avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    File file = new File(photoPath);
                    picasso.load(file).error(R.drawable.ic_default_contact_big).into(avatarView);
                    avatarLayout.getBackground().setColorFilter(null);
                }
            } else {
                // Group call: three users show as "Name +2". When the host is CallScreenActivity,
                // the avatar is the chat image in the temp folder, and the background colour is
                // keyed by the displayed label.
                String display = String.format("%1$s +%2$d", displayName, users.length - 1);
                nameView.setText(display);
                if (getActivity() instanceof CallScreenActivity) {
                    photoPath = AppFolders.getInstance().TMP_FOLDER + ((CallScreenActivity) getActivity()).getChatImage();
                }
                File file = new File(photoPath);
                avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                picasso.load(file).error(R.drawable.ic_default_group_contact_big).into(avatarView);

                color = iContact.getAvatarColorFilter(display);
                avatarLayout.setBackgroundColor(color);
            }

            iCall.updateDrawer();
        }
    }

    @Override
    public void onClick(View v) {
        // The selection flips before dispatch, so mute and speaker receive the new state. For
        // example, an unselected mute button becomes selected and calls muteCall(true).
        v.setSelected(!v.isSelected());

        switch (v.getId()) {
            case R.id.hang_up_button:
                iCall.declineCall();
                stopCallChronometer();
                break;
            case R.id.mute_button:
                iCall.muteCall(v.isSelected());
                break;
            case R.id.speaker_button:
                iCall.toggleSpeaker(v.isSelected());
                break;
            case R.id.info_button:
                iCall.toggleDrawer();
                break;
            case R.id.add_to_conference_button:
                iCall.addToConference();
                // The timer base is saved when the user goes to another screen, so a later
                // instance can continue the same count.
                saveChronometerValue();
                break;
            case R.id.chat_button:
                iCall.startChat();
                saveChronometerValue();
                break;
            case R.id.video_button:
                iCall.startVideoChat();
                saveChronometerValue();
                break;
        }
    }

    public void startCallChronometer() {
        // The base is an elapsedRealtime timestamp, so a saved base keeps counting and a missing
        // one starts from zero now. Example: a saved base of 10000 ms read at 70000 ms shows
        // 01:00.
        long timeElapsed = sPref.getLong("conference_clock", SystemClock.elapsedRealtime());
        UILog.i(TAG, "startCallChronometer(): " + timeElapsed);
        callChronometer.setBase(timeElapsed);
        callChronometer.start();
    }

    public void stopCallChronometer() {
        UILog.i(TAG, "stopCallChronometer()");
        if (callChronometer != null) {
            callChronometer.stop();
            // Resetting the base to now after stopping makes the display show zero.
            callChronometer.setBase(SystemClock.elapsedRealtime());
        }
    }

    public void saveChronometerValue() {
        // The base timestamp is stored rather than a duration, so passing it back to setBase also
        // counts the time spent away.
        long timeElapsed = callChronometer.getBase();
        sPref.edit().putLong("conference_clock", timeElapsed).apply();
        UILog.i(TAG, "saveChronometerValue(): " + timeElapsed);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement both interfaces; a failed cast is rethrown with the activity's
        // description.
        try {
            iCall = (ICallScreen) activity;
            iContact = (IContactBaseAdapter) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }
}
