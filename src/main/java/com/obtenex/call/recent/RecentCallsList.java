/*
 * Shows recent calls as a list of cells, each cell holding consecutive calls that share the same
 * caller or the same member set. refreshList starts a background task that reads the calls from
 * the host activity and groups them. When the task finishes, the main thread either installs or
 * updates the adapter, or shows the empty-state text. The fragment registers with EventBus in
 * onCreate and unregisters in onDestroy. Row actions such as block, delete, mark read and clear
 * are posted as events, and a removal event triggers a refresh. missedCallsOnly, toggled from the
 * options menu, filters the grouping and changes how reads are marked.
 */
package com.obtenex.call.recent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.pelravex.core.Contact;
import com.pelravex.core.RecentCall;
import com.pelravex.core.action.AddToBlackList;
import com.pelravex.core.action.ClearRecentCalls;
import com.pelravex.core.action.MarkAllMissedCallsAsRead;
import com.pelravex.core.action.MarkMissedCallAsRead;
import com.pelravex.core.action.OnMarkMissedCallAsRead;
import com.pelravex.core.action.OnRemoveRecentCalls;
import com.pelravex.core.action.RemoveFromBlackList;
import com.pelravex.core.action.RemoveRecentCalls;
import com.obtenex.IBaseActivity;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.contacts.ContactDetailsActivity;
import com.obtenex.contacts.ContactIntentAdapter;
import com.obtenex.settings.security.ILock;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.ui.DropDownAnim;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecentCallsList extends ListFragment {
	private static String TAG = "RecentCallsList";

	private ProgressBar progressBar;
	private TextView icNoData;
	/**
	 * The row whose context panel is currently open, or null when no row is expanded.
	 */
	private View expandedView;

	/**
	 * The latest grouping task; a newer refresh or onDetach cancels it if it has not finished.
	 */
	private PopulateListTask populateListTask;
	private RecentCallsAdapter callsAdapter;
	private MainInterface iMain;
	private IBaseActivity iBase;
	private ILock iLock;

	/**
	 * When true, only MISSED calls are grouped, and a tap or long press marks every missed call
	 * read with one event.
	 */
	boolean missedCallsOnly = false;
	/**
	 * The row last long-pressed; the edit button passes its avatar view to startContactActivity.
	 */
	private View clickedView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pairing this with unregister in onDestroy keeps events arriving while the view is
		// destroyed and recreated.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.list_fragment, container, false);
		progressBar = layout.findViewById(R.id.progress_bar);
		icNoData = layout.findViewById(R.id.no_data);
		setHasOptionsMenu(true);
		UILog.i(TAG, "onCreateView()");
		// iMain is already set here because onAttach runs before onCreateView.
		iMain.getCurrentFragmentInNavigation(this);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		icNoData.setText(R.string.recent_calls_no_data);
		icNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_no_data, 0, 0);
		// A long press opens the action dialog and marks the row's calls read; returning true
		// consumes the press, so no item click follows.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
				contextMenu(position, itemView);
				markMissedCallAsRead(position, itemView);
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		UILog.i(TAG, "onResume()");
		// Without a core connection the list is left as it was.
		if (iMain.isCoreConnected()) {
			refreshList();
		}
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRemoveRecentCalls(OnRemoveRecentCalls event) {
		refreshList();
	}

	public void refreshList() {
		UILog.i(TAG, "refresh()");
		// cancel(false) does not interrupt the thread; the task sees isCancelled() in its loop and
		// returns null early.
		if (populateListTask != null && populateListTask.getStatus() != AsyncTask.Status.FINISHED) {
			UILog.i(TAG, "refresh(): cancel populateListTask");
			populateListTask.cancel(false);
		}
		// The spinner shows only while no adapter is set, so later refreshes keep the old rows
		// visible until new data arrives.
		if (getListAdapter() == null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		populateListTask = new PopulateListTask();
		populateListTask.execute();
	}

	/**
	 * Builds the RecentCallCell list off the main thread; it returns an empty list when there are
	 * no calls and null when cancelled mid-loop.
	 */
	private class PopulateListTask extends AsyncTask<Void, Void, ArrayList<RecentCallCell>> {
		protected ArrayList<RecentCallCell> doInBackground(Void... params) {
			ArrayList<RecentCallCell> group = new ArrayList<>();
			RecentCall[] calls = iMain.getRecentCalls();
			// A null array yields an empty list, which onPostExecute shows as the no-data state.
			if (calls == null) {
				return group;
			}
			// First pass collects one key per call, in order. The key is callerId when there are
			// no members, otherwise the joined sorted member list.
			ArrayList<String> seen = new ArrayList<>();
			for (RecentCall recentCall : calls) {
				if (isCancelled()) {
					UILog.i(TAG, "refresh(), task canceled");
					return null;
				}
				// Sorting makes the joined key independent of member order, so {b,a} and {a,b}
				// group together.
				Arrays.sort(recentCall.members());
				if (recentCall.members().length == 0)
					seen.add(recentCall.callerId());
				else
					seen.add(Utilities.convertStringArrayToCommaSeparatedString(recentCall.members()));
			}
			// Second pass closes a cell whenever the next call's key differs or the next call is
			// filtered out, so a cell holds consecutive calls of the full list with the same key.
			// idx indexes the full list, so seen.get(idx) is this call's own key. Keys A,A,B give
			// cells [0,1] with position 1 and [2] with position 2.
			ArrayList<RecentCall> newCallGroup = new ArrayList<>();
			int idx = 0;
			for (RecentCall recentCall : calls) {
				if (missedCallsOnly == false || recentCall.type() == RecentCall.MISSED) {
					newCallGroup.add(recentCall);
					// A cell ends at the last call, when the next call's key differs or when the
					// next call is filtered out. The cell is stored with the index of its last call.
					if (idx == seen.size() - 1 || !((recentCall.members().length == 0 ? recentCall.callerId() : Utilities.convertStringArrayToCommaSeparatedString(recentCall.members())).equals(seen.get(idx + 1)))
							|| (missedCallsOnly && calls[idx + 1].type() != RecentCall.MISSED)) {
						// In missed-only mode with calls M(A), other(A), M(A), call 0 closes its
						// cell because call 1 is filtered, giving cells [0] at position 0 and [2]
						// at position 2.
						group.add(new RecentCallCell(idx, newCallGroup));
						// A fresh list keeps the stored cell's calls from growing with the next
						// group.
						newCallGroup = new ArrayList<>();
					}
				}
				idx++;
			}
			return group;
		}

		@Override
		protected void onPostExecute(ArrayList<RecentCallCell> recentsCallGroups) {
			// The spinner is hidden before the early returns, so it never stays on after a cancel
			// or a null result.
			progressBar.setVisibility(View.GONE);
			if (isCancelled()) {
				UILog.i(TAG, "refresh(), onPostExecute: task canceled");
				return;
			}
			if (recentsCallGroups == null) {
				UILog.i(TAG, "refresh(), onPostExecute: null array");
				return;
			}
			UILog.i(TAG, "refresh(), update list");
			// The first non-empty result creates the adapter, and later ones update it in place.
			// An empty result drops the adapter, so the next refresh shows the spinner again.
			if (!recentsCallGroups.isEmpty()) {
				if (getListAdapter() == null) {
					callsAdapter = new RecentCallsAdapter(recentsCallGroups, iMain);
					setListAdapter(callsAdapter);
				} else {
					((RecentCallsAdapter) getListAdapter()).update(recentsCallGroups);
					// callsAdapter is the only adapter this fragment sets, so it is the same
					// object updated on the line above.
					callsAdapter.notifyDataSetChanged();
				}
				icNoData.setVisibility(View.GONE);
			} else {
				setListAdapter(null);
				icNoData.setVisibility(View.VISIBLE);
			}
			// The tab is refreshed after every applied result, whether it is empty or not.
			iMain.updateRecentCallsTab();
		}
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);
		// The chat decision uses only the first call of the cell, since all calls in a cell share
		// one key.
		RecentCallCell item = (RecentCallCell) list.getAdapter().getItem(position);
		String[] calleeId = item.callGroup.get(0).members();

		if (calleeId.length > 0 && calleeId[0].equals("#1"))
			view.findViewById(R.id.chat).setVisibility(View.GONE);
		//collapse the previously expanded row
		if (expandedView != null) {
			DropDownAnim.collapse(expandedView);
			((LinearLayout) expandedView.findViewById(R.id.context_pannel)).setVisibility(LinearLayout.GONE);
		}
		// Tapping the expanded row again only collapses it; tapping another row collapses the old
		// one and expands the new one, so at most one panel is open.
		if (expandedView != null && expandedView.equals(view)) {
			expandedView = null;
		} else {
			DropDownAnim.expand(view, list, position);
			((LinearLayout) view.findViewById(R.id.context_pannel)).setVisibility(LinearLayout.VISIBLE);
			expandedView = view;
			// Calls with more than one member, and the echo call, get no chat button.
			if (item.callGroup.get(0).members().length > 1 || calleeId.length > 0 && calleeId[0].equals("#1"))
				expandedView.findViewById(R.id.chat).setVisibility(View.GONE);
			else
				expandedView.findViewById(R.id.chat).setVisibility(View.VISIBLE);
		}
		// A tap marks the cell's calls read just as a long press does.
		markMissedCallAsRead(position, view);
	}

	private void contextMenu(int position, View view) {
		clickedView = view;
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_recent_calls);

		Button edit = dialog.findViewById(R.id.edit);
		Button details = dialog.findViewById(R.id.details);
		Button block = dialog.findViewById(R.id.block);
		Button unblock = dialog.findViewById(R.id.unblock);
		Button delete = dialog.findViewById(R.id.delete);

		final RecentCallCell row = (RecentCallCell) getListAdapter().getItem(position);
		final ArrayList<RecentCall> callGroup = row.callGroup;
		final String name = callGroup.get(0).name();
		// The username is the single member, the joined sorted members for a group call, or
		// callerId when there are no members; it keys the blacklist check, the contact lookup and
		// the details arguments.
		final String username;
		if (callGroup.get(0).members().length == 1)
			username = callGroup.get(0).members()[0];
		else if (callGroup.get(0).members().length > 1)
			username = Utilities.convertStringArrayToCommaSeparatedString(callGroup.get(0).members());
		else
			username = callGroup.get(0).callerId();

		if (iMain.isInBlackList(username)) {
			block.setVisibility(View.GONE);
			unblock.setVisibility(View.VISIBLE);
		}

		// The details button appears only when the cell holds more than one call.
		if (callGroup.size() > 1) {
			details.setVisibility(View.VISIBLE);
		}

		if (username.equals("#1"))
			delete.setVisibility(View.GONE);

		final Contact contact = iMain.getContact(username);
		if (contact != null) {
			dialog.setTitle(contact.name());
			edit.setText(R.string.contacts_contact_details);
		} else {
			dialog.setTitle(username);
			edit.setText(R.string.contacts_add);
		}
		// Group calls hide block and edit; unblock keeps whatever visibility the blacklist check
		// gave it.
		if (callGroup.get(0).members().length > 1) {
			block.setVisibility(View.GONE);
			edit.setVisibility(View.GONE);
		}

		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The contact is looked up again at click time rather than reusing the one read
				// when the dialog opened.
				Contact c = iMain.getContact(username);
				ContactIntentAdapter cia = new ContactIntentAdapter(getActivity());
				cia.startContactActivity(c == null, username, c != null ? c.name() : null, c != null ? c.icon() : null, clickedView.findViewById(R.id.view_avatar));
				dialog.dismiss();
			}
		});

		details.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Times and types are filled in cell order, so index i in both arrays refers to
				// the same call.
				long[] times = new long[callGroup.size()];
				int[] types = new int[callGroup.size()];
				for (int i = 0; i < callGroup.size(); i++) {
					times[i] = callGroup.get(i).time();
					types[i] = callGroup.get(i).type();
				}

				Bundle args = new Bundle();
				args.putString("contact_username", username);
				args.putString("contact_name", contact != null ? contact.name() : getString(R.string.contacts_unknown));
				args.putString("contact_avatar", contact != null ? contact.icon() : null);
				// row.position is the full-list index of the cell's last call.
				args.putInt("recent_call_index", row.position);
				args.putLongArray("recent_call_time", times);
				args.putIntArray("recent_call_types", types);
				iMain.onShowFragment("RECENT_CALL_DETAILS", args, UIMessage.ANIMATION_SLIDE_RIGHT);
				dialog.dismiss();
			}
		});

		block.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iBase.showProgressDialog(getString(R.string.contacts_block_process));
				EventBus.getDefault().post(new AddToBlackList(new String[]{username}));
				dialog.dismiss();
			}
		});

		unblock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iBase.showProgressDialog(getString(R.string.contacts_unblock_process));
				EventBus.getDefault().post(new RemoveFromBlackList(username));
				dialog.dismiss();
			}
		});

		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cell's last-call index and its size are passed on to RemoveRecentCalls.
				deleteRecentDialog(row.position, callGroup.size(), name);
				dialog.dismiss();
			}
		});
		for (int i = 0; i < 7; i++)
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		dialog.show();
	}

	private void deleteRecentDialog(final int position, final int count, String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.recent_calls_delete_entry)
				.setIcon(R.drawable.ic_action_warning)
				.setCancelable(true)
				.setMessage(String.format(getString(R.string.recent_calls_delete_entry_confirm), name))
				.setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						UILog.i(TAG, "deleteRecentCall(), count: " + count);
						// The button labelled yes posts the removal; the list is refreshed by
						// onRemoveRecentCalls when an OnRemoveRecentCalls event arrives, not from
						// here.
						EventBus.getDefault().post(new RemoveRecentCalls(position, count));
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	/**
	 * In missed-only mode everything is marked at once. Otherwise each call is marked by its own
	 * index in the full list.
	 */
	private void markMissedCallAsRead(int position, View view) {
		if (missedCallsOnly) {
			EventBus.getDefault().post(new MarkAllMissedCallsAsRead());
		} else {
			RecentCallCell item = ((RecentCallCell) getListAdapter().getItem(position));
			int index = item.position;
			int itemCount = item.callGroup.size();
			// For a cell of calls 3, 4 and 5 at position 5, i=0 checks callGroup[2] and marks 5,
			// i=1 checks callGroup[1] and marks 4, and i=2 checks callGroup[0] and marks 3; calls
			// already read post nothing.
			for (int i = 0; i < itemCount; i++) {
				int indexToMark = index - i;
				if (!item.callGroup.get(itemCount - i - 1).isRead()) {
					EventBus.getDefault().post(new MarkMissedCallAsRead(indexToMark));
				}
			}
		}
		view.setActivated(false);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMarkMissedCallsAsRead(OnMarkMissedCallAsRead event) {
		// The tab badge is refreshed on each mark-read confirmation.
		iMain.updateRecentCallsTab();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.recent_calls_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem item = menu.findItem(R.id.recent_calls_mode);
		// The title names the mode the item switches to, not the current mode.
		if (missedCallsOnly == true) {
			item.setTitle(R.string.recent_calls_all_calls);
		} else {
			item.setTitle(R.string.recent_calls_missed_calls);
		}
		MenuItem lockAppItem = menu.findItem(R.id.recent_calls_list_lock);
		// The lock item is shown only when a PIN is set, and its icon then reflects the current
		// lock state.
		if (iLock.isPinSet()) {
			lockAppItem.setVisible(true);
			toggleLockItemIcon(lockAppItem);
		}
		else {
			lockAppItem.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.recent_calls_new_chat:
				iMain.openChatBrowser();
				break;
			case R.id.recent_calls_new:
				Intent i = new Intent(getActivity(), ContactDetailsActivity.class);
				// setSkipPin marks the intent before ContactDetailsActivity is started.
				i = iLock.setSkipPin(i);
				getActivity().startActivity(i);
				break;
			case R.id.recent_calls_clear:
				deleteAllRecentCallsDialog();
				break;
			case R.id.recent_calls_mode:
				// The background task reads the flag, so the new mode takes effect through the
				// refresh that follows.
				missedCallsOnly = !missedCallsOnly;
				if (missedCallsOnly == true) {
					item.setTitle(R.string.recent_calls_all_calls);
				} else {
					item.setTitle(R.string.recent_calls_missed_calls);
				}
				refreshList();
				break;
			case R.id.recent_calls_list_lock:
				iLock.toggleAppLocked();
				toggleLockItemIcon(item);
				break;
		}
		// Every selection, handled or not, still goes on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	private void toggleLockItemIcon(MenuItem item) {
		if (iLock.isAppLocked())
			item.setIcon(R.drawable.ic_fluent_lock_closed_24_filled);
		else
			item.setIcon(R.drawable.ic_fluent_lock_open_24_regular);
	}

	public void deleteAllRecentCallsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.recent_calls_delete_all_recents)
				.setIcon(R.drawable.ic_action_warning)
				.setCancelable(true)
				.setMessage(R.string.recent_calls_delete_all_confirm)
				.setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						EventBus.getDefault().post(new ClearRecentCalls());
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement all three interfaces; any failed cast is rethrown with the same
		// message.
		try {
			iMain = (MainInterface) activity;
			iBase = (IBaseActivity) activity;
			iLock = (LockableActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement MainInterface");
		}
	}

	@Override
	public void onDetach() {
		// A task cancelled here runs onCancelled instead of onPostExecute, so it does not touch
		// views after detach.
		if (populateListTask != null && populateListTask.getStatus() != AsyncTask.Status.FINISHED) {
			UILog.i(TAG, "onDetach(), async task status: " + populateListTask.getStatus());
			populateListTask.cancel(false);
		}
		super.onDetach();
	}

}
