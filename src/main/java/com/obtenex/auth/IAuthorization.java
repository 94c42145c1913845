package com.obtenex.auth;

import android.os.Bundle;

/**
 * Host-activity contract that the auth fragments call back into.
 */
interface IAuthorization 
{
	void login(String username, String password);
	boolean isPhoneNumberValid(String phone);
	boolean isEmailValid(String email);
	void onShowMessage(String message);
	void showFragment(String tag, Bundle bundle, int transition);
	void showFragment(String tag);
	void showMainScreen();
}
