/*
 * Shows the user's contacts as a list grouped under first-letter section headers, and offers
 * actions on them. refreshList starts a PopulateListTask, which filters the contacts from iMain by
 * the search text and builds header and contact cells off the main thread. It then installs the
 * cells in a ContactBookAdapter on the main thread. Refreshes come from onResume, search typing,
 * EventBus removal events, deletions and the listener given to ContactsDatabaseHandler. A long
 * press opens a dialog with edit, block, unblock and delete actions, which post EventBus requests.
 * The host activity must be a BaseActivity, MainInterface and LockableActivity, since onAttach
 * casts it to all three.
 */
package com.obtenex.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;

import com.pelravex.core.Contact;
import com.pelravex.core.action.AddToBlackList;
import com.pelravex.core.action.ClearContacts;
import com.pelravex.core.action.OnRemoveContact;
import com.pelravex.core.action.RemoveContact;
import com.pelravex.core.action.RemoveFromBlackList;
import com.obtenex.App;
import com.obtenex.BaseActivity;
import com.obtenex.IBaseActivity;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.contacts.adapter.ContactBaseCell;
import com.obtenex.contacts.adapter.ContactBaseCell.ContactCell;
import com.obtenex.contacts.adapter.ContactBaseCell.ContactSectionCell;
import com.obtenex.contacts.adapter.ContactBookAdapter;
import com.obtenex.contacts.adapter.IContactBookAdapter;
import com.obtenex.settings.security.ILock;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.ui.DropDownAnim;
import com.obtenex.utilities.UILog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactsListFragment extends ListFragment implements IContactBookAdapter {

    private static final String TAG = "ContactsListFragment";
    private ContactBookAdapter adapter;
    private View expandedView;
    private IBaseActivity iBase;
    private MainInterface iMain;
    private ILock iLock;
    private ProgressBar progressBar;
    private PopulateListTask populateListTask;
    /**
     * This is in milliseconds. If sync has not reported back after 75 seconds, the progress dialog
     * is dismissed and a failure toast is shown.
     */
    private static final int TIMEOUT = 75000;
    public CountDownTimer timeoutTimer;
    private ContactsDatabaseHandler cdHandler;
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregister in onDestroy, so onRemoveContact receives
        // events only while the fragment exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        ListView listView = view.findViewById(android.R.id.list);
        progressBar = view.findViewById(R.id.progress_bar);
        setHasOptionsMenu(true);

        // Only contact rows react to a long press, and section headers are ignored. Returning true
        // consumes the press in every case.
        listView.setOnItemLongClickListener((parent, itemView, position, id) -> {
            if (adapter.getItemViewType(position) == ContactBookAdapter.TYPE_CONTACT)
                showContextMenu(itemView, position);
            return true;
        });
        // iMain is already set at this point because onAttach runs before onCreateView.
        iMain.getCurrentFragmentInNavigation(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        cdHandler = ContactsDatabaseHandler.getInstance();
        // The listener runs on the loader's background thread, so the refresh is posted to the
        // main looper. It is skipped if the fragment is not visible.
        cdHandler.addUpdateListener(() -> {
            new Handler(Looper.getMainLooper()).post(() -> {
                if(isVisible())
                    refreshList();
                });
        });
    }

    @Override public void onResume() {
        super.onResume();
        // A refresh runs only when the core is connected, since the contact list comes from iMain.
        if (iMain.isCoreConnected()) {
            refreshList();
        }
    }

    @Override public void onDestroy() {
        cancelTimeoutTimer();
        iBase.dismissProgressDialog();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveContact(OnRemoveContact e) {
        refreshList();
    }

    public void refreshList() {
        refreshList("");
    }

    public void refreshList(String searchPhrase) {
        UILog.i(TAG, "refresh()");
        // An unfinished earlier task is cancelled so that an older search cannot overwrite a newer
        // result. cancel(false) does not interrupt its thread.
        if (populateListTask != null && populateListTask.getStatus() != AsyncTask.Status.FINISHED) {
            UILog.i(TAG, "refresh(): cancel populateListTask");
            populateListTask.cancel(false);
        }

        // The spinner appears only before the first adapter exists. Later refreshes update the
        // list in place.
        if (getListAdapter() == null)
            progressBar.setVisibility(View.VISIBLE);
        populateListTask = new PopulateListTask();
        populateListTask.execute(searchPhrase);
    }

    private class PopulateListTask extends AsyncTask<String, Void, ArrayList<ContactBaseCell>> {

        /**
         * A header cell is added whenever the uppercased first letter differs from the previous
         * matching contact. For example, anna, Alex, bob gives A, anna, Alex, B, bob. Grouping
         * therefore relies on iMain returning contacts already ordered by name, because the cells
         * are not sorted here.
         */
        @Override protected ArrayList<ContactBaseCell> doInBackground(String... strings) {
            String searchPhrase = strings[0];

            ArrayList<ContactBaseCell> cells = new ArrayList<>();
            // get user contacts
            Contact[] contacts = iMain.getContacts();
            if (contacts != null) {
                UILog.i(TAG, "refresh(), app contacts count: " + contacts.length);

                String lastSection = "";
                // create cells
                for (Contact contact : contacts) {
                    String number = contact.number();
                    String name = contact.name();
                    // An empty name gets a placeholder, which is both shown and used for the
                    // section letter. This keeps substring(0,1) from failing.
                    if (name.length() == 0) {
                        name = App.getInstance().getString(R.string.contacts_unknown);
                    }
                    if (matchesSearch(searchPhrase, number, name)) {
                        //add section cell
                        String currentSection   = name.substring(0,1).toUpperCase();
                        if (!lastSection.equalsIgnoreCase(currentSection)) {
                            cells.add(new ContactSectionCell(currentSection));
                        }
                        //add main cell
                        cells.add(new ContactCell(name, number, contact.icon()));
                        lastSection = name.substring(0,1).toUpperCase();
                    }
                }
            }
            return cells;
        }

        @Override protected void onPostExecute(ArrayList<ContactBaseCell> cells) {
            // The spinner is hidden before the cancel and null checks, so it also goes away for a
            // dropped result.
            progressBar.setVisibility(View.GONE);
            if (isCancelled()) {
                UILog.i(TAG, "refresh(), onPostExecute: task canceled");
                return;
            }
            if (cells == null) {
                UILog.i(TAG, "refresh(), onPostExecute: null array");
                return;
            }

            UILog.i(TAG, "refresh(), update list with " + cells.size() + " contact(s)");

            // An empty first result creates no adapter; once there is one, an empty result
            // clears it.
            if (!cells.isEmpty() || getListAdapter() != null) {
                if (getListAdapter() == null) {
                    adapter = new ContactBookAdapter(ContactsListFragment.this);
                    adapter.setCells(cells);
                    setListAdapter(adapter);
                } else {
                    adapter.setCells(cells);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The phrase is expected in lowercase, as onQueryTextChange supplies it, and name and number
     * are lowercased to match. An empty phrase matches every contact.
     */
    private boolean matchesSearch(String searchPhrase, String number, String name) {
        return searchPhrase.equals("") || name.toLowerCase().contains(searchPhrase) || number.toLowerCase()
                .contains(searchPhrase);

    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Only one row stays expanded. The previous one collapses first, and tapping that same row
        // again leaves everything collapsed.
        if (adapter.getItemViewType(position) == ContactBookAdapter.TYPE_CONTACT) {

            if (expandedView != null) {
                DropDownAnim.collapse(expandedView);
                LinearLayout ll = expandedView.findViewById(R.id.contacts_context_panel);
                ll.setVisibility(View.GONE);
            }

            if (expandedView != null && expandedView.equals(view)) {
                expandedView = null;
            } else {
                DropDownAnim.expand(view, listView, position);
                LinearLayout linearLayout = view.findViewById(R.id.contacts_context_panel);
                linearLayout.setVisibility(View.VISIBLE);
                expandedView = view;
            }
        }
    }

    private void showContextMenu(final View view, int pos) {
        for (int i = 0; i < 7; i++) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        final ContactCell contact = (ContactCell) adapter.getItem(pos);
        // no context menu for the "#1" entry
        if (contact.username.equals("#1")) {
            return;
        }

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_contacts);

        Button btnEdit = dialog.findViewById(R.id.contact_info_btn_edit);
        Button btnBlock = dialog.findViewById(R.id.block);
        Button btnUnblock = dialog.findViewById(R.id.unblock);
        Button btnDelete = dialog.findViewById(R.id.contact_info_btn_delete_contact);

        // The dialog layout shows Block by default. For a blacklisted contact, Unblock is shown in
        // its place.
        boolean isInBlackList = iMain.isInBlackList(contact.username);
        if (isInBlackList) {
            btnBlock.setVisibility(View.GONE);
            btnUnblock.setVisibility(View.VISIBLE);
        }

        btnEdit.setOnClickListener(v -> {
            // c == null tells ContactIntentAdapter that iMain has no contact stored under this
            // username.
            Contact c = iMain.getContact(contact.username);
            new ContactIntentAdapter(getActivity()).startContactActivity(c == null,
                    contact.username, contact.name, contact.avatarPath, view.findViewById(R.id.view_avatar));
            dialog.dismiss();
        });

        btnBlock.setOnClickListener(v -> {
            iBase.showProgressDialog(getString(R.string.contacts_block_process));
            // The block request goes out as an EventBus event carrying a one-element username
            // array.
            EventBus.getDefault().post(new AddToBlackList(new String[]{contact.username}));
            dialog.dismiss();
        });

        btnUnblock.setOnClickListener(v -> {
            iBase.showProgressDialog(getString(R.string.contacts_unblock_process));
            EventBus.getDefault().post(new RemoveFromBlackList(contact.username));
            dialog.dismiss();
        });

        btnDelete.setOnClickListener(v -> {
            showDeleteDialog(contact.username, contact.name, contact.avatarPath);
            dialog.dismiss();
        });
        dialog.show();
    }

    private void showDeleteDialog(final String accountLogin, String contactName, final String avatarPath) {
        // Both format strings take the contact name as their only argument.
        String title = String.format(getString(R.string.contacts_delete_contact_title), contactName);
        String msg = String.format(getString(R.string.contacts_delete_contact_confirm), contactName);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setTitle(title)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(android.R.string.no, (dialog, id) -> dialog.cancel())
                .setNegativeButton(android.R.string.yes, (dialog, id) -> {
                    EventBus.getDefault().post(new RemoveContact(accountLogin));

                    if (avatarPath != null) {
                        // Dropping Picasso's cache for the avatar file stops a stale image from
                        // showing if the same path is reused.
                        Picasso.with(App.getInstance()).invalidate(new File(avatarPath));
                    }

                    // The list reloads right away. It reloads again when an OnRemoveContact event
                    // arrives through onRemoveContact.
                    refreshList();
                    dialog.cancel();
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showDeleteAllDialog() {
        String title = getString(R.string.contacts_delete_all_contacts);
        String msg = getString(R.string.contacts_delete_all_confirm);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setTitle(title)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(android.R.string.no, (dialog, id) -> dialog.cancel())
                .setNegativeButton(android.R.string.yes, (dialog, id) -> {
                    // Clearing is posted as a ClearContacts event, and the list reloads at once.
                    EventBus.getDefault().post(new ClearContacts());

                    refreshList();
                    dialog.cancel();
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * This only shows progress and arms the timeout. Completion comes back through
     * onContactsSyncDone.
     */
    public void synchronizeContacts() {

        iBase.showProgressDialog(getString(R.string.contact_sync_progress));
        launchTimeoutTimer();
    }

    public void onContactsSyncDone(int result) {
        // A result of 0 skips the reload, and any other value refreshes the list. The timer and
        // dialog are cleared either way.
        if (result != 0) {
            refreshList();
        }
        cancelTimeoutTimer();
        iBase.dismissProgressDialog();
    }

    public void launchTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        // The tick interval equals the total, so onTick has nothing to do. onFinish fires after 75
        // seconds unless cancelTimeoutTimer runs first.
        timeoutTimer = new CountDownTimer(TIMEOUT, TIMEOUT) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                iBase.dismissProgressDialog();
                Toast.makeText(getActivity(), R.string.contact_sync_fail, Toast.LENGTH_SHORT)
                        .show();
            }
        }.start();
    }

    public void cancelTimeoutTimer() {
        if (this.timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    @Override public void openChat(String accountLogin) {
        iMain.openChat(accountLogin);
    }

    @Override public void dial(String contactName, String number) {
        // contactName is not used here. Only the number is dialed, with 0 as the second argument.
        iMain.dial(number, 0);
    }

    @Override public void startContactActivity(String accountLogin, View view) {
        iMain.startContactActivity(accountLogin, view);
    }

    public void invite() {
        // The invite text is filled with the download URL and then the user's own account login.
        String msg = String.format(getString(R.string.invite_users_body), getString(R.string.app_download_url),
                iMain.getAccountLogin());

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        sendIntent.setType("text/plain");
        // The chooser opens only if some activity can take a plain-text ACTION_SEND, so nothing
        // happens when none is installed.
        if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.drawer_invite)));
        }
    }

    @Override public int getAvatarColorFilter(String username) {
        return iMain.getAvatarColorFilter(username);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem searchItem = menu.findItem(R.id.contacts_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String string) {
                return false;
            }

            public boolean onQueryTextChange(String string) {
                // Trimming and lowercasing here satisfy matchesSearch. Each keystroke starts a new
                // task, and refreshList cancels the previous one.
                string = string.trim().toLowerCase();
                refreshList(string);
                return false;
            }
        });

        iMain.updateRecentCallsTab();



        MenuItem lockItem = menu.findItem(R.id.contacts_lock);

        // The lock item is shown only when a PIN is set. Its icon then reflects the current locked
        // state.
        if (iLock.isPinSet()) {
            lockItem.setVisible(true);
            toggleLockItemIcon(lockItem);

        } else {
            lockItem.setVisible(false);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.id.contacts_lock) {

            // The icon is updated after toggling, so it reflects the new state.
            iLock.toggleAppLocked();
            toggleLockItemIcon(item);

        } else if (itemId == R.id.contacts_new_chat) {

            iMain.openChatBrowser();

        } else if (itemId == R.id.contacts_new) {

            Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
            // The intent is replaced by whatever setSkipPin returns before it is started.
            intent = iLock.setSkipPin(intent);
            getActivity().startActivity(intent);

        } else if (itemId == R.id.contacts_delete_all) {

            showDeleteAllDialog();

        } else if (itemId == R.id.contacts_sync) {

            iMain.synchronizeContacts();

        } else if (itemId == R.id.contacts_invite) {

            invite();
        }

        // Every item is also passed to the superclass, handled or not.
        return super.onOptionsItemSelected(item);
    }


    private void toggleLockItemIcon(MenuItem lockItem) {
        if (iLock.isAppLocked()) {
            lockItem.setIcon(R.drawable.ic_fluent_lock_closed_24_filled);
        } else {
            lockItem.setIcon(R.drawable.ic_fluent_lock_open_24_regular);
        }
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A failure in any of the three casts is rethrown with a message that names only
        // MainInterface.
        try {
            iBase = (BaseActivity) activity;
            iMain = (MainInterface) activity;
            iLock = (LockableActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }

    @Override public void onDetach() {
        // Cancelling on detach means the unfinished task's result is not delivered to
        // onPostExecute, which would otherwise touch views and getListAdapter after the fragment
        // has left its activity.
        if (populateListTask != null && populateListTask.getStatus() != AsyncTask.Status.FINISHED) {
            UILog.i(TAG, "onDetach(), async task status: " + populateListTask.getStatus());
            populateListTask.cancel(false);
        }
        super.onDetach();
    }
}
