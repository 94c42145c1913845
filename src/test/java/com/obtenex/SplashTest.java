/*
 * Checks what the splash screen's view model publishes as the user's auth status: NOT_AUTHORIZED
 * on a fresh start, then AUTHORIZED once an account has been created through the app's core. Both
 * starts share one AppHost. splashStatus launches MainActivity, takes the first child fragment of
 * the navigation host, and reads the view model's LiveData through its package-private getter by
 * reflection. It then finishes the activity and calls settle() before returning the value.
 */
package com.obtenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.obtenex.core.constants.UserAuthStatus;
import com.obtenex.databinding.FragmentSplashBinding;
import com.obtenex.screens.splash.SplashFragment;
import com.obtenex.screens.splash.SplashViewModel;
import com.pelravex.core.KryptCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(AppTestRunner.class)
public class SplashTest {

    /** Starts the second start's activity and answers the status its splash published. */
    private static Object splashStatus(AppHost host) throws Exception {
        Activity screen = host.start(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "com.obtenex.screens.MainActivity"));
        // The splash is expected to be the navigation host's first child fragment; get(0) throws
        // if the host has no children yet.
        Fragment splash = ((AppCompatActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getFragments().get(0);
        assertTrue(splash instanceof SplashFragment);
        assertTrue(DataBindingUtil.getBinding(splash.getView()) instanceof FragmentSplashBinding);
        // the view model keeps its status to itself (package-private), as the fragment observes it
        Method status = SplashViewModel.class.getDeclaredMethod("getUserAuthStatusData");
        status.setAccessible(true);
        // The provider is scoped to the fragment, so it returns the instance already in that
        // fragment's store if one was made there.
        Object vm = new ViewModelProvider(splash).get(SplashViewModel.class);
        // getValue reads the current value without observing, and gives null if nothing has been
        // published yet.
        Object value = ((LiveData<?>) status.invoke(vm)).getValue();
        // The value is read before finish(), so it reflects the status while the screen was live.
        screen.finish();
        host.settle();
        return value;
    }

    @Test
    public void splashPublishesTheAuthStatus() throws Exception {
        AppHost host = new AppHost();
        assertEquals(UserAuthStatus.NOT_AUTHORIZED, splashStatus(host));

        KryptCore core = App.getInstance().getCore();
        // The account is created between the two starts, so only the second splash should see it.
        core.createAccount("alice", "Secret123");
        assertEquals(UserAuthStatus.AUTHORIZED, splashStatus(host));
    }
}
