/*
 * Shows the outgoing-call screen with a looping animation, the callee's name and avatar, and a
 * decline button that forwards to the host's ICallScreen. As on the incoming screen, onAttach
 * requires the host activity to implement ICallScreen and IContactBaseAdapter, onCreateView binds
 * the views, and onActivityCreated fills them from the arguments only when the core is connected.
 * There is no vibration here. The avatar path can also come from the arguments or from a group
 * image file in the temp folder.
 */
package com.obtenex.call;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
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
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.Picasso;

import java.io.File;

public class OutgoingCallFragment extends Fragment {
    TextView nameView;
    ICallScreen iCall;
    IContactBaseAdapter iContact;

    ImageView imageHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View callView = inflater.inflate(R.layout.call_screen_outgoing, container, false);

        nameView = callView.findViewById(R.id.callsc_out_txt_name);
        imageHolder = callView.findViewById(R.id.callsc_out_image);

        ImageView animationHolder = callView.findViewById(R.id.callsc_out_calling_anim);
        animationHolder.setBackgroundResource(R.drawable.calling_out_animation);
        AnimationDrawable frameAnimation = (AnimationDrawable) animationHolder.getBackground();
        frameAnimation.start();

        callView.findViewById(R.id.callsc_out_btn_decline).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                iCall.declineCall();
            }
        });

        return callView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (iCall.isCoreConnected()) {
            initContent();
            Utilities.hideKeyboard(getActivity());
        }
    }

    public void initContent() {
        // Extract parameters
        Bundle extras = getArguments();

        // Extract the caller username
        String caller = extras.getString("caller_username", getString(R.string.contacts_unknown));
        // The string "com.ui.default_icon_path" is a marker meaning no avatar was passed; it is
        // checked later to pick the unknown-contact drawable.
        String avatar_path = extras.getString("contact_avatar", "com.ui.default_icon_path");
        // An empty string means no group image name was passed.
        String groupAvatarName = extras.getString("extra_chat_image", "");

        Contact contact = iCall.getContact(caller);
        String name;

        if (contact != null) {
            name = contact.name();
            // A known contact's icon replaces any avatar path from the arguments.
            avatar_path = contact.icon();

        } else {
            name = caller;
            // For a caller who is not a contact, a non-empty group image name becomes a path in
            // the temp folder, replacing the marker.
            if (!groupAvatarName.isEmpty()) {
                avatar_path = AppFolders.getInstance().TMP_FOLDER + groupAvatarName;
            }
        }

        nameView.setText(name);

        Picasso picasso = Picasso.with(App.getInstance());

        // The unknown drawable is chosen only when there is no contact and the marker was never
        // replaced. A non-contact whose group image file is missing falls through to the default
        // drawable, tinted by the caller name.
        if (contact == null && "com.ui.default_icon_path".equals(avatar_path)) {
            picasso.load(R.drawable.ic_unknown_contact_big).into(imageHolder);

        } else if (!Utilities.fileExists(avatar_path)) {
            picasso.load(R.drawable.ic_default_contact_big).into(imageHolder);
            int avatarColorFilter = iContact.getAvatarColorFilter(caller);
            imageHolder.setColorFilter(null);
            imageHolder.setColorFilter(avatarColorFilter, PorterDuff.Mode.SRC_IN);
        } else {
            // If the file exists but cannot be decoded, Picasso shows the default drawable
            // instead.
            picasso.load(new File(avatar_path)).error(R.drawable.ic_default_contact_big).into(imageHolder);
            imageHolder.setColorFilter(null);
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
