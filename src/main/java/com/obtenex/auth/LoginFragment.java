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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obtenex.App;
import com.obtenex.IBaseActivity;
import com.obtenex.R;
import com.obtenex.utilities.SpellingUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.Utilities;

/**
 * Login form. It validates input locally, sends the login through the host activity, and shows
 * progress until a result arrives or 30 seconds pass.
 */
public class LoginFragment extends Fragment
{
	private static final String TAG = "LoginFragment";
	/**
	 * 30 * 1000 = 30000 ms. This value is both the timer's duration and its tick interval, so only
	 * onFinish matters.
	 */
	private static final int TIMEOUT = 30 * 1000;

	private TextInputLayout usernameLayout;
	private TextInputLayout passwordLayout;
	private TextInputEditText usernameView;
	private TextInputEditText passwordView;
	private ImageView logoImage;

	private IAuthorization iAuthorization;
	private IBaseActivity iBase;
	private CountDownTimer timeoutTimer;
	
	@Override
	public View onCreateView(LayoutInflater inflateLayout, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflateLayout.inflate(R.layout.account_login, container, false);
		setHasOptionsMenu(false);

		usernameLayout = layout.findViewById(R.id.acc_username_layout);
		passwordLayout = layout.findViewById(R.id.acc_pass_layout);
		usernameView = layout.findViewById(R.id.acc_username);
		passwordView = layout.findViewById(R.id.acc_pass);
		logoImage = layout.findViewById(R.id.logo);
		LinearLayout linLayout = layout.findViewById(R.id.acc_login_layout);
		Button login = layout.findViewById(R.id.acc_log_in);
		Button signUp = layout.findViewById(R.id.acc_sign_up);

		// Error areas are enabled up front so that setError messages can be shown.
		usernameLayout.setErrorEnabled(true);
		passwordLayout.setErrorEnabled(true);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			logoImage.setVisibility(View.GONE);
		}
		
