/*
 * Lets the user create a password-protected backup that can include media and can be uploaded to
 * Google Drive. Creating a backup checks storage write permission, requires the two password
 * fields to match, shows a progress dialog, starts a 30-second timeout timer and posts a
 * StoreBackup event on the EventBus. The result comes back later through onBackupCreated or
 * onBackupCreateFailed, and both of them cancel the timer and dismiss the dialog. Ticking the
 * Drive checkbox or pressing the account button starts Google sign-in. The chosen account's email
 * is saved in the ssprefs preferences and used to build a Drive client, and upload runs that
 * client on a single background thread.
 */
package com.obtenex.settings.backups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.pelravex.core.action.StoreBackup;
import com.obtenex.App;
import com.obtenex.IBaseActivity;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.utilities.FirebaseController;
import com.obtenex.utilities.MediaStorage;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;

import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class FragmentBackupsNew extends Fragment {

    private static final String TAG = "FragmentBackupsNew";

    /**
     * The ssprefs file holds is_google_logged_in, google_account and last_uploaded_backup, and
     * this fragment both reads and writes all three keys.
     */
    private SharedPreferences sPref;
    private CheckBox cbMedia;
    private CheckBox cbUploadToDrive;
    private TextView chooseAccountView;
    private EditText pass, passConfirm;

    private IBaseActivity iBase;
    private MainInterface iMain;

    /**
     * Only one timeout timer is kept at a time, because setBackupTimeoutTimer cancels the previous
     * one before replacing it.
     */
    private CountDownTimer responseTimer;
    /**
     * The value is in milliseconds: 30 * 1000 = 30000, so the timer fires onFinish after 30
     * seconds.
     */
    private final int TIMEOUT = 30*1000;

    // ------- Google Drive --------
    private Drive driveService = null;
    private GoogleSignInClient client = null;
    /**
     * A single thread, so uploads run one after another and off the UI thread.
     */
    private Executor mExecutor = Executors.newSingleThreadExecutor();
    private final int REQUEST_WRITE_STORAGE = 1;
    private static final int REQUEST_CODE_SIGN_IN = 1;
    /**
     * Becomes true after the first successful sign-in result in this fragment instance, and
     * handleSignInResult uses it to tell a repeat sign-in from the first one.
     */
    private boolean hasSignedIn;

    /**
     * If an account was saved earlier, its email replaces the default text of the account label.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceBundle) {
        View fragmentView = inflater.inflate(R.layout.backups_new, container, false);
        setHasOptionsMenu(true);

        sPref = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
        pass = fragmentView.findViewById(R.id.pass);
        passConfirm = fragmentView.findViewById(R.id.pass_confirm);
        cbMedia = (CheckBox) fragmentView.findViewById(R.id.checkbox_media_data);
        cbUploadToDrive = fragmentView.findViewById(R.id.checkbox_upload_to_drive);
        chooseAccountView = fragmentView.findViewById(R.id.backup_choose_account_textview);

        if (sPref.getBoolean("is_google_logged_in", false))
            chooseAccountView.setText(sPref.getString("google_account", ""));

        View btnOk = fragmentView.findViewById(R.id.backup_create);
        btnOk.setOnClickListener(v -> onCreateBackup());

        View backupMedia = fragmentView.findViewById(R.id.backup_media_button);
        // Tapping the whole row toggles the media checkbox, so the label works as well as the box
        // itself.
        backupMedia.setOnClickListener(v -> cbMedia.setChecked(!cbMedia.isChecked()));

        View uploadGoogleDrive = fragmentView.findViewById(R.id.backup_upload_to_drive_button);
        uploadGoogleDrive.setOnClickListener(v -> {
            cbUploadToDrive.setChecked(!cbUploadToDrive.isChecked());
            // Sign-in is requested only when the box becomes checked, and requestSignIn(false)
            // reuses a cached account if there is one.
            if (cbUploadToDrive.isChecked())
                requestSignIn(false);
        });

        View chooseAccount = fragmentView.findViewById(R.id.backup_choose_account_button);
        // Passing true always opens the account picker, even when an account is cached.
        chooseAccount.setOnClickListener(v -> requestSignIn(true));

        return fragmentView;
    }

    /**
     * Writing the backup needs storage permission; without it a request is made and
     * onRequestPermissionsResult resumes makeBackup once it is granted.
     */
    private void onCreateBackup(){
        UILog.d("-- create backup");

        if (PermissionUtils.canWriteExternalStorage(getActivity()))
            makeBackup();
        else
            requestStoragePermission();
    }

    /**
     * Cancels any pending timeout so its onFinish cannot run after teardown, and removes the
     * progress dialog and keyboard first.
     */
    public void onDestroy() {
        cancelBackupTimeoutTimer();
        iBase.dismissProgressDialog();
        Utilities.hideKeyboard(getActivity());
        super.onDestroy();
    }

    /**
     * On success the timeout is stopped first, then the backups list fragment is shown.
     */
    public void onBackupCreated(){
        cancelBackupTimeoutTimer();
        iBase.dismissProgressDialog();
        Toast.makeText(getActivity(), R.string.data_backup_store_success, Toast.LENGTH_SHORT).show();
        iMain.onShowFragment("BACKUPS_FRAG");
    }

    /**
     * On failure the fragment stays on this screen, so the user can change the input and try
     * again.
     */
    public void onBackupCreateFailed(){
        cancelBackupTimeoutTimer();
        iBase.dismissProgressDialog();
        Toast.makeText(getActivity(), R.string.data_backup_store_fail, Toast.LENGTH_SHORT).show();
    }

    private void setBackupTimeoutTimer(){
        if (responseTimer != null)
            responseTimer.cancel();

        // Duration and interval are both TIMEOUT. On expiry only the dialog is dismissed and a
        // failure toast shown; the StoreBackup event already posted is not withdrawn.
        responseTimer = new CountDownTimer(TIMEOUT, TIMEOUT) {
            public void onTick(long millisUntilFinished) { }
            public void onFinish() {
                iBase.dismissProgressDialog();
                Toast.makeText(getActivity(), R.string.data_backup_store_fail, Toast.LENGTH_SHORT).show();
            }
        }.start();
    }

    private void cancelBackupTimeoutTimer(){
        if (responseTimer != null)
            responseTimer.cancel();
    }

    /**
     * The password must be non-empty and equal to the confirmation. "abc" with "abc" goes ahead,
     * while "" or "abc" with "abd" clears only the confirmation field and shows a mismatch toast.
     */
    private void makeBackup(){
        String password = pass.getText().toString();

        if (!password.isEmpty() && password.equals(passConfirm.getText().toString())) {
            String file = MediaStorage.getNewBackupPath(getContext());
            UILog.d("-- makeBackup " + file);
            FirebaseController.logEvent(getActivity(), "create_backup");
            iBase.showProgressDialog(getString(R.string.data_backup_create_progress));
            // The timer starts before the event is posted, so a reply that arrives at once still
            // finds a timer to cancel.
            setBackupTimeoutTimer();

            // The EventBus subscriber for StoreBackup receives the target path, the password and
            // both checkbox states.
            EventBus.getDefault().post(new StoreBackup(file, password, cbMedia.isChecked(), cbUploadToDrive.isChecked()));
        } else {
            passConfirm.setText("");
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.acc_passwords_not_equal), Toast.LENGTH_SHORT).show();
        }
    }

    /* ------------------- Menu  -------------------*/

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // No menu item ids are listed for this screen.
        int[] ids = new int[]{};
        iMain.hideMenuItems(menu, ids, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            iBase = (IBaseActivity)activity;
            iMain = (MainInterface)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }

    public void requestStoragePermission(){
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int requestcode = REQUEST_WRITE_STORAGE;

        // On versions below M nothing is requested here, so makeBackup is not reached by this
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UILog.d("-- create backup, requestStoragePermission");
            String[] permissions = { permission };
            requestPermissions(permissions, requestcode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        UILog.d("-- create backup, onRequestPermissionsResult " + requestCode);

        if (requestCode == REQUEST_WRITE_STORAGE) {
            // Only a granted first result starts the backup. A denial or an empty result array
            // does nothing.
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                makeBackup();
        }
    }

    private void requestSignIn(boolean chooseAccount) {
        UILog.d(TAG, "Requesting sign-in");

        // Asks for the email plus the Drive file scope, which limits access to files this app
        // creates or opens.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                        .build();
        client = GoogleSignIn.getClient(getActivity(), signInOptions);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
        // A cached account is reused only when its email is non-empty and the caller did not ask
        // to choose; otherwise the sign-in activity opens.
        if (account != null && !account.getEmail().isEmpty() && !chooseAccount)
            getDriveService(account);
        else
            startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        Log.d(TAG, "onBackPress" + String.valueOf(resultData == null) + String.valueOf(resultCode) + String.valueOf(requestCode));

        // RESULT_OK is -1
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                // A cancel or missing data clears the saved account state, resets the label and
                // shows a no-connection toast.
                if (resultCode == Activity.RESULT_OK && resultData != null)
                    handleSignInResult(resultData);
                else {
                    chooseAccountView.setText(getResources().getString(R.string.data_backup_choose_account));
                    sPref.edit().putBoolean("is_google_logged_in", false).apply();
                    sPref.edit().putString("google_account", "").apply();
                    Toast.makeText(getActivity(), getResources().getString(R.string.data_backup_no_connection), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * getDriveService runs on every success, before the saved-account check below.
     */
    private void handleSignInResult(Intent result) {
        Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(result);

        getAccountTask.addOnSuccessListener(
                account -> { // Signed in successfully
                    Log.d(TAG, "Signed in as " + account.getEmail());
                    getDriveService(account);



                    // The first success in this fragment saves the account. A later success while
                    // an account is saved clears it, signs out and reopens the picker, and the
                    // next success then saves the newly picked account.
                    if (sPref.getBoolean("is_google_logged_in", false) && hasSignedIn) {
                        sPref.edit().putBoolean("is_google_logged_in", false).apply();
                        sPref.edit().putString("google_account", "").apply();
                        client.signOut();
                        requestSignIn(true);
                    } else {
                        chooseAccountView.setText(account.getEmail());
                        sPref.edit().putBoolean("is_google_logged_in", true).apply();
                        sPref.edit().putString("google_account", account.getEmail()).apply();
                    }

                    hasSignedIn = true;
                })
                .addOnFailureListener(
                        exception -> Log.e(TAG, "Unable to sign in.", exception));
    }

    /**
     * The file name is saved as last_uploaded_backup before the network call, so it is set even if
     * the upload fails. The Drive file takes the local file's name and the application/zip type.
     */
    public void upload(String file) {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        java.io.File fileContent = new java.io.File(file);

        String fileName = fileContent.getName();
        fileMetadata.setName(fileName);

        FileContent mediaContent = new FileContent("application/zip", fileContent);
        sPref.edit().putString("last_uploaded_backup", fileName).apply();

        mExecutor.execute(() -> {
            try {
                // Runs on the mExecutor thread and asks only for the id field of the created file,
                // which is then logged.
                com.google.api.services.drive.model.File newFile = driveService.files()
                        .create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();

                UILog.d(TAG, "id: ", newFile.getId());
            } catch (Exception e) {
                e.printStackTrace();
                UILog.e(TAG, "upload exception: ", e.getMessage());
                // Toasts must be shown on the UI thread
                Activity activity = getActivity();
                // The fragment may be detached by the time the upload fails, so the toast is
                // skipped when there is no activity.
                if (activity != null)
                    activity.runOnUiThread(() -> Toast.makeText(activity, activity.getResources().getString(R.string.data_backup_no_connection), Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Returns false only when Drive upload is checked but no account is saved, and then shows a
     * toast saying no account was chosen.
     */
    private boolean isGoogleLoggedIn() {
        if (cbUploadToDrive.isChecked() && !sPref.getBoolean("is_google_logged_in", false)) {
            Toast.makeText(getActivity(), R.string.data_backup_account_not_chosen, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Builds the Drive client for the account with the same file scope used at sign-in. The root
     * URL comes from the drive.root system property and falls back to the library default.
     */
    private void getDriveService(GoogleSignInAccount googleAccount) {
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        getActivity(), Collections.singleton("https://www.googleapis.com/auth/drive.file"));

        credential.setSelectedAccount(googleAccount.getAccount());
        driveService =
                new com.google.api.services.drive.Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("Crysp Drive API Migration")
                        // "drive.root" points the client at another Drive server (a stand-in on this machine)
                        .setRootUrl(System.getProperty("drive.root", Drive.DEFAULT_ROOT_URL))
                        .build();
    }
}
