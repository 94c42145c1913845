/*
 * Collects optional account extras after sign-up: a phone number, an email and a name, any of
 * which may be left empty. Phone and email are checked as the user types and again on confirm,
 * with the validity rules delegated to the host's IAuthorization; the name is never validated.
 * When all three are empty, or on skip, the host is asked to show the main screen. Otherwise one
 * EventBus event is posted for each non-empty field under a single 20-second timeout, which, like
 * onDataSetFailed, ends the busy state. Lifecycle callbacks pause and restart that timer and hide
 * the logo in landscape.
 */
package com.obtenex.auth;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.pelravex.core.action.SetAccountEmail;
import com.pelravex.core.action.SetAccountName;
import com.pelravex.core.action.SetAccountPhoneNumber;
import com.obtenex.App;
import com.obtenex.IBaseActivity;
import com.obtenex.R;
import com.obtenex.utilities.SpellingUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;

public class SignUpSecondaryFragment extends Fragment {

    private IAuthorization iAuthorization;
    private IBaseActivity iBaseActivity;
    private CountDownTimer timeoutTimer;

    private TextInputLayout phoneNumberLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout nameLayout;
    private EditText phoneNumberView;
    private EditText emailView;
    private EditText nameView;
    private ImageView logoImage;

    /**
     * Set true once setAccountExtras gets past the network check; nothing in this class sets it
     * back to false, and isAccountExtrasSet exposes it.
     */
    private boolean accountExtrasSet = false;

    /**
     * Milliseconds to wait after posting the extras before onDataSetFailed runs.
     */
    private static final int TIMEOUT = 20000;
    private static final String TAG = "SignUpSecondaryFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_registration_secondary, container, false);

        phoneNumberLayout = view.findViewById(R.id.acc_phone_number_layout);
        emailLayout = view.findViewById(R.id.acc_email_layout);
        nameLayout = view.findViewById(R.id.acc_name_layout);
        phoneNumberView = view.findViewById(R.id.acc_phone_number);
        emailView = view.findViewById(R.id.acc_email);
        nameView = view.findViewById(R.id.acc_name);
        logoImage = view.findViewById(R.id.logo);
        Button confirmBtn = view.findViewById(R.id.acc_confirm);
        Button skipBtn = view.findViewById(R.id.acc_skip);

        // Show validation errors under the fields
        phoneNumberLayout.setErrorEnabled(true);
        emailLayout.setErrorEnabled(true);
        nameLayout.setErrorEnabled(true);