		login.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				validateEditFields();
			}
		});

		signUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				iAuthorization.showFragment(
					"ACC_REG_FRAG", null, UIMessage.ANIMATION_ALPHA_IN_OUT);
			}
		});

		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int id, KeyEvent event)
			{
				// Editor actions can arrive after the fragment is detached. validateEditFields
				// needs getResources, which requires the fragment to be attached.
				if (id == EditorInfo.IME_ACTION_DONE && isAdded())
				{
					validateEditFields();
					return true;
				}
				return false;
			}
		});

		passwordView.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s) {
				// Once the field is emptied, the visibility toggle is hidden again.
				if (s.toString().isEmpty())
				{
					passwordLayout.setPasswordVisibilityToggleEnabled(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// Typing shows the visibility toggle. The error area collapses only when no error
				// message is present.
				passwordLayout.setPasswordVisibilityToggleEnabled(true);

				if (passwordLayout.getError() == null)
				{
					passwordLayout.setErrorEnabled(false);
				}
			}
		    public void onTextChanged(CharSequence s, int start, int before, int after) {}
		});

		linLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				Utilities.hideKeyboard(getActivity()); }
		});
		
		return layout;
	}

	@Override
	public void onPause()
	{
		UILog.i(TAG, "onPause");

		// A pending timer stops on pause and starts again in full on resume.
		if (timeoutTimer != null)
		{
			timeoutTimer.cancel();
		}

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (timeoutTimer != null)
		{
			timeoutTimer.start();
		}
	}

	@Override
	public void onDestroy()
	{
		UILog.i(TAG, "onDestroy");

		// The progress dialog belongs to the activity, so it is dismissed here to keep it from
		// outliving the form.
		iBase.dismissProgressDialog();

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		UILog.i(TAG, "onConfigurationChanged");

		super.onConfigurationChanged(configuration);

		// A hidden fragment does not adjust its logo.
		if (!isHidden())
		{
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				logoImage.setVisibility(View.GONE);
			}
			else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				logoImage.setVisibility(View.VISIBLE);
			}
		}
	}

	private void validateEditFields()
	{
		usernameLayout.setError(null);
		passwordLayout.setError(null);
		passwordLayout.setErrorEnabled(false);

		String username = usernameView.getText().toString().trim();
		// Both fields are trimmed, so only interior spaces trigger the no-spaces error.
		String password = passwordView.getText().toString().trim ();
		
		// Both checks always run, so both fields can show errors at once. Focus goes to the first
		// invalid field, the username before the password.
		boolean isUsernameValid = isUsernameValid(username);
		boolean isPasswordValid = isPasswordValid(password);
		View focus = null;
		boolean cancel = false;
		
		if (!isUsernameValid)
		{
			focus = usernameView;
			cancel = true;
		}
		
		if (!isPasswordValid)
		{
			if (focus == null)
			{
				focus = passwordView;
			}
			cancel = true;
		}
		
		if (cancel)
		{
			focus.requestFocus();
		}
		else
		{
			logIn(username, password);
		}
	}

	/**
	 * Checks run in order, empty, then spaces, then alphanumeric, and only the first failure is
	 * shown.
	 */
	private boolean isUsernameValid(final String username) 
	{
		if (TextUtils.isEmpty(username))
		{
			usernameLayout.setError(getResources().getString(R.string.acc_empty_field));
		}
		else if (SpellingUtils.doesContainSpaces(username))
		{
			usernameLayout.setError(getResources().getString(R.string.acc_no_spaces));
		}
		else if (!SpellingUtils.isAlphanumeric(username))
		{
			usernameLayout.setError(getResources().getString(R.string.acc_username_alphanumeric));
		}
		else
		{
			usernameLayout.setError(null);
			return true;
		}
		
		return false;
	}

	private boolean isPasswordValid(final String password)
	{
		if (TextUtils.isEmpty(password))
		{
			passwordLayout.setError(getResources().getString(R.string.acc_empty_field));
		}
		else if (SpellingUtils.doesContainSpaces(password))
		{
			passwordLayout.setError(getResources().getString(R.string.acc_no_spaces));
		}
		else 
		{
			passwordLayout.setError(null);
			return true;
		}
		
		return false;
	}

	public void logIn(String username, String password) 
	{
		// When offline, only a toast is shown. No timer, progress dialog or request is started.
		if (Utilities.isNetworkActive(getActivity()))
		{
			// The timer starts before the request, so a missing response still ends in
			// onLogInFailed after 30 s.
			startTimeoutTimer();

			Utilities.hideKeyboard(getActivity());
			Utilities.startAnimation(getActivity(), logoImage, false, true);
			iBase.showProgressDialog(getString(R.string.acc_login_process));
			iAuthorization.login(username, password);
		}
		else
		{
			Toast.makeText(getActivity(), R.string.core_no_internet, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called both by the activity on a server failure and by the timeout. It clears the password
	 * and ends the progress state.
	 */
	public void onLogInFailed()
	{
		UILog.i(TAG, "onLogInFailed()");

		cancelTimeoutTimer();

		Utilities.stopAnimation(logoImage);
		passwordView.setText("");
		iBase.dismissProgressDialog();
	}

	private void startTimeoutTimer()
	{
		timeoutTimer = new CountDownTimer(TIMEOUT, TIMEOUT)
		{
			public void onTick(long millisUntilFinished) { }

			public void onFinish()
			{
				UILog.i(TAG, "Server response timeout");
				// The toast uses the application context, so it does not depend on this fragment's
				// activity.
				Toast.makeText(App.getInstance(),
						R.string.acc_server_response_timeout, Toast.LENGTH_SHORT).show();
				onLogInFailed();
			}
		};
		timeoutTimer.start();
	}

	private void cancelTimeoutTimer()
	{
		if (timeoutTimer != null)
		{
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	/**
	 * The host activity must implement both IAuthorization and IBaseActivity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			iAuthorization = (IAuthorization) activity;
			iBase = (IBaseActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement IAuthorization");
		}
	}
}
