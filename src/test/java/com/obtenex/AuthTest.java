/*
 * Drives the whole app under Robolectric through AppHost, the way a user would, to check sign-up,
 * login, logout and looking a user up by name. Each test gets a fresh AppHost from the field
 * initializer and fresh EventBus and LocalBroadcastManager singletons before it, and the core is
 * shut down after it. Accounts a test needs are made up front with accounts(), through the core
 * and not through the screens. Screens are driven by setting field text directly and clicking, and
 * each click is followed by settle() so the next check sees the screen the app ended on.
 */
package com.obtenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.obtenex.auth.AuthorizationActivity;
import com.obtenex.contacts.ContactDetailsActivity;
import com.pelravex.core.KryptCore;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(AppTestRunner.class)
public class AuthTest {
    private final AppHost host = new AppHost();

    @Before
    public void freshProcess() throws Exception {
        // each test is a new app process: the libraries' singletons of the last one go with it
        for (Object[] single : new Object[][]{{EventBus.class, "defaultInstance"}, {LocalBroadcastManager.class, "mInstance"}}) {
            Field f = ((Class<?>) single[0]).getDeclaredField((String) single[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void switchOff() {
        // Stops the core this test used so it does not keep running into the next test.
        App.getInstance().getCore().shutdown();
    }

    /** Makes accounts on the stand-in's server; the device stays logged in as the last when login is set. */
    static void accounts(boolean stayLoggedIn, String... logins) {
        KryptCore core = App.getInstance().getCore();
        core.start();
        for (String login : logins) {
            // Logging out first lets each createAccount run from a logged-out core, whatever the
            // previous pass left.
            core.logout(false);
            core.createAccount(login, "Secret123");
        }
        if (!stayLoggedIn) {
            core.logout(false);
        }
        core.stop(1);
    }

    private String text(int id) {
        return App.getInstance().getString(id);
    }

    /**
     * Does not settle: callers type several fields and then settle once through click().
     */
    private void type(int id, String text) {
        ((TextView) host.current().findViewById(id)).setText(text);
    }

    /**
     * Every click settles, so the checks after it see the activity and toasts the click led to.
     */
    private void click(int id) {
        host.current().findViewById(id).performClick();
        host.settle();
    }

    /**
     * Reads the inline error the screen set on a TextInputLayout; the callers wrap it in
     * String.valueOf, so an unset error compares as "null".
     */
    private CharSequence error(int layoutId) {
        return ((TextInputLayout) host.current().findViewById(layoutId)).getError();
    }

    /**
     * Expects the sign-up form to be showing already, because the same acc_sign_up button is
     * clicked to submit it.
     */
    private void signUp(String login, String password, String repeated) {
        type(R.id.acc_username, login);
        type(R.id.acc_pass, password);
        type(R.id.acc_pass_confirm, repeated);
        click(R.id.acc_sign_up);
    }

    private void logIn(String login, String password) {
        type(R.id.acc_username, login);
        type(R.id.acc_pass, password);
        click(R.id.acc_log_in);
    }

    @Test
    public void signUpAndSkipTheDetails() {
        assertTrue(host.launch() instanceof AuthorizationActivity);
        // The launch screen starts on login, so this first click only switches it to the sign-up
        // form; signUp clicks again to submit.
        click(R.id.acc_sign_up);
        signUp("alice", "Secret123", "Secret123");
        // The skip label being visible shows the form moved on to the optional details step.
        assertTrue(host.visibleTexts().contains(text(R.string.la_skip)));
        click(R.id.acc_skip);
        // The message names the activity that was current if the check fails.
        assertTrue(String.valueOf(host.current()), host.current() instanceof MainActivity);
        assertEquals("alice", App.getInstance().getCore().getLogin());
    }

    @Test
    public void signUpAndSetTheDetails() {
        host.launch();
        click(R.id.acc_sign_up);
        signUp("alice", "Secret123", "Secret123");
        type(R.id.acc_name, "Alice Smith");
        type(R.id.acc_phone_number, "+441234567890");
        type(R.id.acc_email, "alice@example.com");
        // Confirming the details step saves them on the account, as read back from the core below.
        click(R.id.acc_confirm);
        assertTrue(String.valueOf(host.current()), host.current() instanceof MainActivity);
        KryptCore core = App.getInstance().getCore();
        assertEquals("Alice Smith", core.getAccountName());
        assertEquals("+441234567890", core.getAccountPhoneNumber());
        assertEquals("alice@example.com", core.getAccountEmail());
    }

    @Test
    public void logInWithDone() {
        accounts(false, "bob");
        host.launch();
        type(R.id.acc_username, "bob");
        type(R.id.acc_pass, "Secret123");
        ((TextView) host.current().findViewById(R.id.acc_pass)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof MainActivity);
    }

    @Test
    public void logOutThenStartAndLogInAgain() {
        accounts(true, "bob");
        host.launch();
        ((BottomNavigationView) host.current().findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_menu);
        host.settle();
        click(R.id.profile_layout);
        click(R.id.logout_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof AuthorizationActivity);
        // An empty login marks the core as logged out.
        assertEquals("", App.getInstance().getCore().getLogin());

        // A second launch after logout must land on the login screen again and not on
        // MainActivity.
        assertTrue(String.valueOf(host.current()), host.launch() instanceof AuthorizationActivity);
        logIn("bob", "Secret123");
        assertTrue(String.valueOf(host.current()), host.current() instanceof MainActivity);
    }

    @Test
    public void verifyUserSaysNotFoundOrShowsTheUser() {
        // alice is created last, so the device stays logged in as alice and bob is another user to
        // look up.
        accounts(true, "bob", "alice");
        host.launch();
        ((BottomNavigationView) host.current().findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_contacts);
        host.settle();
        click(R.id.tab_fab);
        assertTrue(String.valueOf(host.current()), host.current() instanceof ContactDetailsActivity);
        type(R.id.username_input, "nobody");
        click(R.id.verify_username_button);
        // An unknown name gives a toast and no navigation.
        assertEquals(text(R.string.contacts_verification_fail), ShadowToast.getTextOfLatestToast());

        type(R.id.username_input, "bob");
        click(R.id.verify_username_button);
        // A known name is shown in username_view on the same screen.
        assertEquals("bob", ((TextView) host.current().findViewById(R.id.username_view)).getText().toString());
    }

    @Test
    public void logInRefusesAnEmptyUsernameAndAWrongPassword() {
        accounts(false, "bob");
        Activity auth = host.launch();
        logIn("", "Secret123");
        // An empty username is refused with an inline error, and the same activity instance stays
        // current.
        assertEquals(text(R.string.acc_empty_field), String.valueOf(error(R.id.acc_username_layout)));
        assertTrue(host.current() == auth);

        logIn("bob", "Wrong123");
        assertEquals(text(R.string.core_login_failed), ShadowToast.getTextOfLatestToast());
        // A wrong password is refused by the core with a toast, and the password field is cleared.
        assertEquals("", ((TextView) auth.findViewById(R.id.acc_pass)).getText().toString());
        assertTrue(host.current() == auth);
    }

    @Test
    public void signUpRefusesAWeakPasswordATakenNameAndABadEmail() {
        accounts(false, "bob");
        host.launch();
        click(R.id.acc_sign_up);
        // The form is shown once by the click above and every later signUp reuses it; a password
        // without an uppercase letter is refused first.
        signUp("carol", "secret123", "secret123");
        assertEquals(text(R.string.acc_password_uppercase), String.valueOf(error(R.id.acc_pass_layout)));
        signUp("carol", "Secret123", "Secret124");
        assertEquals(text(R.string.acc_passwords_not_equal), String.valueOf(error(R.id.acc_pass_confirm_layout)));

        // A taken name passes the form checks but the core refuses it; the toast carries the name
        // and the form stays on sign-up.
        signUp("bob", "Secret123", "Secret123");
        assertEquals(App.getInstance().getString(R.string.core_login_exists, "bob"), ShadowToast.getTextOfLatestToast());
        assertTrue(host.visibleTexts() + "", host.visibleTexts().contains(text(R.string.la_sign_up)));

        signUp("carol", "Secret123", "Secret123");
        // carol passes sign-up and reaches the details step, where this address is refused with an
        // inline error and the app stays on AuthorizationActivity.
        type(R.id.acc_email, "carol@example");
        click(R.id.acc_confirm);
        assertEquals(text(R.string.core_invalid_email), String.valueOf(error(R.id.acc_email_layout)));
        assertTrue(host.current() instanceof AuthorizationActivity);
    }
}