        // Hidden from the start in landscape; onConfigurationChanged applies the same rule on
        // later rotations.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            logoImage.setVisibility(View.GONE);
        }

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateEditFields();
            }
        });

        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping sends no events and runs no validation.
                iAuthorization.showMainScreen();
            }
        });

        // Handling text change
        phoneNumberView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                if(isAdded()) {
                    // isAdded() guards the call because the validators use getResources(), which
                    // throws while the fragment has no context attached.
                    isPhoneNumberValid(text.toString().trim());
                }
            }

            @Override public void afterTextChanged(Editable editable) {}
        });

        emailView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                if (isAdded()) {
                    isEmailValid(text.toString().trim());
                }
            }

            @Override public void afterTextChanged(Editable editable) {}
        });

        // Handling keyboard button press
        emailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the email field submits like the confirm button; other actions return
                // false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE && isAdded()) {
                    validateEditFields();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        // A pending timeout stops here and starts again in full on resume.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (timeoutTimer != null) {
            timeoutTimer.start();
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses any progress dialog shown by setAccountExtras so it does not outlive the
        // fragment.
        iBaseActivity.dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a visible fragment updates the logo; other orientation values leave it unchanged.
        if(!isHidden()) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                logoImage.setVisibility(View.GONE);
            }
            else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                logoImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both validators always run, so each field shows its own error, and focus goes to the first
     * failing field, phone before email. Example: with all three fields empty both validators
     * pass, and the host shows the main screen without any network check.
     */
    private void validateEditFields() {
        // Reset errors
        phoneNumberLayout.setError(null);
        emailLayout.setError(null);
        // The name's error is cleared here, but no check ever sets it.
        nameLayout.setError(null);

        String phoneNumber = phoneNumberView.getText().toString().trim();
        String email = emailView.getText().toString().trim();
        String name = nameView.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        if (!isPhoneNumberValid(phoneNumber)) {
            focusView = phoneNumberView;
            cancel = true;
        }

        if (!isEmailValid(email)) {
            if (focusView == null) {
                focusView = emailView;
            }
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(name)) {
            iAuthorization.showMainScreen();
        } else {
            setAccountExtras(phoneNumber, email, name);
        }
    }

    /**
     * Empty counts as valid and returns before touching the error, matching the optional field. A
     * non-empty number is valid only if the host's isPhoneNumberValid accepts it.
     */
    private boolean isPhoneNumberValid(String phoneNumber) {
        if(TextUtils.isEmpty(phoneNumber)) {
            return true;
        } else if (!iAuthorization.isPhoneNumberValid(phoneNumber)) {
            phoneNumberLayout.setError(getResources().getString(R.string.core_wrong_number));
        } else {
            phoneNumberLayout.setError(null);
            return true;
        }
        return false;
    }

    /**
     * Empty is valid. Otherwise the space check runs first and then the host's isEmailValid, and
     * only the first failure's message is shown.
     */
    private boolean isEmailValid(String email) {
        if (TextUtils.isEmpty(email)) {
            return true;
        } else if (SpellingUtils.doesContainSpaces(email)) {
            emailLayout.setError(getResources().getString(R.string.acc_no_spaces));
        } else if (!iAuthorization.isEmailValid(email)) {
            emailLayout.setError(getResources().getString(R.string.core_invalid_email));
        } else {
            emailLayout.setError(null);
            return true;
        }
        return false;
    }

    /**
     * Public, and it skips validation itself. With a network it marks the extras as set, starts
     * the busy state and one timer, then posts a separate event for each non-empty value in the
     * order email, phone, name. Without a network it only shows a toast and leaves
     * accountExtrasSet unchanged.
     */
    public void setAccountExtras(String phoneNumber, String email, String name) {
        UILog.i(TAG, "setAccountExtras()");

        if (Utilities.isNetworkActive(getActivity())) {
            accountExtrasSet = true;
            Utilities.startAnimation(getActivity(), logoImage, false, true);
            Utilities.hideKeyboard(getActivity());
            iBaseActivity.showProgressDialog(getResources().getString(R.string.acc_extra_fields_process));
            startTimeoutTimer();

            if(!TextUtils.isEmpty(email)) {
                EventBus.getDefault().post(new SetAccountEmail(email));
            }
            if(!TextUtils.isEmpty(phoneNumber)) {
                EventBus.getDefault().post(new SetAccountPhoneNumber(phoneNumber));
            }
            if(!TextUtils.isEmpty(name)) {
                EventBus.getDefault().post(new SetAccountName(name));
            }
        } else {
            Toast.makeText(getActivity(), R.string.acc_sign_up_no_connection, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isAccountExtrasSet() {
        return accountExtrasSet;
    }

    /**
     * Public failure path: it stops the timer, dismisses the dialog and stops the logo animation,
     * while accountExtrasSet stays as it was.
     */
    public void onDataSetFailed() {
        UILog.i(TAG, "onDataSetFailed()");
        cancelTimeoutTimer();
        iBaseActivity.dismissProgressDialog();
        Utilities.stopAnimation(logoImage);
    }

    /**
     * onTick is empty, so only onFinish matters. It fires once, TIMEOUT ms after start unless
     * cancelled, and goes through onDataSetFailed, which sets the field to null so onResume does
     * not start the timer again.
     */
    private void startTimeoutTimer() {
        timeoutTimer = new CountDownTimer(TIMEOUT, TIMEOUT) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                UILog.i(TAG, "Server response timeout");
                Toast.makeText(App.getInstance(), R.string.acc_server_response_timeout, Toast.LENGTH_SHORT).show();
                onDataSetFailed();
            }
        }.start();
    }

    private void cancelTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            // A null field tells onPause and onResume that no request is pending.
            timeoutTimer = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement both IBaseActivity and IAuthorization; a failed cast is
            // rethrown with the activity's description in the message.
            iBaseActivity = (IBaseActivity) activity;
            iAuthorization = (IAuthorization) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IAuthorization");
        }
    }
}
