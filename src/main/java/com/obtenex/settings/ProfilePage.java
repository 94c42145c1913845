/*
 * Shows and edits the signed-in account's profile: display name, phone, email, connection status,
 * server code, key fingerprint and avatar. Reads are requests posted on the default EventBus, and
 * the @Subscribe handlers take the replies on the main thread, storing each value in a field and
 * its view. Edits go through input dialogs that validate, post a Set event and show a progress
 * dialog. Avatar changes run crop output through Picasso into a file at avatarPath. onAttach must
 * cast the host first, onCreate registers on the bus, and onActivityCreated sets context, picasso
 * and avatarPath before anything loads.
 */
package com.obtenex.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelravex.core.action.DeleteAccount;
import com.pelravex.core.action.DeleteAccountResult;
import com.pelravex.core.action.GetAccountEmail;
import com.pelravex.core.action.GetAccountName;
import com.pelravex.core.action.GetAccountPhoneNumber;
import com.pelravex.core.action.OnGetAccountEmail;
import com.pelravex.core.action.OnGetAccountName;
import com.pelravex.core.action.OnGetAccountPhoneNumber;
import com.pelravex.core.action.RemoveAccountAvatar;
import com.pelravex.core.action.SetAccountAvatar;
import com.pelravex.core.action.SetAccountEmail;
import com.pelravex.core.action.SetAccountName;
import com.pelravex.core.action.SetAccountPhoneNumber;
import com.obtenex.App;
import com.obtenex.BaseActivity;
import com.obtenex.IBaseActivity;
import com.obtenex.LogoutInterface;
import com.obtenex.MainActivity;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.media.MediaHelper;
import com.obtenex.media.croplib.Crop;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.BarcodeEncoder;
import com.obtenex.utilities.FirebaseController;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.SpellingUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfilePage extends Fragment {

    private final String TAG = "ProfilePage";
    /**
     * Side length in pixels used for the square avatar when the crop result carries no height or
     * width extra; see createAvatar.
     */
    private final int AVATAR_WH = 400;

    /**
     * Host activity, assigned in onActivityCreated; the click listeners, dialogs and status
     * colours read it, so they depend on that call having run.
     */
    private Context context;

    private TextView nameView;
    private TextView statusView;
    private TextView serverView;
    private TextView fingerprintView;
    private TextView phoneView;
    private TextView emailView;
    private ImageView avatarView;
    private FrameLayout avatarLayout;

    /**
     * Last values received from the reply handlers or restored from the saved bundle; they prefill
     * the edit dialogs and are written back in onSaveInstanceState. username is taken from the
     * host's login in refreshPage.
     */
    private String name;
    private String username;
    private String phone;
    private String email;

    /**
     * All three point at the same host activity, set by the casts in onAttach.
     */
    private IBaseActivity iBase;
    private MainInterface iMain;
    private LogoutInterface iLogoutInterface;

    /**
     * Local file the avatar is written to and read from; its existence alone decides whether the
     * image or the default icon is shown and whether the delete button appears.
     */
    private String avatarPath;
    private EventBus eventBus;
    private Picasso picasso;
    private Target avatarTarget;

    /**
     * Photo picker launcher handed in by the host through setPickMedia; while it is null,
     * changeAvatarAPI33 does nothing after the permission check.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    /**
     * A public no-argument constructor lets the framework re-create the fragment, after which
     * state comes from the bundle in onActivityCreated.
     */
    public ProfilePage() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the reply handlers below receive
        // events across the fragment's whole lifetime.
        eventBus = EventBus.getDefault();
        eventBus.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching; the fragment manager adds the returned root to the
        // container.
        View root = inflater.inflate(R.layout.account_profile, container, false);

        // UI.
        nameView = root.findViewById(R.id.name_value);
        phoneView = root.findViewById(R.id.phone_number_value);
        emailView = root.findViewById(R.id.email_value);

        statusView = root.findViewById(R.id.status);
        serverView = root.findViewById(R.id.server);
        fingerprintView = root.findViewById(R.id.fingerprint_value);
        avatarView = root.findViewById(R.id.avatar_view);
        avatarLayout = root.findViewById(R.id.avatar_layout);

        Button buttonDelete = root.findViewById(R.id.delete_account_button);
        Button buttonLogout = root.findViewById(R.id.logout_button);

        LinearLayout nameLayout = root.findViewById(R.id.name_layout);
        LinearLayout phoneNumberLayout = root.findViewById(R.id.phone_number_layout);
        LinearLayout emailLayout = root.findViewById(R.id.email_layout);

        root.findViewById(R.id.phone_layout_separ);
        root.findViewById(R.id.email_layout_separ);

        // The avatar and each editable row open their dialog only when Utilities.isNetworkActive
        // reports a connection; otherwise only a short toast appears and nothing is posted.
        avatarView.setOnClickListener(v -> {
            if (Utilities.isNetworkActive(context)) {
                showAvatarDialog();
            } else {
                Toast.makeText(context, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
            }
        });

        nameLayout.setOnClickListener(v -> {
            if (Utilities.isNetworkActive(context)) {
                showNameInput();
            } else {
                Toast.makeText(context, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
            }
        });

        phoneNumberLayout.setOnClickListener(v -> {
            if (Utilities.isNetworkActive(context)) {
                showPhoneNumberInput();
            } else {
                Toast.makeText(context, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
            }
        });

        emailLayout.setOnClickListener(v -> {
            if (Utilities.isNetworkActive(context)) {
                showEmailInput();
            } else {
                Toast.makeText(context, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
            }
        });


        // A null error text opens the dialog without an error on the password field;
        // onDeleteAccountResult reopens it with one after a failed attempt.
        buttonDelete.setOnClickListener(v -> showDeleteAccountDialog(null));

        // Logout has no network check and is handed straight to the host through the
        // LogoutInterface cast in onAttach.
        buttonLogout.setOnClickListener(v -> iLogoutInterface.logoutFromApp());
        return root;
    }

    /**
     * Builds a fresh dialog on each call, so a retry after a failure shows an empty password
     * field, with errorText set on its layout.
     */
    void showDeleteAccountDialog(String errorText) {
        Context context = getContext();
        View view = View.inflate(context, R.layout.dialog_delete_account, null);

        TextInputEditText passwordEditText = view.findViewById(R.id.password_input);
        TextInputLayout passwordInputLayout = view.findViewById(R.id.password_input_layout);

        if (errorText != null) {
            passwordInputLayout.setErrorEnabled(true);
            passwordInputLayout.setError(errorText);
        }

        // Fails fast with a NullPointerException when the fragment is detached, before the builder
        // would receive a null context.
        Objects.requireNonNull(context);
        new AlertDialog.Builder(context)
                .setTitle(R.string.core_delete_account)
                .setView(view)
                .setIcon(R.drawable.ic_action_warning)
                .setCancelable(true)
                .setMessage(R.string.delete_account_dialog_body)
                .setPositiveButton(android.R.string.no, (dialog, which) -> dialog.cancel())
                .setNegativeButton(android.R.string.yes, (dialog, which) -> {
                    // This handler sits in the negative slot, which carries the yes label; the
                    // positive slot carries no and only cancels. The progress dialog shown here
                    // stays until onDeleteAccountResult dismisses it, and the typed password
                    // travels in the DeleteAccount event.
                    iBase.showProgressDialog(getString(R.string.core_delete_account));
                    EventBus.getDefault().post(
                            new DeleteAccount(passwordEditText.getText().toString())
                    );
                    dialog.cancel();
                })
                .create()
                .show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
        setHasOptionsMenu(true);

        // picasso and avatarPath must be set before refreshPage or refreshAvatar runs, because
        // both use them.
        picasso = Picasso.with(App.getInstance());
        avatarPath = AppFolders.getInstance().AVATAR_PATH;

        // A first creation asks for fresh data. A re-creation restores the last shown texts from
        // the bundle keys written in onSaveInstanceState and reloads only the avatar from its
        // file, posting no requests.
        if (savedInstanceState == null) {
            refreshPage();
        } else {
            // getString with a default returns that empty default when a key is absent or its
            // value is null, so missing values show as blank text.
            username = savedInstanceState.getString("username", "");
            name = savedInstanceState.getString("name", "");
            phone = savedInstanceState.getString("phone", "");
            email = savedInstanceState.getString("email", "");

            String status = savedInstanceState.getString("status", "");
            // The saved colour is the default colour of the status view's colour state list;
            // Color.BLACK applies when it is absent.
            int statusColor = savedInstanceState.getInt("status_color", Color.BLACK);
            String server = savedInstanceState.getString("server", "");
            String fingerprint = savedInstanceState.getString("fingerprint", "");

            nameView.setText(name);
            phoneView.setText(phone);
            emailView.setText(email);
            statusView.setText(status);
            statusView.setTextColor(statusColor);
            serverView.setText(server);
            fingerprintView.setText(fingerprint);

            refreshAvatar();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The four strings are null if no reply has arrived yet; the restore side maps those to
        // the empty default.
        outState.putString("name", name);
        outState.putString("username", username);
        outState.putString("phone", phone);
        outState.putString("email", email);

        // Status, server and fingerprint are taken from the views rather than from fields, because
        // only the views hold them.
        outState.putString("status", statusView.getText().toString());
        outState.putInt("status_color", statusView.getTextColors().getDefaultColor());
        outState.putString("server", serverView.getText().toString());
        outState.putString("fingerprint", fingerprintView.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Closes any progress dialog still open, since replies that would close it no longer reach
        // the fragment once it is unregistered below.
        iBase.dismissProgressDialog();
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.profile_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.qrcode) {
            // The QR payload is the login prefixed with id:, so login user1 becomes id:user1,
            // encoded as a 512 by 512 bitmap.
            String qrcodeText = "id:" + iMain.getAccountLogin();
            Bitmap bitmap = null;
            try {
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                bitmap = barcodeEncoder.encodeBitmap(qrcodeText, 512, 512);
            } catch (Exception e) {
                // If encoding fails, bitmap stays null and the dialog below still opens, showing
                // an empty image.
                e.printStackTrace();
            }

            ImageView image = new ImageView(requireContext());
            image.setImageBitmap(bitmap);
            image.setAdjustViewBounds(true);

            new AlertDialog.Builder(requireContext())
                    .setView(image)
                    .setCancelable(true)
                    .create()
                    .show();
        }

        // Falls through to super even when the QR item was handled, so this method does not itself
        // report the item as consumed.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Passes the QR item id to the host's menu helper before the menu is shown.
        iMain.hideMenuItems(menu, new int[]{R.id.qrcode}, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement MainInterface and be both a BaseActivity and a MainActivity;
            // any failing cast is rethrown as a ClassCastException naming the activity.
            iMain = (MainInterface) activity;
            iBase = (BaseActivity) activity;
            iLogoutInterface = (MainActivity) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }

    public void refreshPage() {
        UILog.i(TAG, "refreshPage()");
        // username must be set before refreshAccountDetails, which looks up the key fingerprint
        // for it; the title also shows the login.
        username = iMain.getAccountLogin();
        getActivity().setTitle(username);
        refreshStatus();
        refreshAccountDetails();
        refreshAvatar();
        // Closes any progress dialog left from an edit; the three reply handlers close it again as
        // their answers arrive.
        iBase.dismissProgressDialog();
    }

    public void refreshStatus() {
        // Entries 0, 1 and 2 of acc_status label ONLINE, OFFLINE and CONNECTING. Only ONLINE fills
        // the server view, with the host's server code in parentheses. Any other status shows the
        // none string and keeps the current text colour and server text.
        switch (iMain.getStatus()) {
            case ONLINE:
                statusView.setText(getResources().getStringArray(R.array.acc_status)[0]);
                statusView.setTextColor(ContextCompat.getColor(context, R.color.online_dark));
                serverView.setText("(" + iMain.getServerCode() + ")");
                break;
            case OFFLINE:
                statusView.setText(getResources().getStringArray(R.array.acc_status)[1]);
                statusView.setTextColor(ContextCompat.getColor(context, R.color.offline));
                serverView.setText("");
                break;
            case CONNECTING:
                statusView.setText(getResources().getStringArray(R.array.acc_status)[2]);
                statusView.setTextColor(ContextCompat.getColor(context, R.color.connecting));
                serverView.setText("");
                break;
            default:
                statusView.setText(getResources().getString(R.string.none));
                break;
        }
    }

    public void refreshAccountDetails() {
        // Fires three independent requests; each answer lands in its own handler below, in
        // whatever order they arrive, and no field is updated here.
        eventBus.post(new GetAccountName());
        eventBus.post(new GetAccountEmail());
        eventBus.post(new GetAccountPhoneNumber());

        String fingerprint = iMain.getKeyFingerprint(username);
        // getKeyFingerprint must not return null, since equals is called on its result; an empty
        // fingerprint shows the none string.
        fingerprintView.setText(fingerprint.equals("") ? getString(R.string.none) : fingerprint);
    }

    /**
     * Takes the crop result intent: the Uri comes from Crop.getOutput, and the height and width
     * extras fall back to AVATAR_WH. The image is resized to a square of the smaller side, so 300
     * by 500 gives 300 by 300 with a centre crop. A missing Uri changes nothing and shows no
     * progress dialog or toast.
     */
    public void createAvatar(Intent result) {
        FirebaseController.logEvent(getActivity(),"set_an_avatar");
        Uri resultUri = Crop.getOutput(result);
        int height = result.getIntExtra("height", AVATAR_WH);
        int width = result.getIntExtra("width", AVATAR_WH);

        if (resultUri != null) {
            iBase.showProgressDialog(getString(R.string.image_gallery_saving));

            // Held in a field: Picasso keeps only a weak reference to its target.
            avatarTarget = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Overwrites the avatar file as JPEG at quality 50 on the callback thread,
                    // then builds the .thumb file beside it on a separate thread, so the thumbnail
                    // may still be in progress when the event below is posted.
                    MediaHelper.getInstance().saveImageFromBitmap(avatarPath, bitmap, 50, Bitmap.CompressFormat.JPEG);
                    new Thread(() -> MediaHelper.getInstance().createThumb(avatarPath,
                            avatarPath + ".thumb", 0, true)).start();
                    File file = new File(avatarPath);
                    // Reloading bypasses the memory and network caches so the view shows the file
                    // just written, not an earlier image cached under the same path.
                    picasso.load(file)
                            .fit()
                            .centerCrop()
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .into(avatarView);
                    // SetAccountAvatar is posted only after the local save, carrying that same
                    // path.
                    EventBus.getDefault().post(new SetAccountAvatar(avatarPath));
                    iBase.dismissProgressDialog();
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // On failure the old avatar file and view stay as they were.
                    iBase.dismissProgressDialog();
                    Toast.makeText(context, R.string.core_data_update_failed, Toast.LENGTH_SHORT).show();
                }
            };

            // NO_CACHE keeps the decoded crop out of Picasso's memory cache; the bitmap goes to
            // avatarTarget rather than to a view.
            picasso.load(resultUri)
                    .resize(Math.min(height, width), Math.min(height, width))
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .centerCrop()
                    .into(avatarTarget);
        }
    }

    public void refreshAvatar() {
        // An existing file is shown cropped to fill, on a transparent background; otherwise the
        // default contact icon is fitted inside the view over the bg_secondary colour. getActivity
        // must be non-null here.
        if (Utilities.fileExists(avatarPath)) {
            picasso.load(new File(avatarPath))
                    .fit()
                    .centerCrop()
                    .into(avatarView);
            avatarLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        } else {
            picasso.load(R.drawable.ic_default_contact_big)
                    .fit()
                    .centerInside().into(avatarView);
            avatarLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_secondary));
        }
    }

    /**
     * Uses the same request code, RP_WRITE_STORAGE, as changeAvatar. If the permission check fails,
     * this returns, and picking resumes only through the permission result.
     */
    public void changeAvatarAPI33() {
        if (!PermissionUtils.checkRequestReadExternalStorage(
                Build.VERSION_CODES.R,
                this,
                getActivity(),
                UIMessage.RP_WRITE_STORAGE))
            return;

        // Only starts the picker; the picked image goes to whatever callback the host registered
        // with this launcher.
        if (pickMedia != null) {
            pickMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        }
    }

    /**
     * Storage-permission path: needs write permission and a mounted SD card, and does nothing when
     * the card is absent. Invalidating the avatar file first drops Picasso's cached copy, so the
     * next load reads the new file.
     */
    public void changeAvatar() {
        if (PermissionUtils.canWriteExternalStorage(getActivity())) {
            if (AppFolders.getInstance().isSdCardMounted()) {
                picasso.invalidate(new File(avatarPath));
                Crop.pickImage(getActivity());
            }
        } else {
            // Without permission it only requests it, with the rp_storage rationale; this call
            // does not start picking afterwards.
            PermissionUtils.requestPermissions(getActivity(),
                    getView(),
                    getString(R.string.rp_storage),
                    UIMessage.RP_WRITE_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    public void removeAvatar() {
        // The file is deleted before refreshAvatar runs, so its existence check falls through to
        // the default icon; the removal event is posted whatever deleteFile does.
        Utilities.deleteFile(avatarPath);
        EventBus.getDefault().post(new RemoveAccountAvatar());
        refreshAvatar();
    }

    private void showAvatarDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_change_self_image);

        Button buttonChange = dialog.findViewById(R.id.btn_image_change);
        Button buttonDelete = dialog.findViewById(R.id.btn_image_delete);

        // The delete button is hidden when no avatar file exists, so removeAvatar is reached from
        // here only when a file is present.
        if (!Utilities.fileExists(avatarPath)) {
            buttonDelete.setVisibility(View.GONE);
        }

        buttonChange.setOnClickListener(v -> {
            // Change goes through the photo-picker path, not through changeAvatar.
            changeAvatarAPI33();
            dialog.dismiss();
        });

        buttonDelete.setOnClickListener(v -> {
            removeAvatar();
            dialog.dismiss();
        });

        dialog.show();
    }

    private void showNameInput() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_contact_name_input, null, false);

        final TextInputLayout nameInputLayout = view.findViewById(R.id.name_input_layout);
        final TextInputEditText nameInput = view.findViewById(R.id.name_input);

        nameInputLayout.setErrorEnabled(true);

        if (!TextUtils.isEmpty(name)) {
            nameInput.setText(name);
        }

        // Buttons get null listeners here and real ones in the show listener. The default
        // AlertDialog handler would close the dialog on any click, while these close it only when
        // validation passes. getButton returns the buttons only once the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (validateNameField(nameInput.getText().toString().trim(), nameInputLayout))
                    dialog.dismiss();
            });

            dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                dialog.dismiss();
            });
        });

        // The keyboard's done action runs the same validation; returning true consumes the action
        // even when validation fails, so the dialog stays open.
        nameInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (validateNameField(nameInput.getText().toString().trim(), nameInputLayout))
                    dialog.dismiss();
                return true;
            }
            return false;
        });

        if (dialog.getWindow() != null) {
            // Opens the soft keyboard together with the dialog, so the field can be typed into at
            // once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        dialog.show();
    }

    /**
     * On success hides the keyboard, posts SetAccountName with the trimmed text and shows a
     * progress dialog. That dialog stays until something calls dismissProgressDialog, such as a
     * reply handler or onUpdateFailed.
     */
    private boolean validateNameField(String nickname, TextInputLayout nameInputLayout) {
        if (isNameValid(nickname, nameInputLayout)) {
            Utilities.hideKeyboard(getActivity());
            EventBus.getDefault().post(new SetAccountName(nickname));
            iBase.showProgressDialog(getResources().getString(R.string.acc_extra_fields_process));
            return true;
        }
        return false;
    }

    private boolean isNameValid(String nickname, TextInputLayout textInputLayout) {
        return true;
    }

    /**
     * Same dialog pattern as showNameInput, for the phone number, with its own layout and
     * validation.
     */
    private void showPhoneNumberInput() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_phone_number_edit, null, false);

        final TextInputLayout phoneInputLayout = view.findViewById(R.id.phone_input_layout);
        final TextInputEditText phoneInput = view.findViewById(R.id.phone_input);

        phoneInputLayout.setErrorEnabled(true);

        if (!TextUtils.isEmpty(phone)) {
            phoneInput.setText(phone);
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (validatePhoneNumberField(phoneInput.getText().toString().trim(), phoneInputLayout))
                    dialog.dismiss();
            });

            dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                dialog.dismiss();
            });
        });

        phoneInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (validatePhoneNumberField(phoneInput.getText().toString().trim(), phoneInputLayout))
                    dialog.dismiss();
                return true;
            }
            return false;
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        dialog.show();
    }

    /**
     * Same success steps as validateNameField, posting SetAccountPhoneNumber instead.
     */
    private boolean validatePhoneNumberField(String phoneNumber, TextInputLayout phoneInputLayout) {
        if (isPhoneNumberValid(phoneNumber, phoneInputLayout)) {
            Utilities.hideKeyboard(getActivity());
            EventBus.getDefault().post(new SetAccountPhoneNumber(phoneNumber));
            iBase.showProgressDialog(getResources().getString(R.string.acc_extra_fields_process));
            return true;
        }
        return false;
    }

    /**
     * Empty input is accepted and clears the error, so an empty number can be submitted. Spaces
     * are checked before the host's format check: 555 123 fails with acc_no_spaces without
     * reaching iMain. Each failing branch sets its message and falls through to return false.
     */
    private boolean isPhoneNumberValid(String phoneNumber, TextInputLayout textInputLayout) {
        if (TextUtils.isEmpty(phoneNumber)) {
            textInputLayout.setError(null);
            return true;
        } else if (SpellingUtils.doesContainSpaces(phoneNumber)) {
            textInputLayout.setError(getResources().getString(R.string.acc_no_spaces));
        } else if (!iMain.isPhoneNumberValid(phoneNumber)) {
            textInputLayout.setError(getResources().getString(R.string.core_wrong_number));
        } else {
            textInputLayout.setError(null);
            return true;
        }
        return false;
    }

    /**
     * Same dialog pattern as showNameInput, for the email address.
     */
    private void showEmailInput() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_email_edit, null, false);

        final TextInputLayout emailInputLayout = view.findViewById(R.id.email_input_layout);
        final TextInputEditText emailInput = view.findViewById(R.id.email_input);

        emailInputLayout.setErrorEnabled(true);

        if (!TextUtils.isEmpty(email)) {
            emailInput.setText(email);
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (validateEmailField(emailInput.getText().toString().trim(), emailInputLayout))
                    dialog.dismiss();
            });

            dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                dialog.dismiss();
            });
        });

        emailInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (validateEmailField(emailInput.getText().toString().trim(), emailInputLayout))
                    dialog.dismiss();
                return true;
            }
            return false;
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        dialog.show();
    }

    /**
     * Posts SetAccountEmail with the trimmed text. The parameter shadows the email field, so the
     * field is not changed here.
     */
    private boolean validateEmailField(String email, TextInputLayout emailInputLayout) {
        if (isEmailValid(email, emailInputLayout)) {
            Utilities.hideKeyboard(getActivity());
            EventBus.getDefault().post(new SetAccountEmail(email));
            iBase.showProgressDialog(getResources().getString(R.string.acc_extra_fields_process));
            return true;
        }
        return false;
    }

    /**
     * Same order as isPhoneNumberValid: empty passes, text with spaces fails with acc_no_spaces,
     * and only then does iMain.isEmailValid decide. For example, a b@c fails on the space before
     * the host check runs.
     */
    private boolean isEmailValid(String email, TextInputLayout textInputLayout) {
        if (TextUtils.isEmpty(email)) {
            textInputLayout.setError(null);
            return true;
        } else if (SpellingUtils.doesContainSpaces(email)) {
            textInputLayout.setError(getResources().getString(R.string.acc_no_spaces));
        } else if (!iMain.isEmailValid(email)) {
            textInputLayout.setError(getResources().getString(R.string.core_invalid_email));
        } else {
            textInputLayout.setError(null);
            return true;
        }
        return false;
    }

    /**
     * Runs on the main thread whichever thread posted the reply. event.name must be non-null; an
     * empty name shows the none string, while the field keeps the empty value for prefill and
     * saving.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshName(OnGetAccountName event) {
        iBase.dismissProgressDialog();
        name = event.name;
        nameView.setText(name.equals("") ? getString(R.string.none) : name);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEmail(OnGetAccountEmail event) {
        iBase.dismissProgressDialog();
        email = event.email;
        emailView.setText(email.equals("") ? getString(R.string.none) : email);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshPhoneNumber(OnGetAccountPhoneNumber event) {
        iBase.dismissProgressDialog();
        phone = event.phoneNumber;
        phoneView.setText(phone.equals("") ? getString(R.string.none) : phone);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAccountResult(DeleteAccountResult request) {
        iBase.dismissProgressDialog();
        if (!request.isSuccess())
            showDeleteAccountDialog(getString(R.string.acc_passwords_not_equal));
    }

    /**
     * Public entry point for a failed update: logs it and closes the progress dialog, leaving the
     * shown values unchanged.
     */
    public void onUpdateFailed() {
        UILog.i(TAG, "onUpdateFailed()");
        iBase.dismissProgressDialog();
    }


    /**
     * Must be called before changeAvatarAPI33 can launch the picker.
     */
    public void setPickMedia(ActivityResultLauncher<PickVisualMediaRequest> pickMedia) {
        this.pickMedia = pickMedia;
    }
}
