/*
 * onAttach casts the activity to three interfaces: one for core data and menus, one for dialogs,
 * and one for the adapter. onResume rebuilds the list only while the core is connected. Each
 * visible contact adds a cell, preceded by a header cell whenever its first letter differs from
 * the previous one. A tap on a contact shows a progress dialog, posts the request on the EventBus
 * and returns at once, without waiting for the core.
 */
package com.obtenex.settings.blacklist;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.pelravex.core.Contact;
import com.pelravex.core.action.AddToBlackList;
import com.obtenex.IBaseActivity;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.contacts.adapter.ContactBaseCell;
import com.obtenex.contacts.adapter.ContactSingleChoiceAdapter;
import com.obtenex.contacts.adapter.IContactBaseAdapter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Lists the contacts that are not blacklisted under first-letter headers. Tapping one posts
 * AddToBlackList and goes back to the blacklist, which MainActivity refreshes once the core
 * answers.
 */
public class SettingsBlacklistAdd extends ListFragment {

    public static final String TAG = "SettingsBlacklistAdd";

    private IBaseActivity iBase;
    private MainInterface iMain;
    private IContactBaseAdapter iContact;

    private TextView icNoData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceBundle) {
        View fragmentView = inflater.inflate(R.layout.list_fragment, container, false);
        // This makes the fragment's onPrepareOptionsMenu run.
        setHasOptionsMenu(true);

        // The list is built synchronously in onResume, so the spinner is not needed.
        fragmentView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        icNoData = (TextView)fragmentView.findViewById(R.id.no_data);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(getResources().getString(R.string.settings_blacklist));

        // The empty-state text and icon are set here; populateList decides whether they show.
        icNoData.setText(R.string.contacts_no_data);
        icNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_contacts_no_data, 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the core is not connected, no new adapter is set and the list keeps what it had.
        if (iMain.isCoreConnected())
            populateList();
    }

    private void populateList() {
        ArrayList<ContactBaseCell> cells = new ArrayList<ContactBaseCell>();
        Contact[] contacts = iMain.getContacts();
        if (contacts != null) {
            // Starts empty, so the first contact always opens a section.
            String prevHeader = "";
            for (Contact contact : contacts) {
                // the "#1" entry is never offered, as in the other contact pickers
                if (contact.number().equals("#1") || iMain.isInBlackList(contact.number()))
                    continue;
                String name = contact.name();
                // A contact with no name is shown and grouped by its number.
                if (name == null || name.length() == 0)
                    name = contact.number();

                // Headers follow only the order of the array: names A, B, A give three sections,
                // not two.
                String header = name.substring(0, 1).toUpperCase();
                if (!prevHeader.equals(header))
                    cells.add(new ContactBaseCell.ContactSectionCell(header));

                cells.add(new ContactBaseCell.ContactCell(name, contact.number(), contact.icon()));
                prevHeader = header;
            }
        }
        // A new adapter is built on every resume, so the list reflects the current blacklist.
        ContactSingleChoiceAdapter adapter = new ContactSingleChoiceAdapter(iContact);
        adapter.setCells(cells);
        setListAdapter(adapter);
        // The empty state shows when every contact was filtered out or none exist.
        icNoData.setVisibility(cells.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // letter headers are not contacts
        Object item = listView.getAdapter().getItem(position);
        if (item instanceof ContactBaseCell.ContactCell) {
            iBase.showProgressDialog(getString(R.string.contacts_block_process));
            // The cell's username is sent as a one-element array.
            EventBus.getDefault().post(new AddToBlackList(new String[]{((ContactBaseCell.ContactCell)item).username}));
            // The back stack is popped at once, so the progress dialog outlives this fragment
            // until something else closes it.
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        iMain.hideMenuItems(menu, new int[]{}, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            iMain = (MainInterface)activity;
            iBase = (IBaseActivity)activity;
            iContact = (IContactBaseAdapter)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }
}
