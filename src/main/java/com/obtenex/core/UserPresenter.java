/*
 * Prepares per-user state when the Observable is subscribed. App folders are initialized, the
 * account folder is set if the core reports a login, and user settings are initialized. The
 * gallery-save option is then read from preferences, and the emitted Boolean says whether a login
 * exists.
 */
package com.obtenex.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelravex.core.KryptCore;
import com.obtenex.App;
import com.obtenex.media.MediaHelper;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.UserSettings;

import io.reactivex.Observable;

public class UserPresenter {

    private final KryptCore core = App.getInstance().getCore();
    private final SharedPreferences sPrefs = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);

    public Observable<Boolean> initUserSettings() {
        UILog.d("Init user settings");
        return Observable.fromCallable(() -> {
            AppFolders appFolders = AppFolders.getInstance();
            // Folders are initialized before setAccountFolder runs.
            appFolders.init();
            String login = core.getLogin();
            String accountAvatar = core.getAccountAvatar();
            // A null or empty login counts as not authorized and skips the account folder.
            boolean authorized = login != null && !login.isEmpty();
            if (authorized) {
                appFolders.setAccountFolder(login, accountAvatar);
            }
            UserSettings.getInstance().init();
            // The option is off when the preference was never stored.
            MediaHelper.getInstance().toggleSaveToGalleryOption(sPrefs.getBoolean("media_save_to_gallery", false));
            return authorized;
        });
    }
}
