/*
 * Runs the account sign-up form. It checks a username, a password and a repeated password as the
 * user types and again on submit. Only when all three pass does it post a CreateAccount event on
 * the default EventBus. The host activity, captured in onAttach, supplies navigation through
 * IAuthorization and the progress dialog through IBaseActivity. Posting also arms a 20-second
 * CountDownTimer, and either that timer firing or a call to onSignUpFailed ends the busy state.
 * Lifecycle callbacks pause and restart the timer and keep the logo hidden in landscape.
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
import com.pelravex.core.action.CreateAccount;
import com.obtenex.App;
import com.obtenex.IBaseActivity;
import com.obtenex.R;
import com.obtenex.utilities.SpellingUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;

public class SignUpFragment extends Fragment {

    /**
     * Milliseconds to wait after posting CreateAccount before the sign-up counts as failed; it is
     * also passed as the tick interval, and onTick is empty, so only onFinish matters.
     */
    private static final int TIMEOUT = 20000;
    private static final String TAG = "SignUpFragment";

    private IAuthorization iAuthorization;
    private IBaseActivity iBase;
    /**
     * Set by startTimeoutTimer and cleared to null by cancelTimeoutTimer; onPause and onResume act
     * only while it is non-null.
     */
    private CountDownTimer timeoutTimer;

    private TextInputLayout passwordRepeatedLayout;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    private EditText passwordRepeatedView;
    private EditText usernameView;
    private EditText passwordView;
    private ImageView logoImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.account_registration, container, false);
        setHasOptionsMenu(false);

        usernameLayout = view.findViewById(R.id.acc_username_layout);
        passwordLayout = view.findViewById(R.id.acc_pass_layout);
        passwordRepeatedLayout = view.findViewById(R.id.acc_pass_confirm_layout);
        usernameView = view.findViewById(R.id.acc_username);
        passwordView = view.findViewById(R.id.acc_pass);
        passwordRepeatedView = view.findViewById(R.id.acc_pass_confirm);
        logoImage = view.findViewById(R.id.logo);
        Button signUpBtn = view.findViewById(R.id.acc_sign_up);
        Button logInBtn = view.findViewById(R.id.acc_log_in);

        // Show validation errors under the fields
        usernameLayout.setErrorEnabled(true);
        passwordLayout.setErrorEnabled(true);
        passwordRepeatedLayout.setErrorEnabled(true);

        // The logo is hidden from the start in landscape; onConfigurationChanged applies the same
        // rule on later rotations while this view lives.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            logoImage.setVisibility(View.GONE);
        }

        // Handling button presses
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submitting runs every check again on the current text rather than relying on the
                // errors shown while typing.
                validateEditFields();
            }
        });

        logInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the host to show the log-in screen by its tag, with no arguments and the
                // alpha in-out animation constant.
                iAuthorization.showFragment("ACC_LOG_IN_FRAG", null, UIMessage.ANIMATION_ALPHA_IN_OUT);
            }
        });

        // Handling text change
        usernameView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                // isAdded() guards the call because the validators use getResources(), which
                // throws while the fragment has no context attached.
                if (isAdded()) {
                    isUsernameValid(text.toString().trim());
                }
            }
            @Override public void afterTextChanged(Editable editable) {}
        });

        passwordView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                if (isAdded()) {
                    isPasswordValid(text.toString().trim());
                    // Changing the first password also checks the confirmation against it again,
                    // so the repeat field's mismatch error appears or clears without that field
                    // being edited.
                    isRepeatedPasswordValid(text.toString().trim(), passwordRepeatedView.getText().toString().trim());
                    // The visibility toggle appears once there is text, and afterTextChanged hides
                    // it again when the field becomes empty.
                    passwordLayout.setPasswordVisibilityToggleEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().isEmpty()) {
                    passwordLayout.setPasswordVisibilityToggleEnabled(false);
                }
            }
        });

        passwordRepeatedView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                if(isAdded()) {
                    // Compares against the current first password, trimmed the same way as on
                    // submit.
                    isRepeatedPasswordValid(passwordView.getText().toString().trim(), text.toString().trim());
                    passwordRepeatedLayout.setPasswordVisibilityToggleEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().isEmpty()) {
                    passwordRepeatedLayout.setPasswordVisibilityToggleEnabled(false);
                }
            }
        });

        // Handling keyboard button press
        passwordRepeatedView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action on the last field submits like the sign-up button and
                // is consumed by returning true; any other action returns false and keeps its
                // default handling.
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
        // A pending timeout stops when the screen pauses and starts again in full on resume.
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
        // Dismisses any progress dialog left by signUp so it does not outlive the fragment.
        iBase.dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a visible fragment updates its logo; orientation values other than landscape and
        // portrait leave it as it is.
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
     * Calls all three validators without stopping at the first failure, so every field shows its
     * own error at once. It then focuses the first failing field in screen order (username,
     * password, repeat), or signs up when none fail. Example: username "ab" with matching valid
     * passwords sets the short-username error, focuses the username field and posts nothing.
     */
    private void validateEditFields() {
        // Reset errors
        usernameLayout.setError(null);
        passwordLayout.setError(null);
        passwordRepeatedLayout.setError(null);

        String username = usernameView.getText().toString().trim();
        String password = passwordView.getText().toString().trim();
        String repeatedPassword = passwordRepeatedView.getText().toString().trim();

        // cancel becomes true on any failure, and focusView keeps only the first failing field, so
        // focusView is non-null whenever cancel is true.
        boolean cancel = false;
        View focusView = null;

        if(!isUsernameValid(username)) {
            focusView = usernameView;
            cancel = true;
        }

        if(!isPasswordValid(password)) {
            if (focusView == null) {
                focusView = passwordView;
            }
            cancel = true;
        }

        if(!isRepeatedPasswordValid(password, repeatedPassword)) {
            if (focusView == null) {
                focusView = passwordRepeatedView;
            }
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            signUp(username, password);
        }
    }

    /**
     * Checks run in this order and only the first failure's message is shown. The username is
     * valid only after passing all five, which makes the trimmed length range 3 to 16 inclusive.
     * Example: "ab" stops at the short check, while "abc" passes both length checks and moves on
     * to the SpellingUtils checks.
     */
    private boolean isUsernameValid(String username) {
        if(TextUtils.isEmpty(username)) {
            usernameLayout.setError(getResources().getString(R.string.acc_empty_field));
        } else if(username.length() < 3) {
            usernameLayout.setError(getResources().getString(R.string.acc_username_short));
        } else if(username.length() > 16) {
            usernameLayout.setError(getResources().getString(R.string.acc_username_long));
        } else if(!SpellingUtils.isAlphanumeric(username)) {
            usernameLayout.setError(getResources().getString(R.string.acc_username_alphanumeric));
        } else if(SpellingUtils.doesContainSpaces(username)) {
            usernameLayout.setError(getResources().getString(R.string.acc_no_spaces));
        } else {
            usernameLayout.setError(null);
            return true;
        }
        return false;
    }

    /**
     * Uses the same first-failure scheme: the trimmed length must be 6 to 25 inclusive, and then
     * the SpellingUtils space, uppercase, lowercase and digit checks follow in that order.
     * Example: a 5-character input gets the short message and no later check runs.
     */
    private boolean isPasswordValid(String password) {
        if (TextUtils.isEmpty(password)) {
            passwordLayout.setError(getResources().getString(R.string.acc_empty_field));
        } else if (password.length() < 6) {
            passwordLayout.setError(getResources().getString(R.string.acc_password_short));
        } else if (password.length() > 25) {
            passwordLayout.setError(getResources().getString(R.string.acc_password_long));
        } else if(SpellingUtils.doesContainSpaces(password)) {
            passwordLayout.setError(getResources().getString(R.string.acc_no_spaces));
        } else if(!SpellingUtils.doesContainUppercase(password)) {
            passwordLayout.setError(getResources().getString(R.string.acc_password_uppercase));
        } else if(!SpellingUtils.doesContainLowercase(password)) {
            passwordLayout.setError(getResources().getString(R.string.acc_password_lowercase));
        } else if(!SpellingUtils.doesContainDigits(password)) {
            passwordLayout.setError(getResources().getString(R.string.acc_password_digit));
        } else {
            passwordLayout.setError(null);
            // On success the error area is switched off as well as cleared. A later setError with
            // text turns it back on, because TextInputLayout enables errors automatically for a
            // non-empty message.
            passwordLayout.setErrorEnabled(false);
            return true;
        }
        return false;
    }

    /**
     * An empty repeat is reported before any comparison is made; TextUtils.equals then requires an
     * exact, case-sensitive match with the trimmed first password.
     */
    private boolean isRepeatedPasswordValid(String password, String repeatedPassword) {
        if (TextUtils.isEmpty(repeatedPassword)) {
            passwordRepeatedLayout.setError(getResources().getString(R.string.acc_empty_field));
        } else if (!TextUtils.equals(password, repeatedPassword)) {
            passwordRepeatedLayout.setError(getResources().getString(R.string.acc_passwords_not_equal));
        } else {
            passwordRepeatedLayout.setError(null);
            passwordRepeatedLayout.setErrorEnabled(false);
            return true;
        }
        return false;
    }

    /**
     * Without an active network it only shows a toast. No timer, dialog or event is started, so
     * the user can simply submit again.
     */
    private void signUp(String username, String password) {
        UILog.i(TAG, "signUp()");

        if (Utilities.isNetworkActive(getActivity())) {
            // The timer is armed before the event is posted, so a reply that never arrives still
            // ends the busy state after TIMEOUT.
            startTimeoutTimer();
            Utilities.startAnimation(getActivity(), logoImage, false, true);
            Utilities.hideKeyboard(getActivity());
            iBase.showProgressDialog(getString(R.string.acc_sign_up_process));
            // The last two CreateAccount arguments are passed as null.
            EventBus.getDefault().post(new CreateAccount(username, password, null, null));
        } else {
            Toast.makeText(getActivity(), R.string.acc_sign_up_no_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Public failure path that undoes the busy state set up by signUp: it stops the timer,
     * dismisses the dialog and stops the logo animation. The form keeps the values the user
     * entered.
     */
    public void onSignUpFailed() {
        UILog.i(TAG, "onSignUpFailed()");
        cancelTimeoutTimer();
        iBase.dismissProgressDialog();
        Utilities.stopAnimation(logoImage);
    }

    /**
     * onFinish runs once, TIMEOUT ms after start unless the timer is cancelled. Its toast takes
     * App.getInstance() as context instead of the fragment's activity.
     */
    private void startTimeoutTimer() {
        timeoutTimer = new CountDownTimer(TIMEOUT, TIMEOUT) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                UILog.i(TAG, "Server response timeout");
                Toast.makeText(App.getInstance(), R.string.acc_server_response_timeout, Toast.LENGTH_SHORT).show();
                // Going through onSignUpFailed also sets timeoutTimer to null, so a later onResume
                // does not start the timer again.
                onSignUpFailed();
            }
        }.start();
    }

    private void cancelTimeoutTimer() {
        if (timeoutTimer != null ) {
            timeoutTimer.cancel();
            // A null field tells onPause and onResume that no request is pending.
            timeoutTimer = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement both IBaseActivity and IAuthorization; a failed
            // cast is rethrown with the activity's description in the message.
            iBase = (IBaseActivity) activity;
            iAuthorization = (IAuthorization) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IAuthorization");
        }
    }
}
