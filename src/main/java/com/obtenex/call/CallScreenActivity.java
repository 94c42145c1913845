/*
 * Hosts a voice call screen that swaps an incoming, outgoing or in-call fragment into
 * content_frame, each under its own tag. The launching intent's extras, read in updateContent,
 * pick the first fragment. Broadcasts delivered through CallActionsReceiver then switch to the
 * in-call fragment when a conference starts and finish the activity when it ends. Fragments drive
 * the call back through the ICallScreen and IContactBaseAdapter methods here, which forward to the
 * inherited core service, while accepting and declining go out as EventBus events. The flags
 * isCallAccepted, isCallIncoming and isCallManuallyDeclined decide whether leaving minimises the
 * call into CallHeadService, declines it, or leads to a missed-call notice.
 */
package com.obtenex.call;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.pelravex.core.CallActionsReceiver;
import com.pelravex.core.ConferenceUser;
import com.pelravex.core.Contact;
import com.pelravex.core.KryptCoreService;
import com.pelravex.core.action.AcceptCall;
import com.pelravex.core.action.DeclineCall;
import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.contacts.adapter.ContactBaseCell;
import com.obtenex.contacts.adapter.ContactCallAdapter;
import com.obtenex.contacts.adapter.IContactBaseAdapter;
import com.obtenex.contacts.browser.CallBrowserActivity;
import com.obtenex.contacts.browser.ChatBrowserActivity;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements the receiver listener so core call events arrive here, and both fragment-facing
 * interfaces so fragments can cast their host to reach it.
 */
public class CallScreenActivity extends LockableActivity implements CallActionsReceiver.OnCallActionsListener, ICallScreen, IContactBaseAdapter {

    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private Snackbar statusDialog;
    /**
     * Built in the constructor, registered in onResume and updateContent, and unregistered in
     * onPause.
     */
    private CallActionsReceiver receiver;

    private String callerUsername;
    /**
     * Becomes true once the call is answered or a conference starts; back press and conference end
     * read it to tell an answered call from an unanswered one.
     */
    private boolean isCallAccepted = false;
    private boolean isCallIncoming;
    /**
     * Set only by declineCall, so onHideConference does not report a call the user rejected as
     * missed.
     */
    private boolean isCallManuallyDeclined = false;
    private int chatId;
    /**
     * File name that CallScreenFragment joins to the temp folder for the group avatar.
     */
    private String chatImage;
    private String avatarPath;
    private static final String TAG = "CallScreenActivity";

