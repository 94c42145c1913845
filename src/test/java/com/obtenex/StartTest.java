package com.obtenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obtenex.auth.AuthorizationActivity;
import com.pelravex.core.KryptCore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallEndsOnTheLoginScreen() {
        Activity screen = new AppHost().launch();
        assertTrue(String.valueOf(screen), screen instanceof AuthorizationActivity);
    }

    @Test
    public void loggedInAccountEndsOnTheMainScreen() throws Exception {
        KryptCore core = App.getInstance().getCore();
        core.start();
        core.createAccount("alice", "Secret123");
        for (int i = 0; i < 100 && !core.isAuthorized(); i++) {
            Thread.sleep(20);
        }
        core.stop(1);
        assertEquals("alice", core.getLogin());

        Activity screen = new AppHost().launch();
        assertTrue(String.valueOf(screen), screen instanceof MainActivity);
    }
}
