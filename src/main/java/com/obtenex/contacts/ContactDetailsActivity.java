/*
 * Shows one contact's details, either for an existing contact or for adding a new one by username.
 * onCreate reads the intent extras and picks which panels are visible. updateContent wires the
 * listeners and loads the avatar, and the avatar callback starts the postponed enter transition.
 * Verifying a username posts a VerifyUser event, shows a progress dialog and starts a timeout. The
 * answer comes back through ContactsActionsReceiver into onUserVerified, so the receiver must be
 * registered while that runs. Adding, renaming and removing are posted as EventBus events.
 * avatarImagePath is shared by avatar loading, add, rename, call, delete and onDestroy.
 */
package com.obtenex.contacts;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelravex.core.Contact;
import com.pelravex.core.ContactsActionsReceiver;
import com.pelravex.core.KryptCoreService;
import com.pelravex.core.VerifyUserResult;
import com.pelravex.core.action.AddContact;
import com.pelravex.core.action.Dial;
import com.pelravex.core.action.ModifyContact;
import com.pelravex.core.action.RemoveContact;
import com.pelravex.core.action.VerifyUser;
import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.call.CallScreenActivity;
import com.obtenex.chat.ChatActivity;
import com.obtenex.contacts.barcode.BarcodeCaptureActivity;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.SpellingUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class ContactDetailsActivity extends LockableActivity implements ContactsActionsReceiver.OnContactsActionsListener {

    private static final String TAG = "ContactDetailsActivity";
    private static final String IMAGE_EXT = ".jpg";
    private static final int BARCODE_READER_REQUEST_CODE = 1;
    /**
     * Time to wait for a verification answer, in milliseconds.
     */
    private static final int TIMEOUT = 75000;

    /**
     * Delivers onUserVerified and onShowMessage to this activity. It is registered in onResume
     * when the core is available and again in updateContent, and unregistered in onPause.
     */
    private ContactsActionsReceiver receiver = new ContactsActionsReceiver(this);

    private TextView vUsername;
    private TextInputEditText vUsernameInput;
    private TextInputLayout lUsernameInput;
    private TextView vName;
    private View btnEditName;

    private View btnCall;
    private View btnChat;
    private View btnDelete;
    private View btnAddContact;
    private TextView vFingerprint;

    /**
     * True while the screen is adding a contact that has not yet been verified. It defaults to
     * true when the extra is missing, and onUserVerified clears it on success.
     */
    private boolean isNew;
    private View lAddContact;
    private View lContactDescription;

    /**
     * Avatar file path. It starts from the intent extra and is rewritten by every setAvatar call.
     */
    String avatarImagePath  = "";

    private CountDownTimer timeoutTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // These flags let the layout extend under the status bar. They are set before
        // super.onCreate.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);

        /////
        // Find views
        //

        vUsername = findViewById(R.id.username_view);
        vUsernameInput = findViewById(R.id.username_input);
        lUsernameInput = findViewById(R.id.username_input_layout);
        vName = findViewById(R.id.name_view);
        btnEditName = findViewById(R.id.name_layout);
        btnCall = findViewById(R.id.btn_call);
        btnChat = findViewById(R.id.btn_start_chat);
        btnDelete = findViewById(R.id.btn_delete);
        btnAddContact = findViewById(R.id.add_contact_button);
        vFingerprint = findViewById(R.id.fingerprint_view);
        lAddContact = findViewById(R.id.add_contact_layout);
        lContactDescription = findViewById(R.id.description_layout);

        View fingerprintLayout = findViewById(R.id.fingerprint_layout);


        /////
        // Get intent data
        //

        String username = getIntent().getStringExtra("contact_username");
        String name = getIntent().getStringExtra("contact_name");
        isNew = getIntent().getBooleanExtra("contact_is_new", true);
        avatarImagePath = getIntent().getStringExtra("contact_avatar");

        if (!isNew) {
            vUsername.setText(username);
            // A missing name falls back to showing the username.
            vName.setText(name == null ? username : name);

            // if contact is not the echo bot enable chat and delete functionality
            if (!TextUtils.equals(username, "#1")) {
                btnChat.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.VISIBLE);
            } else {
                btnEditName.setEnabled(false);
                findViewById(R.id.name_edit_separator).setVisibility(View.GONE);
                findViewById(R.id.name_edit_marker).setVisibility(View.GONE);
                fingerprintLayout.setVisibility(View.GONE);
            }

            // call allowed to all contacts
            btnCall.setVisibility(View.VISIBLE);

            lContactDescription.setVisibility(View.VISIBLE);
        } else {
            // Add mode. A prefilled username is validated later, after the avatar load in
            // updateContent. With no username, the add-contact layout is shown instead.
            lUsernameInput.setErrorEnabled(true);
            if(!TextUtils.isEmpty(username)){
                vUsernameInput.setText(username);
            } else {
                lAddContact.setVisibility(View.VISIBLE);
            }
        }

        // The enter transition waits until the avatar load in updateContent finishes, whether it
        // succeeds or fails.
        ActivityCompat.postponeEnterTransition(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition change = TransitionInflater.from(this).inflateTransition(R.transition.window_slide_under_statusbar);
            // The avatar view is excluded from the window slide, so only the rest of the screen
            // slides.
            change.excludeChildren(R.id.avatar_view, true);
            getWindow().setEnterTransition(change);
            getWindow().setExitTransition(change);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (isCoreAvailable()) receiver.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        receiver.unregister(this);
    }

    @Override
    public void onDestroy() {
        UILog.i(TAG, "onDestroy()");

        // If the shown username is not a saved contact, its avatar file is deleted, so a file for
        // a contact that was never added does not stay on disk.
        if (service != null && service.getContact(vUsername.getText().toString()) == null) {
            if(avatarImagePath != null){
                Utilities.deleteFile(avatarImagePath);
            }
        }
        // Cancelling the timer keeps its onFinish from firing after the screen is gone.
        stopTimeoutTimer();
        super.onDestroy();
    }

    @Override
    public void updateContent() {
        UILog.i(TAG, "updateContent()");

        // Without the core service the screen cannot work, so it closes.
        if (service == null) {
            supportFinishAfterTransition();
            return;
        }

        receiver.register(this);

        if (!isNew) {
            setFingerprint();
        }

        // Both outcomes start the postponed transition and then validate any prefilled username. A
        // failed image load therefore still shows the screen.
        setAvatar(vUsername.getText().toString(), new Callback() {
            @Override
            public void onSuccess() {
                ActivityCompat.startPostponedEnterTransition(ContactDetailsActivity.this);
                checkIfNeedValidation();
            }

            @Override
            public void onError() {
                ActivityCompat.startPostponedEnterTransition(ContactDetailsActivity.this);
                checkIfNeedValidation();
            }
        },avatarImagePath);

        vUsernameInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validateUsernameField();
                return true;
            }
            return false;
        });
        btnEditName.setOnClickListener(v -> showNameInput());
        findViewById(R.id.verify_username_button).setOnClickListener(v -> {
            validateUsernameField();
        });
        btnAddContact.setOnClickListener(v -> addContact());
        findViewById(R.id.scan_qr_button).setOnClickListener(v -> scanQR());
        btnCall.setOnClickListener(v -> startCall());
        btnChat.setOnClickListener(v -> startChat());
        btnDelete.setOnClickListener(v -> showDeleteDialog());
        // Mirrors onBackPressed: the caller receives RESULT_OK with back=true.
        findViewById(R.id.btn_back).setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("back", true);
            setResult(RESULT_OK, intent);
            supportFinishAfterTransition();
        });
    }

    private void setAvatar(String username,String avatarPath) {
        setAvatar(username, null ,avatarPath);
    }

    /**
     * A non-empty avatarPath wins; otherwise the path is ACC_FOLDER + username + ".jpg" (for
     * "anna", ACC_FOLDER + "anna.jpg"). The "#1" contact gets a fixed icon on the primary colour.
     * A missing file gets the default icon, on a service-derived colour for known contacts or on
     * bg_secondary in add mode. The callback may be null.
     */
    private void setAvatar(String username, Callback callback, String avatarPath) {
        FrameLayout avatarLayout = findViewById(R.id.avatar_layout);
        ImageView avatarView = findViewById(R.id.avatar_view);

        if(avatarPath != null && !avatarPath.isEmpty()){
            avatarImagePath  = avatarPath;
        }
        else {
            avatarImagePath = AppFolders.getInstance().ACC_FOLDER + username + IMAGE_EXT;
        }

        Picasso picasso = Picasso.with(App.getInstance());
        RequestCreator requestCreator;

        if (TextUtils.equals(username, "#1")) {
            requestCreator = picasso.load(R.drawable.ic_echo_call_big).fit().centerInside();
            avatarLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        } else {
            if (Utilities.fileExists(avatarImagePath)) {
                requestCreator = picasso.load(new File(avatarImagePath)).fit().centerCrop();
            } else {
                requestCreator = picasso.load(R.drawable.ic_default_contact_big).fit().centerInside();
                if (!isNew)
                    avatarLayout.setBackgroundColor(service.getRandomNumber(vUsername.getText().toString()));
                else
                    avatarLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_secondary));
            }
        }

        requestCreator.into(avatarView, callback);
    }

    private void setFingerprint() {
        String fingerprint = service.getPublicKeyDigest(vUsername.getText().toString());
        // An empty digest is shown as the "none" string.
        fingerprint = fingerprint.equals("") ? getString(R.string.none) : fingerprint;
        vFingerprint.setText(fingerprint);
    }

    private void checkIfNeedValidation() {
        // Validation runs only when the input already holds text.
        if(!TextUtils.isEmpty(vUsernameInput.getText())){
            validateUsernameField();
        }
    }

    private void validateUsernameField() {
        // Hide keyboard
        Utilities.hideKeyboard(this);
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        lUsernameInput.setError(null);
        String username = vUsernameInput.getText().toString().trim();

        // On a valid username, the progress dialog and the timeout start before VerifyUser is
        // posted. Either onUserVerified or the timer then dismisses the dialog.
        if (isUsernameValid(username, lUsernameInput)) {
            showProgressDialog(getResources().getString(R.string.contacts_verifying));
            setTimeoutTimer();
            EventBus.getDefault().post(new VerifyUser(username));
        }
    }

    /**
     * Checks run in this order: empty, spaces, non-alphanumeric, the user's own login, then a
     * clash with any existing contact number. The first failure sets its error and returns false;
     * null contact entries are skipped.
     */
    private boolean isUsernameValid(String username, TextInputLayout textInputLayout) {
        if (TextUtils.isEmpty(username)) {
            textInputLayout.setError(getResources().getString(R.string.acc_empty_field));
        } else if (SpellingUtils.doesContainSpaces(username)) {
            textInputLayout.setError(getResources().getString(R.string.acc_no_spaces));
        } else if (!SpellingUtils.isAlphanumeric(username)) {
            textInputLayout.setError(getResources().getString(R.string.acc_username_alphanumeric));
        } else if (username.equals(service.getLogin())) {
            textInputLayout.setError(getResources().getString(R.string.contacts_add_self));
        } else {
            Contact contacts[] = service.getContacts();
            if (contacts == null || contacts.length == 0) {
                textInputLayout.setError(null);
                return true;
            } else {
                for (Contact contact : contacts) {
                    if (contact != null) {
                        String term = contact.number();
                        if (term.equals(username)) {
                            textInputLayout.setError(getResources().getString(R.string.contacts_duplicate_username));
                            return false;
                        }
                    }
                }
                textInputLayout.setError(null);
                return true;
            }
        }
        // Reached only after one of the first four checks has set an error.
        return false;
    }

    private void showNameInput() {
        View customNameLayout = getLayoutInflater().inflate(R.layout.dialog_contact_name_input, null, false);
        TextInputLayout textInputLayout = customNameLayout.findViewById(R.id.name_input_layout);
        TextInputEditText editText = customNameLayout.findViewById(R.id.name_input);
        textInputLayout.setErrorEnabled(true);

        String name = vName.getText().toString();
        if (!TextUtils.isEmpty(name)) editText.setText(name);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(customNameLayout)
                .setPositiveButton(android.R.string.ok, null) //Set to null. We override the onclick
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // Dialog buttons exist only once the dialog is shown, so their listeners are attached
        // here. OK dismisses only when updateName accepts the name, so an invalid name keeps the
        // dialog open with its error.
        dialog.setOnShowListener(dialogInterface -> {
            // Positive button is clicked to close view
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (updateName(editText.getText().toString().trim(), textInputLayout)) {
                    dialog.dismiss();
                }
            });

            // Negative button is clicked to close dialog
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
                dialog.dismiss();
            });
        });

        // The keyboard's Done key follows the same accept-then-dismiss rule as OK.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (updateName(editText.getText().toString().trim(), textInputLayout)) {
                    dialog.dismiss();
                }
                return true;
            }
            return false;
        });

        if (dialog.getWindow() != null) {
            // Asks for the keyboard to be visible as soon as the dialog opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        dialog.show();
    }

    /**
     * Only the display name changes: the contact is found by its old name and keeps its username.
     */
    private boolean updateName(String name, TextInputLayout textInputLayout) {
        String oldName = vName.getText().toString();
        String username = vUsername.getText().toString();
        if (isNameValid(name, oldName, textInputLayout)) {
            // The shown name changes before the event is posted, so the next rename uses it as
            // oldName.
            vName.setText(name);
            EventBus.getDefault().post(new ModifyContact(oldName, name, username, avatarImagePath));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only another contact's name counts as a duplicate. Renaming "Bob" to "Bob" passes, because
     * the entry named "Bob" equals oldName and is skipped.
     */
    private boolean isNameValid(String name, String oldName, TextInputLayout textInputLayout) {
        if (TextUtils.isEmpty(name)) {
            textInputLayout.setError(getResources().getString(R.string.acc_empty_field));
            return false;
        } else {
            Contact contacts[] = service.getContacts();
            if (contacts == null || contacts.length == 0) {
                textInputLayout.setError(null);
                return true;
            } else {
                for (Contact contact : contacts) {
                    if (contact != null) {
                        String term = contact.name();
                        if (!term.equals(oldName) && term.equals(name)) {
                            textInputLayout.setError(getResources().getString(R.string.contacts_duplicate_name));
                            return false;
                        }
                    }
                }
                textInputLayout.setError(null);
                return true;
            }
        }
    }

    private void scanQR() {
        Intent intent = new Intent(App.getInstance(), BarcodeCaptureActivity.class);
        startActivityForResult(setSkipPin(intent), BARCODE_READER_REQUEST_CODE);
    }

    private void addContact() {
        // Does nothing but log while the activity is finishing.
        if (!isFinishing()) {
            String name = vName.getText().toString();
            String username = vUsername.getText().toString();
            // The name comes from vName, which onUserVerified fills in add mode. If it is empty, a
            // hint is shown and nothing is posted.
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(this, R.string.contacts_name_hint, Toast.LENGTH_SHORT).show();
            } else {
                EventBus.getDefault().post(new AddContact(name, username, avatarImagePath));
                supportFinishAfterTransition();
            }
        } else {
            UILog.d(TAG, "activity is finishing");
        }
    }

    private void startCall() {

        // A call is refused while another call is running or while the service is not ONLINE.
        if (service.isCallRunning()) {
            Toast.makeText(this, R.string.warning_active_call, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!service.getStatus().equals(KryptCoreService.Status.ONLINE)) {
            Toast.makeText(this, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
            return;
        }

        // The dial starts before the call screen opens. REORDER_TO_FRONT brings an existing call
        // screen forward rather than stacking a new one.
        service.dial(new Dial(new String[] {vUsername.getText().toString()}));

        Intent intent = new Intent(this, CallScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("call_is_incoming", false);
        intent.putExtra("caller_username", vUsername.getText().toString());
        intent.putExtra("contact_avatar", avatarImagePath);

        startActivity(setSkipPin(intent));
    }

    private void startChat() {
        // The chat id returned by openChat is handed to ChatActivity as extra_chat_id.
        int chatId = service.openChat(new String[] {vUsername.getText().toString()});

        Intent intent = new Intent(this, ChatActivity.class);
        intent.setAction("action_chat");
        intent.putExtra("extra_chat_id", chatId);

        startActivity(setSkipPin(intent));
    }

    private void showDeleteDialog() {
        String username = vUsername.getText().toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The positive slot is labelled "no" and only cancels. The negative slot is labelled "yes"
        // and removes the contact.
        builder.setTitle(String.format(getResources().getString(R.string.contacts_delete_contact_title), username))
                .setIcon(R.drawable.ic_action_warning)
                .setCancelable(true)
                .setMessage(String.format(getResources().getString(R.string.contacts_delete_contact_confirm), username))
                .setPositiveButton(android.R.string.no,
                        (dialog, id) -> dialog.cancel())
                .setNegativeButton(android.R.string.yes,
                        (dialog, id) -> {
                            EventBus.getDefault().post(new RemoveContact(username));
                            // Picasso's cached image for the file is dropped before the file is
                            // deleted, so a stale avatar is not reused.
                            Picasso.with(App.getInstance()).invalidate(new File(avatarImagePath));
                            Utilities.deleteFile(avatarImagePath);
                            supportFinishAfterTransition();
                            dialog.cancel();
                        });
        builder.create().show();
    }

    private void setTimeoutTimer() {
        // Interval equals the total, so only onFinish does work. TIMEOUT is in milliseconds: 75000
        // is 75 s. A timer still running from an earlier check is cancelled first.
        stopTimeoutTimer();
        timeoutTimer = new CountDownTimer(TIMEOUT, TIMEOUT) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // A timeout only informs the user and hides the dialog. A later matching
                // onUserVerified is still handled.
                UILog.i(TAG, "Server response timeout");
                Toast.makeText(ContactDetailsActivity.this, R.string.acc_server_response_timeout, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }
        }.start();
    }

    private void stopTimeoutTimer() {
        if (timeoutTimer != null) timeoutTimer.cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BARCODE_READER_REQUEST_CODE) {
            // Only a successful scan with data fills the field. Every "id:" in the scanned text is
            // removed, so "id:alice" becomes "alice".
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    String username = barcode.displayValue.replace("id:", "");
                    vUsernameInput.setText(username);
                    // Without the core, the field is filled but not verified here.
                    if (isCoreAvailable()) validateUsernameField();
                }
            }
        }
    }

    @Override
    public void onUserVerified(VerifyUserResult result, String username, String avatarName, String name) {

        UILog.i(TAG, "onUserVerified(): " + result.isSuccess() + ", username: " + username);

        /////
        // Verify if ContactDetailsActivity is the final destination of the intent.
        //

        if (username.equals(vUsernameInput.getText().toString().trim())) {

            // Answers for other usernames are ignored; a matching answer stops the timeout.
            stopTimeoutTimer();

            if (result.isSuccess()) {

                if (isNew) btnAddContact.setVisibility(View.VISIBLE);

                lContactDescription.setVisibility(View.VISIBLE);
                lUsernameInput.setVisibility(View.GONE);

                // isNew is cleared before setAvatar, so the avatar background uses the service
                // colour for known contacts.
                isNew = false;

                // Both counts come from contact names. An empty name shows the username with a
                // suffix. With "bob" and "bob(2)" already stored, the count is 2, so the new name
                // is shown as "bob(3)".
                int usernameCoincidenceCnt = nameCoincidenceCnt(username);
                int nameCoincidenceCnt = nameCoincidenceCnt(name);

                vName.setText(name.isEmpty()
                        ? username + (usernameCoincidenceCnt == 0 ? "" : "(" + String.valueOf(usernameCoincidenceCnt + 1) + ")")
                        : name + (nameCoincidenceCnt == 0 ? "" : "(" + String.valueOf(nameCoincidenceCnt + 1) + ")"));
                vUsername.setText(username);

                // A non-empty avatarName is resolved under ACC_FOLDER. An empty string makes
                // setAvatar fall back to the username's .jpg.
                setAvatar(username, (avatarName != null && !avatarName.isEmpty() ? AppFolders.getInstance().ACC_FOLDER + avatarName : ""));
                setFingerprint();

                lAddContact.setVisibility(View.GONE);
            } else if (result.isNotFound()) {
                Toast.makeText(ContactDetailsActivity.this, R.string.contacts_verification_fail, Toast.LENGTH_SHORT).show();
            } else if (result.isFailed()) {
                Toast.makeText(ContactDetailsActivity.this, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
            }

            dismissProgressDialog();
        }
    }

    @Override
    public void onShowMessage(String message) {
        Toast.makeText(ContactDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Counts contacts whose name equals the given name or contains name + "(". For "bob", the
     * names "bob", "bob(2)" and "bobby" give 2.
     */
    private int nameCoincidenceCnt(String name) {
        int coincidences = 0;
        Contact[] contacts = service.getContacts();
        if (contacts == null) return coincidences;
        for (Contact contact : contacts) {
            if (contact != null && (contact.name().equals(name) || contact.name().contains(name + "("))) {
                coincidences++;
            }
        }
        return coincidences;
    }

    @Override
    public void onBackPressed() {
        // The caller receives RESULT_OK with back=true before the normal back handling.
        Intent intent = new Intent();
        intent.putExtra("back", true);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
}
