/*
 * Lists the backup files returned by MediaStorage and lets the user restore, delete, create or
 * download a backup. A long press opens a restore/delete dialog; restore asks for a password,
 * posts a RestoreBackup event on the EventBus and keeps a progress dialog up until
 * onBackupRestored or onBackupRestoreFailed is called. The options menu either opens the
 * new-backup fragment or starts Google sign-in, after which a Drive client lists files, downloads
 * the newest one on a single background thread, writes it as a local backup and refreshes the
 * list. The backupsRows list is shared with the adapter, so each refresh rebuilds it in place.
 */
package com.obtenex.settings.backups;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.pelravex.core.BackupItem;
import com.pelravex.core.action.RestoreBackup;
import com.obtenex.IBaseActivity;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.settings.backups.AdapterBackupsRow.BackupsRow;
import com.obtenex.utilities.FirebaseController;
import com.obtenex.utilities.MediaStorage;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * The FragmentBackups lists backups and has options to create new ones
 * or select one and restore or delete it.
 */
public class FragmentBackups extends ListFragment {

    private static final String TAG = "FragmentBackups";
    /**
     * Matched in onActivityResult to recognise the sign-in result; the storage permission request
     * also uses 1, but permission results arrive through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;
    /**
     * The same list object is handed to the adapter, so clearing and refilling it in refreshList
     * changes what the adapter shows once notifyDataSetChanged runs.
     */
    private final ArrayList<BackupsRow> backupsRows = new ArrayList<>();
    private final AdapterBackupsRow adapterBackups = new AdapterBackupsRow();
    private IBaseActivity iBase;
    private MainInterface iMain;
    private TextView icNoData;
    private Context ctx;
    /**
     * Holds the restore password dialog so onBackupRestored can close it after the restore
     * completes.
     */
    private AlertDialog dialog;
    /**
     * Assigned only after a successful sign-in in handleSignInResult; queryLastFile and download
     * use it, so they must not run before that.
     */
    private Drive driveService = null;
    /**
     * One background thread runs the Drive list and download calls in order, keeping network I/O
     * off the main thread.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Set in requestSignIn and used in download to sign out after a backup has been fetched.
     */
    private GoogleSignInClient client = null;

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        setHasOptionsMenu(true);
        icNoData = view.findViewById(R.id.no_data);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ctx is taken here, after onAttach, and serves the dialogs and toasts for the rest of the
        // fragment's life.
        ctx = getActivity();
        getActivity().setTitle(R.string.settings_backups);

        // A missing permission is requested here, and a grant reloads the list from
        // onRequestPermissionsResult.
        checkStoragePermission();

        // iMain was set in onAttach, which runs earlier; the list is loaded here only while the
        // core is connected.
        if (iMain.isCoreConnected()) {
            refreshList();
        }

        getListView().setLongClickable(true);
        // The pressed row view is passed on, and backupDialog looks up its position itself;
        // returning true consumes the long press.
        getListView().setOnItemLongClickListener((parent, view, position, id) -> {

            backupDialog(getListView(), view);
            return true;
        });

