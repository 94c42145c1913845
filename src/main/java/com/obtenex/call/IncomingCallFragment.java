/*
 * Shows the incoming-call screen with a looping frame animation, the caller's name and avatar, and
 * accept and decline buttons that forward to the host activity's ICallScreen and stop any
 * vibration. onAttach requires the host activity to implement both ICallScreen and
 * IContactBaseAdapter. onCreateView binds the views, and only afterwards does onActivityCreated
 * fill them from the arguments bundle, and only when the core is connected. In that same step
 * vibration starts if the "callVibr" preference is on, which is the default, and it repeats until
 * a button is pressed or the fragment is destroyed.
 */
package com.obtenex.call;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelravex.core.Contact;
import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.contacts.adapter.IContactBaseAdapter;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class IncomingCallFragment extends Fragment {
    private static final String TAG = "IncomingCallFragment";
    TextView nameView;
    ImageView avatarView;
    ICallScreen iCall;
    IContactBaseAdapter iContact;
    /**
     * The pattern starts at once, vibrates for 1000 ms and then pauses for 1000 ms; because
     * onActivityCreated passes repeat index 0, the whole pattern loops.
     */
    private static final long[] vibratePattern = {0, 1000, 1000};
    /**
     * Set only when vibration was started; null means there is nothing to cancel, which the null
     * checks in both click handlers and in onDestroy rely on.
     */
    Vibrator vibrator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View callView = inflater.inflate(R.layout.call_screen_incoming, container, false);

        nameView = callView.findViewById(R.id.callsc_in_txt_name);
        avatarView = callView.findViewById(R.id.callsc_in_image);

        ImageView animationHolder = callView.findViewById(R.id.callsc_in_calling_anim);
        animationHolder.setBackgroundResource(R.drawable.calling_in_animation);
        // The cast holds because the background was just set to the calling animation resource;
        // starting it here makes it run as soon as the view is shown.
        AnimationDrawable frameAnimation = (AnimationDrawable) animationHolder.getBackground();
        frameAnimation.start();

        callView.findViewById(R.id.callsc_in_btn_decline).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Vibration is cancelled after forwarding so the ringing stops once the call is
                // handled.
                iCall.declineCall();
                if (vibrator != null) vibrator.cancel();
            }
        });

        callView.findViewById(R.id.callsc_in_btn_accept).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                iCall.acceptCall();
                if (vibrator != null) vibrator.cancel();
            }
        });

        return callView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When the core is not connected, no content is loaded and no vibration starts, so the
        // name and avatar views keep their layout defaults.
        if (iCall.isCoreConnected()) {
            initContent();
            SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("callVibr", true)) {
                vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                // Repeat index 0 restarts the pattern from its first element, so vibration
                // continues until cancel() is called.
                vibrator.vibrate(vibratePattern, 0);
            }
            Utilities.hideKeyboard(getActivity());
        } else
            UILog.i(TAG, "onActivityCreated(), core not initialized");
    }

    @Override
    public void onDestroy() {
        UILog.i(TAG, "onDestroy()");
        EventBus.getDefault().unregister(this);

        // Cancelling here stops vibration even when neither button was pressed before the screen
        // went away.
        if (vibrator != null) vibrator.cancel();

        super.onDestroy();
    }

    /**
     * Reads "caller_username" from the arguments, falling back to the localized unknown-contact
     * string, and looks the caller up through ICallScreen. It needs the views from onCreateView,
     * so it must run after the view exists.
     */
    public void initContent() {
        UILog.i(TAG, "initContent()");

        // Extract parameters
        Bundle extras = getArguments();

        // Extract the caller username
        String caller = extras.getString("caller_username", getString(R.string.contacts_unknown));

        // Get contact by specifying contact's username
        Contact contact = iCall.getContact(caller);

        // Get contact's name or fall back to the caller username
        String name;
        String avatar_path = null;

        if (contact != null) {
            name = contact.name();
            avatar_path = contact.icon();

        } else
            name = caller;

        nameView.setText(name);

        Picasso picasso = Picasso.with(App.getInstance());

        // There are three avatar cases: an unknown caller gets the unknown-contact drawable; a
        // known contact without an icon file gets the default drawable tinted with a per-caller
        // color; otherwise the icon file is loaded, with the default drawable used if loading
        // fails.
        if (contact == null) {
            picasso.load(R.drawable.ic_unknown_contact_big).into(avatarView);
        } else
            if (!Utilities.fileExists(avatar_path)) {
            picasso.load(R.drawable.ic_default_contact_big).into(avatarView);
            int avatarFilter = iContact.getAvatarColorFilter(caller);
            avatarView.setColorFilter(null);
            // SRC_IN keeps only the drawable's shape and paints it entirely in the caller's color.
            avatarView.setColorFilter(avatarFilter, PorterDuff.Mode.SRC_IN);
        } else {
            picasso.load(new File(avatar_path)).error(R.drawable.ic_default_contact_big).into(avatarView);
            // Clearing the filter keeps any tint set on the view from coloring the real photo.
            avatarView.setColorFilter(null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is cast to both interfaces, and a failure is rethrown as a
        // ClassCastException that names the activity.
        try {
            iCall = (ICallScreen) activity;
            iContact = (IContactBaseAdapter) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }
}
