package com.obtenex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelravex.core.KryptCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README), not one of the tests: starts the app as Android would through AppHost,
 * prints the screen it ends on (activity and visible texts) and saves it as target/start.png.
 * With -Dstart.account=user:password the device has that account logged in (made first if the store
 * has no such account), through the core's own members.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        String account = System.getProperty("start.account");
        if (account != null) {
            logIn(account.split(":", 2));
        }
        AppHost host = new AppHost();
        Activity activity = host.launch();
        System.out.println("== The app stands at: " + (activity == null ? "(no activity)" : activity.getClass().getName()));
        for (String text : host.visibleTexts()) {
            System.out.println("   | " + text);
        }
        if (activity != null) {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                    Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File out = new File("target/start.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("== Screen saved as " + out.getAbsolutePath());
        }
    }

    private static void logIn(String[] account) throws InterruptedException {
        KryptCore core = App.getInstance().getCore();
        core.start();
        core.login(account[0], account[1]);
        waitForLogin(core);
        if (!core.isAuthorized()) {
            core.createAccount(account[0], account[1]);
            waitForLogin(core);
        }
        core.stop(1);
    }

    private static void waitForLogin(KryptCore core) throws InterruptedException {
        for (int i = 0; i < 100 && !core.isAuthorized(); i++) {
            Thread.sleep(20);
        }
    }
}