        icNoData.setText(R.string.data_backup_no_data);
        icNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_backups_no_data, 0, 0);
    }

    @Override
    public void onDestroy() {
        // Closes a restore progress dialog that may still be open when the fragment goes away.
        iBase.dismissProgressDialog();
        super.onDestroy();
    }

    void refreshList() {
        backupsRows.clear();
        BackupItem[] backups = MediaStorage.getBackupList(getContext());
        if ((backups == null) || (backups.length == 0)) {
            icNoData.setVisibility(View.VISIBLE);
        } else {
            // The array is reversed in place before rows are built, so the first item MediaStorage
            // returns is listed last; e.g. [a, b, c] lists as c, b, a.
            Utilities.arrayReverse(backups);

            // Each row keeps the file name for matching and the delete message, a date formatted
            // for display and the full path used by restore and delete.
            for (BackupItem backup : backups) {
                backupsRows.add(new BackupsRow(backup.fileName(),
                        Utilities.representDate(ctx, backup.fileDate()), backup.filePath()));
            }
            adapterBackups.setRows(backupsRows);
            setListAdapter(adapterBackups);
            icNoData.setVisibility(View.GONE);
        }
        // Runs in both branches: when the last backup was deleted, the adapter still holds the now
        // cleared backupsRows and this call empties the visible list.
        adapterBackups.notifyDataSetChanged();
    }

    /**
     * Shows a dialog stating "Restore" or "Delete" when a backup is long
     * pressed from the list.
     */
    @SuppressLint("DefaultLocale")
    public void backupDialog(ListView lv, View view) {
        // A plain Dialog with a custom layout holding the Restore and Delete buttons; the chosen
        // item comes from the pressed view's position in the list.
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_backup);

        final Button backupRestore = (Button) dialog.findViewById(R.id.backup_restore);
        final Button backupDelete = (Button) dialog.findViewById(R.id.backup_delete);

        //Finding which row was long pressed.
        final int position = lv.getPositionForView(view);

        //Finding the item accordingly
        final BackupsRow item = ((BackupsRow) lv.getAdapter().getItem(position));

        //Nothing to show without an item.
        if (item == null) return;

        //Finding name
        dialog.setTitle(item.path.split("/")[item.path.split("/").length - 1]);

        //Setting click listeners accordingly
        backupRestore.setOnClickListener(v -> {

            // Restore is refused during an active call, and the options dialog stays open because
            // dismiss is skipped.
            if (iMain.isCallRunning()) {
                Toast.makeText(ctx, R.string.warning_active_call, Toast.LENGTH_SHORT).show();
                return;
            }
            showBackupRestoreDialog(item.path);
            dialog.dismiss();
        });

        backupDelete.setOnClickListener(v -> {

            // The path is used to delete the file and the name is shown in the confirmation text.
            showBackupDeleteDialog(item.path, item.name);
            dialog.dismiss();
        });

        dialog.show();
    }

    private void showBackupRestoreDialog(String backupPath) {
        final View dialogView = getActivity().getLayoutInflater().inflate
                (R.layout.dialog_backup_restore, null, false);
        final TextInputLayout passwordInputLayout =
                dialogView.findViewById(R.id.backup_password_input_layout);
        final TextInputEditText passwordInput = dialogView.findViewById(R.id.backup_password_input);
        passwordInputLayout.setErrorEnabled(true);

        // OK and Cancel get null listeners here; the real handlers are attached in the show
        // listener, so pressing OK does not close the dialog and it stays open while the restore
        // runs.
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.data_backup_restore_dialog_title))
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.setOnShowListener(dialogInterface -> {
            final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setOnClickListener(v -> {
                // Surrounding whitespace is trimmed before use; e.g. " pw " is sent as "pw".
                final String password = passwordInput.getText().toString().trim();
                validateBackupPassword(backupPath, password);
            });
            final Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelButton.setOnClickListener(v -> dialog.dismiss());
        });

        // The keyboard Done action submits the same way as OK; other actions return false and keep
        // their default handling.
        passwordInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                final String password = passwordInput.getText().toString().trim();
                validateBackupPassword(backupPath, password);
                return true;
            }
            return false;
        });

        // The window is checked for null first; when present, the keyboard is asked to open with
        // the dialog so the password can be typed at once.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        dialog.show();
    }

    /**
     * Logs an analytics event, shows the progress dialog and posts the path and password; the
     * outcome comes back through onBackupRestored or onBackupRestoreFailed, which both close the
     * progress dialog.
     */
    private void validateBackupPassword(String backupPath, String password) {
        FirebaseController.logEvent(getActivity(), "restore_backup");
        iBase.showProgressDialog(getString(R.string.data_backup_restore) + "…");

        EventBus.getDefault().post(new RestoreBackup(backupPath, password));
    }


    private void showBackupDeleteDialog(String backupPath, String backupName) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ctx);
        dlgAlert.setTitle(R.string.delete)
                .setIcon(R.drawable.ic_action_warning)
                .setCancelable(true)
                .setMessage(String.format(getString(R.string.data_backup_delete_confirm), backupName))
                .setPositiveButton(android.R.string.no,
                        (dialog, id) -> dialog.cancel())
                .setNegativeButton(android.R.string.yes,
                        (dialog, id) -> {
                            // The list is rebuilt from storage after deletion instead of removing
                            // one row, so it matches what MediaStorage now returns.
                            MediaStorage.deleteBackup(getContext(), backupPath);
                            refreshList();
                            dialog.cancel();
                        });
        dlgAlert.create().show();
    }

    /**
     * Called when a restore finishes; besides the progress dialog it closes the password dialog if
     * it is still showing.
     */
    public void onBackupRestored() {
        iBase.dismissProgressDialog();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        Toast.makeText(getActivity(), R.string.data_backup_restore_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the progress dialog closes here; the password dialog stays open, so another password
     * can be entered.
     */
    public void onBackupRestoreFailed() {
        iBase.dismissProgressDialog();
        Toast.makeText(getActivity(), R.string.data_backup_restore_fail, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.backups_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is prepared, the new-backup and download items are passed to
        // iMain.hideMenuItems with false.
        iMain.hideMenuItems(menu, new int[]{R.id.backups_new, R.id.download_backup}, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.backups_new:
                // A new backup cannot be started while a call runs; otherwise the new-backup
                // fragment is shown with a slide-left animation.
                if (iMain.isCallRunning()) {
                    Toast.makeText(ctx, R.string.warning_active_call, Toast.LENGTH_SHORT).show();
                } else {
                    iMain.onShowFragment("BACKUPS_NEW_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
                }
                break;
            case R.id.download_backup:
                // Download begins with Google sign-in; the chain continues in onActivityResult.
                requestSignIn();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Both interfaces are cast from the same activity; if either cast fails, a
            // ClassCastException with a readable message replaces the original.
            iBase = (IBaseActivity) activity;
            iMain = (MainInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }

    public void checkStoragePermission() {
        // Below Android 6.0 storage permission is granted at install time, so nothing is
        // requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (!PermissionUtils.canWriteExternalStorage(getActivity())) {
            String[] perListReq = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(perListReq, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] perList,
                                           @NonNull int[] results) {
        super.onRequestPermissionsResult(code, perList, results);

        switch (code) {
            case 1:
                // The list is reloaded only when the single requested permission was granted; a
                // denial leaves the list as it was.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    refreshList();
                }
                break;
        }
    }

    private void requestSignIn() {
        Log.d(TAG, "Requesting sign-in");

        // Requests the email and the DRIVE_FILE scope, which limits Drive access to files this app
        // created or opened.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        client = GoogleSignIn.getClient(getActivity(), signInOptions);

        // The result of the sign-in Intent is handled in onActivityResult.
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                // A cancelled sign-in or a missing result intent shows the no-connection message
                // and ends the download flow.
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.data_backup_no_connection), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Handles the {@code result} of a completed sign-in activity initiated from {@link
     * #requestSignIn()}.
     */
    private void handleSignInResult(Intent result) {
        // Task listeners added without an executor run on the main thread, so both handlers can
        // show toasts directly.
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    Log.d(TAG, "Signed in as " + googleAccount.getEmail());

                    // Use the authenticated account to sign in to the Drive service.
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(
                                    getActivity(), Collections.singleton(DriveScopes.DRIVE_FILE));
                    // The credential carries the same DRIVE_FILE scope requested at sign-in and is
                    // bound to the signed-in account.
                    credential.setSelectedAccount(googleAccount.getAccount());
                    // Gson parses Drive's JSON replies; the built client is stored in driveService
                    // for queryLastFile and download.
                    driveService =
                            new Drive.Builder(
                                    AndroidHttp.newCompatibleTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setApplicationName("Crysp Drive API Migration")
                                    // "drive.root" points the client at another Drive server (a stand-in on this machine)
                                    .setRootUrl(System.getProperty("drive.root", Drive.DEFAULT_ROOT_URL))
                                    .build();

                    // The query starts only after driveService has been assigned above.
                    queryLastFile();

                })
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "Unable to sign in.", exception);
                    Toast.makeText(ctx, R.string.data_backup_no_connection, Toast.LENGTH_SHORT).show();
                });
    }

    @SuppressLint("DefaultLocale")
    private void streamToFile(OutputStream outputStream, String backupName) throws IOException {
        // The target path comes from MediaStorage for the Drive file's name, placing the download
        // where MediaStorage puts new backups.
        String backupPath = MediaStorage.getNewBackupPath(getContext(), backupName);
        File file = new File(backupPath);
        file.setLastModified(new Date().getTime());

        // outputStream must be a ByteArrayOutputStream; any other type fails the cast. A failure is
        // logged and thrown on as an IOException.
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((ByteArrayOutputStream) outputStream).writeTo(out);
            out.flush();
            out.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    private void queryLastFile() {
        // The list call runs on mExecutor; with orderBy createdTime, sorted ascending, the last
        // entry is the most recently created file.
        Tasks.call(mExecutor, () ->
                driveService.files().list()
                        .setSpaces("drive")
                        .setOrderBy("createdTime")
                        .execute()
        )
                .addOnSuccessListener(fileList -> {
                    // The file list may be null or empty; e.g. with three files the one at index
                    // 2, the newest, is downloaded.
                    if (fileList.getFiles() != null && fileList.getFiles().size() > 0) {
                        download(fileList.getFiles().get(fileList.getFiles().size() - 1).getId());
                    } else {
                        // No file to be downloaded
                        Toast.makeText(ctx, R.string.data_backup_no_backups, Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "Unable to query files.", exception);
                    Toast.makeText(ctx, R.string.data_backup_no_connection, Toast.LENGTH_SHORT).show();
                });
    }

    private void download(String fileId) {
        // The whole file is buffered in memory before streamToFile writes it to disk, which is why
        // streamToFile casts back to ByteArrayOutputStream.
        OutputStream fileOutputStream = new ByteArrayOutputStream();
        Tasks.call(mExecutor, () -> {
                    try {
                        // The same Get request is executed twice: once for metadata, whose name
                        // becomes the local file name, and once for the media content.
                        Drive.Files.Get get = driveService.files().get(fileId);

                        // Retrieve the metadata as a File object.
                        com.google.api.services.drive.model.File file = get.execute();
                        // Stream the file contents to the output stream
                        get.executeMediaAndDownloadTo(fileOutputStream);

                        streamToFile(fileOutputStream, file.getName());
                    } catch (IOException e) {
                        // IOException is logged and fails the task.
                        e.printStackTrace();
                        throw e;
                    }
                    return "";
                })
                .addOnSuccessListener(s -> {
                    // Runs only when the file was written.
                    refreshList();
                    // The Google account is signed out only after a successful download; a failure
                    // leaves it signed in.
                    client.signOut();
                    Toast.makeText(ctx, R.string.data_backup_downloaded, Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "Unable to download backup.", exception);
                    Toast.makeText(ctx, R.string.data_backup_store_fail, Toast.LENGTH_SHORT).show();
                });
    }

}
