/*
 * Shows one grouped recent-call entry: the contact's username, name and avatar at the top, and
 * below them a list of each call's type and time built through RecentCallDetailsAdapter. The data
 * comes from the arguments bundle on first creation. It is saved to and restored from the
 * saved-state bundle under the same keys, so recreation does not read the arguments again. The
 * options menu offers a delete action, which posts a RemoveRecentCalls event on EventBus for this
 * group's index range and then returns to the tabs screen through MainInterface.
 */
package com.obtenex.call.recent;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.pelravex.core.action.RemoveRecentCalls;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class RecentCallDetails extends ListFragment {

    MainInterface mInterface;

    String username;
    String name;
    String avatar;
    /**
     * -1 means no color has been chosen yet. The color is fetched once from MainInterface and then
     * saved, so a recreated fragment reuses it.
     */
    int avatarColorIndex = -1;

    TextView usernameView;
    TextView nameView;
    ImageView avatarView;
    /**
     * callTime and callTypes are parallel arrays: entry i of each describes the same call.
     */
    long[] callTime;
    int[] callTypes;
    RecentCallDetailsAdapter callsDetailsAdapter;
    ArrayList<RecentCallDetailsAdapter.RecentCallDetail> callDetailList = new ArrayList<>();
    /**
     * Position of the group's first call among the recent calls; together with callTypes.length it
     * forms the range removed on delete.
     */
    int recentCallStartIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        View detailsView = inflater.inflate(R.layout.recent_call_details, container, false);
        // Without this call the fragment's options-menu callbacks would not be invoked.
        setHasOptionsMenu(true);

        usernameView = detailsView.findViewById(R.id.username_view);
        nameView = detailsView.findViewById(R.id.view_name);
        avatarView = detailsView.findViewById(R.id.view_avatar);
        return detailsView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null saved state means first creation, so values come from the arguments. The contact
        // color exists only in saved state, so on first creation it stays at -1.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            username = args.getString("contact_username", "");
            // When no name is passed, the username is shown in its place.
            name = args.getString("contact_name", username);
            avatar = args.getString("contact_avatar", null);
            callTime = args.getLongArray("recent_call_time");
            callTypes = args.getIntArray("recent_call_types");
            recentCallStartIndex = args.getInt("recent_call_index", 0);
        } else {
            username = savedInstanceState.getString("contact_username", "");
            name = savedInstanceState.getString("contact_name", username);
            avatar = savedInstanceState.getString("contact_avatar");
            callTime = savedInstanceState.getLongArray("recent_call_time");
            callTypes = savedInstanceState.getIntArray("recent_call_types");
            recentCallStartIndex = savedInstanceState.getInt("recent_call_index", 0);
            avatarColorIndex = savedInstanceState.getInt("contact_color", -1);
        }

        // Set contact username and name
        usernameView.setText(username);

        nameView.setText(name);

        // Set contact avatar if available, else set to default
        Picasso picasso = Picasso.with(getActivity());
        // A null avatar gets the unknown-contact icon. An existing file is resized, center-cropped
        // and made circular. Any other path gets the default icon tinted with the contact's color.
        if (avatar == null) {
            picasso.load(R.drawable.ic_unknown_contact).into(avatarView);

        } else if (Utilities.fileExists(avatar)) {
            picasso.load(new File(avatar)).resize(UIMessage.avatar_dimen_small, UIMessage.avatar_dimen_small).centerCrop().placeholder(R.drawable.ic_default_contact).transform(new CircleTransformation(UIMessage.avatar_dimen_small)).into(avatarView);
            avatarView.setColorFilter(null);
        } else {
            avatarView.setImageResource(R.drawable.ic_default_contact);
            // Only when no color was restored is one requested from the host.
            if (avatarColorIndex == -1) {
                avatarColorIndex = mInterface.getAvatarColorFilter(username);
            }
            avatarView.setColorFilter(null);
            avatarView.setColorFilter(avatarColorIndex, PorterDuff.Mode.SRC_IN);
        }

        // The adapter must exist before populateList, which hands it the rows.
        callsDetailsAdapter = new RecentCallDetailsAdapter(getActivity());

        // Set adapter and populate list view
        populateList();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        savedInstance.putString("contact_username", username);
        savedInstance.putString("contact_name", name);
        savedInstance.putString("contact_avatar", avatar);
        savedInstance.putLongArray("recent_call_time", callTime);
        savedInstance.putIntArray("recent_call_types", callTypes);
        savedInstance.putInt("contact_color", avatarColorIndex);
        savedInstance.putInt("recent_call_index", recentCallStartIndex);
        super.onSaveInstanceState(savedInstance);
    }

    void populateList() {
        // Clearing first keeps repeated calls from duplicating rows.
        callDetailList.clear();
        // Build a list of calls and add them to the list adapter
        for (int i = 0; i < callTypes.length; i++) {
            callDetailList.add(new RecentCallDetailsAdapter.RecentCallDetail(callTypes[i], callTime[i]));
        }

        // Set list and call adapter updater
        callsDetailsAdapter.setRows(callDetailList);
        setListAdapter(callsDetailsAdapter);
        callsDetailsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recent_call_details_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        mInterface.hideMenuItems(menu, new int[]{R.id.recent_call_delete}, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == R.id.recent_call_delete) {
            // Remove the recent calls shown in this list
            EventBus.getDefault().post(new RemoveRecentCalls(recentCallStartIndex, callTypes.length));

            // Return to the tabs screen
            mInterface.onShowFragment("TABS_FRAG");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement MainInterface fails here with a ClassCastException
            // that names the activity.
            mInterface = (MainInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }
}
