/*
 * Shows the blacklisted contacts as a list split into sections by first letter, and lets the user
 * unblock one contact or clear them all. refreshList builds the cells from iMain.getBlacklist() on
 * a background AsyncTask, and onPostExecute puts them into a ContactSingleChoiceAdapter or shows
 * an empty-state label. Long-pressing a row opens a dialog that posts RemoveFromBlackList, and the
 * clear menu item asks for confirmation before posting ClearBlackList. Both actions show a
 * progress dialog and leave the result to EventBus handlers. A running task is cancelled before
 * each new refresh and on detach.
 */
package com.obtenex.settings.blacklist;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.pelravex.core.Contact;
import com.pelravex.core.action.ClearBlackList;
import com.pelravex.core.action.RemoveFromBlackList;
import com.obtenex.IBaseActivity;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.contacts.adapter.ContactBaseCell;
import com.obtenex.contacts.adapter.ContactSingleChoiceAdapter;
import com.obtenex.contacts.adapter.IContactBaseAdapter;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.UIMessage;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SettingsBlacklist extends ListFragment {

    public static final String TAG = "SettingsBlacklist";

    private IBaseActivity iBase;
    private MainInterface iMain;
    /**
     * Passed to each new adapter that onPostExecute creates.
     */
    private IContactBaseAdapter iContact;
    private ContactSingleChoiceAdapter adapter;

    private ProgressBar progressBar;
    private TextView icNoData;

    /**
     * Only the latest refresh is tracked. Older ones get cancel(false), which lets doInBackground
     * finish but means AsyncTask does not deliver their result to onPostExecute.
     */
    private PopulateListTask populateListTask;

    /* ------------------- Fragment life cycle -------------------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceBundle) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.list_fragment, container, false);
        setHasOptionsMenu(true);

        progressBar = (ProgressBar)fragmentView.findViewById(R.id.progress_bar);
        icNoData = (TextView)fragmentView.findViewById(R.id.no_data);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(getResources().getString(R.string.settings_blacklist));

        // A long press opens the unblock dialog for the pressed row.
        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                blacklistDialog(getListView(), view);
                return true;
            }
        });

        icNoData.setText(R.string.blacklist_no_data);
        icNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_contacts_no_data, 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only when the core is connected; otherwise the list keeps its previous
        // content.
        if (iMain.isCoreConnected())
            refreshList();
    }

    /* ------------------- Refresh list  -------------------*/

    public void refreshList() {
        UILog.i(TAG, "refresh()");

        if (populateListTask != null && populateListTask.getStatus() != AsyncTask.Status.FINISHED) {
            UILog.i(TAG, "refresh(): cancel populateListTask");
            populateListTask.cancel(false);
        }

        // The spinner shows only while no adapter is set. Later refreshes keep the old list
        // visible until the new one arrives.
        if (getListAdapter() == null)
            progressBar.setVisibility(View.VISIBLE);

        populateListTask = new PopulateListTask();
        populateListTask.execute();
    }

    /* ------------------- Dialogs  -------------------*/

    public void blacklistDialog(ListView listView, View clickedView) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_blacklist);
        Button remove = (Button)dialog.findViewById(R.id.blacklist_remove);

        // Finds the cell under the pressed view through the list adapter, by the view's position.
        final ContactBaseCell.ContactCell row = (ContactBaseCell.ContactCell)listView.getAdapter().getItem(listView.getPositionForView(clickedView));
        dialog.setTitle(row.name);

        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UILog.i(TAG, row.username + " removed from blacklist");
                iBase.showProgressDialog(getString(R.string.contacts_unblock_process));
                // The dialog closes at once, while the progress dialog stays up until the unblock
                // result is handled elsewhere.
                EventBus.getDefault().post(new RemoveFromBlackList(row.username));
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void showClearBlacklistDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button is labelled no and only cancels, and the negative button labelled
        // yes starts the clear.
        builder.setTitle(R.string.blacklist_clear)
                .setIcon(R.drawable.ic_action_warning)
                .setCancelable(true)
                .setMessage(getString(R.string.blacklist_clear_confirm))
                .setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }})
                .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        iBase.showProgressDialog(getString(R.string.blacklist_clear));
                        EventBus.getDefault().post(new ClearBlackList());
                        dialog.cancel();
                    }});
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /* ------------------- Menu  -------------------*/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.blacklist_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Passes the add and clear items for this screen to hideMenuItems.
        int[] ids = { R.id.blacklist_new, R.id.blacklist_clear };
        iMain.hideMenuItems(menu, ids, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.blacklist_new:
                iMain.onShowFragment("BLACKLIST_ADD_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
                break;
            case R.id.blacklist_clear:
                showClearBlacklistDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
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

    @Override
    public void onDetach() {
        // Stops the running refresh so its result is not delivered to a detached fragment.
        if (populateListTask != null && populateListTask.getStatus() != AsyncTask.Status.FINISHED) {
            UILog.i(TAG, "onDetach(), async task status: " + populateListTask.getStatus());
            populateListTask.cancel(false);
        }
        super.onDetach();
    }

    private class PopulateListTask extends AsyncTask<Void, Void, ArrayList<ContactBaseCell>> {
        @Override
        protected ArrayList<ContactBaseCell> doInBackground(Void... params) {
            ArrayList<ContactBaseCell> result = new ArrayList<ContactBaseCell>();
            // Runs off the UI thread, and a null blacklist gives an empty result list.
            Contact[] blacklist = iMain.getBlacklist();
            if (blacklist != null) {
                String prevHeader = "";
                for (Contact contact : blacklist) {
                    String name = contact.name();
                    // The display name falls back to the number, then to the unknown-contact
                    // string, so name is never empty when substring runs.
                    if (name == null || name.length() == 0) {
                        name = contact.number();
                            if (name == null || name.length() == 0)
                                name = getResources().getString(R.string.contacts_unknown);
                    }

                    // The header is the upper-cased first character, and a section cell is added
                    // whenever it differs from the previous contact's. For example Anna, alex, Bob
                    // gives A, Anna, alex, B, Bob.
                    String header = name.substring(0, 1).toUpperCase();
                    if (!prevHeader.equals(header))
                        result.add(new ContactBaseCell.ContactSectionCell(header));

                    // The cell gets the computed display name but the raw number, which may be
                    // null or empty.
                    result.add(new ContactBaseCell.ContactCell(name, contact.number(), contact.icon()));
                    prevHeader = header;
                }

            }
            return result;
        }

        @Override
        protected  void onPostExecute(ArrayList<ContactBaseCell> result) {
            // The spinner is hidden whatever the outcome.
            progressBar.setVisibility(View.GONE);
            if (isCancelled())
                UILog.i(TAG, "refresh(), onPostExecute: task canceled");
            else if (result == null)
                UILog.i(TAG, "refresh(), onPostExecute: null array");
            else {
                UILog.i(TAG, "refresh(), update list with " + result.size() + " contact(s)");
                // The adapter is created on the first non-empty result and reused after that. An
                // empty result removes the adapter, so the next refresh shows the spinner again.
                if (!result.isEmpty()){
                    if (getListAdapter() == null) {
                        adapter = new ContactSingleChoiceAdapter(iContact);
                        adapter.setCells(result);
                        setListAdapter(adapter);
                    } else {
                        adapter.setCells(result);
                        adapter.notifyDataSetChanged();
                    }

                    icNoData.setVisibility(View.GONE);
                } else {
                    setListAdapter(null);
                    icNoData.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