    /**
     * avatarPath and chatImage start empty rather than null, though updateContent overwrites both
     * with null when the matching extras are absent.
     */
    public CallScreenActivity() {
        receiver = new CallActionsReceiver(this);
        avatarPath = chatImage = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_screen);
        navigationView = findViewById(R.id.right_drawer);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // Locked closed so the participants drawer cannot be swiped open and only opens through
        // toggleDrawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // These flags let the call screen show over the lock screen and wake the display when it
        // opens.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    public void onResume() {
        super.onResume();
        UILog.i(TAG, "onResume()");
        // When the core is reachable, re-registers for call actions and reconciles with the
        // current call. With no participants the call is already over and the screen closes. If
        // the service runs a call that this screen still treats as unanswered, it marks it
        // accepted and shows the in-call fragment.
        if (isCoreAvailable()) {
            receiver.register(this);
            if (getCallParticipants().length < 1) {
                onHideConference();
            } else if (service.isCallRunning() && !isCallAccepted) {
                isCallAccepted = true;
                onConferenceStarted();
            }
        }
    }

    @Override
    public void onPause() {
        UILog.i(TAG, "onPause()");
        receiver.unregister(this);
        setSkipPin();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are reported as handled after logging, so they are not passed on to the
        // default key handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            UILog.i(TAG, "on key volume pressed");
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        UILog.i(TAG, "onBackPressed()");

        FragmentManager fm = getSupportFragmentManager();
        // Each shown fragment adds one back-stack entry. For example, incoming followed by in-call
        // gives two entries, so back does not pop and instead leaves the call screen. Only a third
        // stacked fragment is popped.
        if (fm.getBackStackEntryCount() > 2) {
            fm.popBackStack();
        } else {
            // An answered call keeps running: the chronometer base is saved so a later in-call
            // fragment continues the timer, and the floating call head takes over. An unanswered
            // call is declined instead.
            if (isCallAccepted) {
                CallScreenFragment fragment = (CallScreenFragment) fm.findFragmentByTag("CALL_FRAG");
                if (fragment != null) {
                    fragment.saveChronometerValue();
                }
                startCallHeadService();
            } else {
                declineCall();
            }

            finish();
        }
    }

    /**
     * Reads the call from the launching intent. Missing extras default to not accepted, incoming
     * and chat id 0. The method registers for call actions, refreshes the ongoing-call
     * notification and asks for the microphone permission before choosing a fragment.
     */
    @Override
    public void updateContent() {
        Intent intent = getIntent();

        callerUsername = intent.getStringExtra("caller_username");
        UILog.i(TAG, "initUI(), callerUsername: " + callerUsername);

        isCallAccepted = intent.getBooleanExtra("call_is_accepted", false);
        UILog.i(TAG, "initUI(), isCallAccepted: " + isCallAccepted);

        isCallIncoming = intent.getBooleanExtra("call_is_incoming", true);
        UILog.i(TAG, "initUI(), isCallIncoming: " + isCallIncoming);

        avatarPath = intent.getStringExtra("contact_avatar");
        chatId = intent.getIntExtra("extra_chat_id", 0);
        chatImage = intent.getStringExtra("extra_chat_image");

        receiver.register(this);
        setRunningCallNotification(callerUsername);
        // The floating call head is stopped because the full screen now shows the call;
        // onBackPressed starts it again when an answered call is left.
        stopCallHeadService();

        String[] perm = {Manifest.permission.RECORD_AUDIO};
        PermissionUtils.requestPermissions(this, findViewById(R.id.content_frame), getString(R.string.rp_mic), UIMessage.RP_MIC, perm);

        if (callerUsername == null) {
            UILog.i(TAG, "initUI(), caller username is a null");
            // Clearing conference_clock makes the next in-call chronometer count from zero,
            // because startCallChronometer falls back to the current time when the key is missing.
            sPrefs.edit().remove("conference_clock").apply();
            finish();
        } else {
            Bundle callBundle = new Bundle();
            callBundle.putString("caller_username", callerUsername);
            callBundle.putInt("extra_chat_id", chatId);
            callBundle.putString("extra_chat_image", chatImage);

            // The "#1" username goes straight to the in-call fragment as already answered, without
            // the avatar extra. The notification is refreshed a second time because isCallAccepted
            // has just changed.
            if (callerUsername.equals("#1")) {
                // Echo
                isCallAccepted = true;
                setRunningCallNotification(callerUsername);
                onShowFragment("CALL_FRAG", callBundle, UIMessage.ANIMATION_NO_ANIMATION);
            } else {
                if (avatarPath != null) {
                    callBundle.putString("contact_avatar", avatarPath);
                }
                // Example: call_is_accepted false with call_is_incoming absent gives the default
                // of true, so the incoming fragment is shown; with call_is_incoming false the
                // outgoing one is shown.
                if (isCallAccepted) {
                    onShowFragment("CALL_FRAG", callBundle, UIMessage.ANIMATION_ALPHA_IN_OUT);
                } else {
                    if (isCallIncoming) {
                        onShowFragment("CALL_IN_FRAG", callBundle, UIMessage.ANIMATION_NO_ANIMATION);
                    } else {
                        onShowFragment("CALL_OUT_FRAG", callBundle, UIMessage.ANIMATION_NO_ANIMATION);
                    }
                }
            }
        }
    }

    @Override
    public boolean isCoreConnected() {
        return isCoreAvailable();
    }

    @Override
    public void onShowFragment(String tag) {
        onShowFragment(tag, null, UIMessage.ANIMATION_NO_ANIMATION);
    }

    @Override
    public void onShowFragment(String tag, Bundle bundle, int animType) {
        UILog.i(TAG, "showFragment(), tag: " + tag);
        Fragment fragment;
        FragmentManager fm = getSupportFragmentManager();

        if (fm.findFragmentByTag(tag) == null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            Utilities.setTransactionAnimation(fragmentTransaction, animType);

            switch (tag) {
                case "CALL_IN_FRAG":
                    fragment = new IncomingCallFragment();
                    break;
                case "CALL_OUT_FRAG":
                    fragment = new OutgoingCallFragment();
                    break;
                case "CALL_FRAG":
                    fragment = new CallScreenFragment();
                    break;
                default:
                    return;
            }

            if (bundle != null) {
                fragment.setArguments(bundle);
            }

            if (isInstanceAlive()) {
                fragmentTransaction.replace(R.id.content_frame, fragment, tag);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    public void updateDrawer() {
        ListView listView = findViewById(R.id.right_drawer_list);
        TextView callTitle = findViewById(R.id.right_drawer_participants);
        Button btnAddConf = findViewById(R.id.right_drawer_add_to_conf);
        btnAddConf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is closed before the contact picker opens, so it is not left open on
                // return.
                drawerLayout.closeDrawer(navigationView);
                addToConference();
            }
        });

        ConferenceUser[] users = getCallParticipants();
        if (users != null) {
            ArrayList<ContactBaseCell> cells = new ArrayList<>();
            ContactBaseCell callCell;
            Contact c;
            String usrName, photoPath;

            for (ConferenceUser u : users) {
                c = getContact(u.number());
                if (c != null) {
                    usrName = c.name();
                    photoPath = c.icon();
                } else {
                    usrName = u.number();
                    photoPath = null;
                }

                callCell = new ContactBaseCell.CallContactCell(usrName, u.number(), photoPath, u.code(), u.p2p());
                cells.add(callCell);
            }

            ContactCallAdapter adapter = new ContactCallAdapter(this, this);
            adapter.setCells(cells);
            listView.setAdapter(adapter);
            callTitle.setText(String.format(getString(R.string.call_participants), String.valueOf(cells.size())));
        }
    }

    @Override
    public void toggleDrawer() {
        if (!drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.openDrawer(navigationView);
        } else {
            drawerLayout.closeDrawer(navigationView);
        }
    }

    @Override
    public ConferenceUser[] getCallParticipants() {
        // Returns null when the service field is unset, otherwise the service's current conference
        // users.
        return service != null ? service.getConferenceUsers() : null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // CallActionsReceiver listeners
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onConferenceStarted() {
        UILog.i(TAG, "onConferenceStarted()");
        // Marking the call accepted first means a later back press minimises it instead of
        // declining it. If the in-call fragment is already attached, showing it again changes
        // nothing.
        isCallAccepted = true;
        onShowFragment("CALL_FRAG", null, UIMessage.ANIMATION_ALPHA_IN_OUT);
    }

    @Override
    public void onUpdateConference() {
        if (service != null) {
            int usrNum = service.getConferenceUsers().length;
            UILog.i(TAG, "onUpdateConference(), users count: " + usrNum);

            // An empty user list is ignored here, because ending the call is left to
            // onHideConference. Otherwise the attached in-call fragment refreshes its name, avatar
            // and drawer.
            if (usrNum == 0) return;

            FragmentManager fm = getSupportFragmentManager();
            CallScreenFragment fragment = (CallScreenFragment) fm.findFragmentByTag("CALL_FRAG");
            if (fragment != null) {
                fragment.updateContent();
            }
        }
    }

    @Override
    public void onHideConference() {
        // Runs when the conference ends. It plays the end beep, stops the in-call timer, and
        // clears the saved clock so the next call starts at zero.
        UILog.i(TAG, "onHideConference()");
        Utilities.initPlaySound(App.getInstance(), "finish_call_beep.mp3");

        FragmentManager fm = getSupportFragmentManager();
        CallScreenFragment fragment = (CallScreenFragment) fm.findFragmentByTag("CALL_FRAG");
        if (fragment != null) {
            fragment.stopCallChronometer();
        }
        sPrefs.edit().remove("conference_clock").apply();
        // Example: an incoming call that the caller ends before it is answered has accepted false,
        // incoming true and declined false, so a missed-call notice is sent. The same call
        // rejected by the user has declined true, so no notice is sent.
        if (!isCallAccepted && isCallIncoming && !isCallManuallyDeclined) {
            service.mHasCallNotification = true;
            service.sendMissedCallNotification(callerUsername);
        }
        // The microphone mute is reset to off before the activity finishes.
        muteCall(false);
        finish();
    }

    @Override
    public void onAudioRouteChanged(int route) {
        UILog.i(TAG, "onAudioRouteChanged(), " + route + " BT: " + service.isBluetoothAvailable() + " Speaker: " + service.isSpeakerphoneOn());
    }

    @Override
    public void onConferenceSuspended() {
        UILog.i(TAG, "onConferenceSuspended()");
        // The snackbar is created once and reused, and it stays up until onConferenceResumed
        // dismisses it. Its text is the third entry of the acc_status array.
        if (statusDialog == null) statusDialog = Snackbar.make(drawerLayout, getResources().getStringArray(R.array.acc_status)[2], Snackbar.LENGTH_INDEFINITE);
        statusDialog.show();
    }

    @Override
    public void onConferenceResumed() {
        UILog.i(TAG, "onConferenceResumed()");
        if (statusDialog != null && statusDialog.isShown()) statusDialog.dismiss();
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // END CallActionsReceiver listeners
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void acceptCall() {
        UILog.i(TAG, "acceptCall()");
        // The flag is set before posting, so a back press before the conference starts keeps the
        // call instead of declining it. Answering is done by whatever subscribes to AcceptCall on
        // the default EventBus.
        isCallAccepted = true;
        EventBus.getDefault().post(new AcceptCall());
    }

    @Override
    public void declineCall() {
        UILog.i(TAG, "declineCall()");
        // The flag is set before posting DeclineCall so that the conference ending afterwards is
        // not reported as a missed call.
        isCallManuallyDeclined = true;
        EventBus.getDefault().post(new DeclineCall());
    }

    public void setRunningCallNotification(String name) {
        service.setRunningCallNotification(name, isCallAccepted, isCallIncoming);
    }

    private void startCallHeadService() {
        UILog.i(TAG, "startCallHeadService()");
        // Without overlay permission the call is declined instead of minimised, after
        // checkWindowPermission has opened the settings page.
        if (!checkWindowPermission()) {
            declineCall();
            return;
        }

        Contact ct = getContact(callerUsername);
        String usrName, photoPath;
        int color;

        if (ct == null) {
            usrName = callerUsername;
            photoPath = null;
        } else {
            usrName = ct.name();
            photoPath = ct.icon();
        }

        // With one participant the head uses the caller's contact name and photo and a colour
        // keyed by the username. With more, the name gains a count of the others and the group
        // icon path replaces the photo. Example: caller Ann with 3 participants gives "Ann +2",
        // and the colour is keyed by that label.
        int uCount = getCallParticipants().length;
        if (uCount < 2) {
            color = service.getRandomNumber(callerUsername);
        } else {
            usrName = String.format("%1$s +%2$d", usrName, uCount - 1);
            color = service.getRandomNumber(usrName);
            photoPath = "com.ui.default_group_icon_path";
        }

        Intent intent = new Intent(this, CallHeadService.class);
        intent.putExtra("caller_username", callerUsername);
        intent.putExtra("caller_name", usrName);
        intent.putExtra("caller_avatar", photoPath);
        intent.putExtra("contact_color", color);
        startService(intent);
    }

    private void stopCallHeadService() {
        UILog.i(TAG, "stopCallHeadService()");
        stopService(new Intent(this, CallHeadService.class));
    }

    public boolean checkWindowPermission() {
        UILog.i(TAG, "checkWindowPermission()");
        // On API 23 and up, a missing overlay permission opens this package's system settings page
        // and returns false at once, without waiting; the outcome comes back later under
        // RP_OVERLAY. Older versions always return true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = Settings.canDrawOverlays(this);
            if (!granted) {
                UILog.i(TAG, "checkWindowPermission(), permission prohibited");
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, UIMessage.RP_OVERLAY);
            }

            return granted;
        } else {
            return true;
        }
    }

    @Override
    public void muteCall(boolean isMute) {
        // This and the audio queries below read or change state only on the core service, so they
        // need the inherited service field to be set.
        service.setMicrophoneMute(isMute);
    }

    @Override
    public void toggleSpeaker(boolean isSpeaker) {
        service.setSpeakerphone(isSpeaker);
    }

    @Override
    public boolean isMicrophoneMuted() {
        UILog.i(TAG, "isMicrophoneMuted: " + service.isMicrophoneMute());
        return service.isMicrophoneMute();
    }

    @Override
    public boolean isBluetoothOn() {
        return service.isBluetoothAvailable();
    }

    @Override
    public boolean isSpeakerOn() {
        return service.isSpeakerphoneOn();
    }

    @Override
    public void addToConference() {
        Intent intent = new Intent(this, CallBrowserActivity.class);
        // NO_HISTORY keeps the contact picker out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(setSkipPin(intent));
    }

    @Override
    public void startChat() {
        startActivity(setSkipPin(new Intent(this, ChatBrowserActivity.class)));
    }

    @Override
    public void startVideoChat() {
    }

    @Override
    public Contact getContact(String username) {
        // Callers here treat a null result as an unknown contact and fall back to the raw username
        // or number.
        return service.getContact(username);
    }

    public KryptCoreService.Status getStatus() {
        return service.getStatus();
    }

    @Override
    public void onShowMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getAvatarColorFilter(String number) {
        // Uses the same service call that colours the floating call head, keyed by whatever label
        // is passed.
        return service.getRandomNumber(number);
    }

    public String getChatImage() {
        return chatImage;
    }
}
