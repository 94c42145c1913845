package com.obtenex.auth;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelravex.core.AuthActionsReceiver;
import com.pelravex.core.action.Login;
import com.obtenex.BaseActivity;
import com.obtenex.MainActivity;
import com.obtenex.R;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;

/**
 * Swaps the login, sign-up and secondary sign-up fragments in content_frame. It receives auth
 * results through AuthActionsReceiver and moves to MainActivity on success.
 */
public class AuthorizationActivity extends BaseActivity implements AuthActionsReceiver.OnAuthActionsListener,
	IAuthorization
{
	private static final String TAG = "AuthorizationActivity";

	private Fragment currentFragment;

	private AuthActionsReceiver receiver = new AuthActionsReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorization);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();

		// If the core is unavailable at resume, registration waits for updateContent, which
		// registers the receiver itself.
		if (isCoreAvailable())
		{
			receiver.register(this);
		}
	}

	@Override
	public void onPause()
	{
		receiver.unregister(this);

		super.onPause();
	}

	/**
	 * Fragment transactions are never added to the back stack, so Back closes the whole activity.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
	}
	
	@Override
	public void updateContent()
	{
		UILog.i(TAG, "updateContent()");
		receiver.register(this);

		showFragment("ACC_LOG_IN_FRAG");
	}

	@Override
	public void login(String username, String password) {
		UILog.i(TAG, "login(): " + username);
		EventBus.getDefault().post(new Login(username, password));
	}

	@Override
	public void showFragment(String tag, Bundle bundle, int transition)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Utilities.setTransactionAnimation(transaction, transition);
		
		// For an unknown tag, nothing is committed and currentFragment keeps its previous value.
		switch (tag)
		{
			case "ACC_LOG_IN_FRAG":
			{
				currentFragment = new LoginFragment();
				break;
			}
			case "ACC_REG_FRAG":
			{
				currentFragment = new SignUpFragment();
				break;
			}
			case "ACC_REG_SEC_FRAG":
			{
				currentFragment = new SignUpSecondaryFragment();
				break;
			}
			default:
				return;
		}

		// When the instance is not alive, currentFragment is still replaced but never added. In
		// that case isCurrentFragment reports false for every tag.
		if (isInstanceAlive())
		{
			currentFragment.setArguments(bundle);
			transaction.replace(R.id.content_frame, currentFragment, tag);
			transaction.commit();
		}
	}

	@Override
	public void showFragment(String tag)
	{
		// Uses null arguments and ANIMATION_NO_ANIMATION as the transition for setTransactionAnimation.
		this.showFragment(tag, null, UIMessage.ANIMATION_NO_ANIMATION);
	}

	@Override
	public void showMainScreen()
	{
		UILog.i(TAG, "showMainScreen()");

		Intent intent = new Intent(this, MainActivity.class);
		// The launching intent's extras are carried over to MainActivity.
		intent.putExtras(getIntent());
		this.startActivity(intent);
		this.finish();
	}

	@Override
	public void onUserAuthorized()
	{
		UILog.i(TAG, "onUserAuthorized()");

		// A successful authorization during sign-up continues to the secondary step. On the login
		// screen it opens the main screen. On any other screen it is ignored.
		if (isCurrentFragment("ACC_REG_FRAG"))
		{
			this.showFragment("ACC_REG_SEC_FRAG");
		}
		else if (isCurrentFragment("ACC_LOG_IN_FRAG"))
		{
			this.showMainScreen();
		}
	}

	@Override
	public void onLoginFailed(String reason)
	{
		UILog.i(TAG, "onLoginFailed()");

		if (isCurrentFragment("ACC_LOG_IN_FRAG"))
		{
			LoginFragment fragment = (LoginFragment) getSupportFragmentManager()
				.findFragmentByTag("ACC_LOG_IN_FRAG");

			fragment.onLogInFailed();
		}
	}

	@Override
	public void onRegistrationFailed(String message)
	{
		UILog.i(TAG, "onSignUpFailed()");

		if (isCurrentFragment("ACC_REG_FRAG"))
		{
			SignUpFragment fragment = (SignUpFragment) getSupportFragmentManager()
					.findFragmentByTag("ACC_REG_FRAG");

			fragment.onSignUpFailed();
		}
	}

	@Override
	public void onAccountDetailsSet(boolean success)
	{
		UILog.i(TAG, "onAccountDetailsSet(): " + success);

		if (isCurrentFragment("ACC_REG_SEC_FRAG"))
		{
			SignUpSecondaryFragment fragment = (SignUpSecondaryFragment)
					getSupportFragmentManager().findFragmentByTag("ACC_REG_SEC_FRAG");

			// The main screen opens only when the server reports success and the fragment confirms
			// its extras are set.
			if (success && fragment.isAccountExtrasSet())
			{
				this.showMainScreen();
			}
			else
			{
				fragment.onDataSetFailed();
			}
		}
	}

	@Override
	public void onShowMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean isEmailValid(String email) {
		// Returns false whenever the service is not bound.
		return service != null && service.isEmail(email);
	}

	@Override
	public boolean isPhoneNumberValid(String phone) {
		return service != null && service.isPhoneNumber(phone);
	}
	
	/**
	 * Both checks are needed: the field holds the last fragment created, and the FragmentManager
	 * confirms it is attached under that tag. commit() runs asynchronously, so the check fails
	 * until the transaction executes.
	 */
	private boolean isCurrentFragment(String tag)
	{
		return currentFragment != null && currentFragment.equals(
			getSupportFragmentManager().findFragmentByTag(tag));
	}
}
