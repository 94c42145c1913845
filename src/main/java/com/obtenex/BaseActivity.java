/*
 * Abstract base for activities that work through the background MainService. It registers on
 * EventBus and records the core's state when created. On each resume it starts the service if
 * needed and binds it, and it unbinds and unregisters when destroyed. Subclasses implement
 * updateContent, which runs once two asynchronous conditions both hold: the service is bound and
 * the core is initialized. Whichever condition arrives second triggers the call. The class also
 * shows and dismisses a single progress dialog.
 */
package com.obtenex;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.pelravex.core.ServiceManager;
import com.pelravex.core.action.OnCoreInitialized;
import com.obtenex.media.MediaHelper;
import com.obtenex.ui.ThemeUtils;
import com.obtenex.utilities.UILog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity implements IBaseActivity {

    private ProgressDialog progressDialog;
    /**
     * True from onCreate or onResume until onStop; subclasses read it through isInstanceAlive.
     */
    private boolean isInstanceAlive;
    private ServiceManager serviceManager;
    /**
     * Seeded from the core at creation and set true by the first OnCoreInitialized event; nothing
     * resets it to false.
     */
    private boolean isCoreInitialized;

    protected MainService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.setTheme(this);
        super.onCreate(savedInstanceState);

        isInstanceAlive = true;
        isCoreInitialized = App.getInstance().getCore().isInitialized();
        EventBus.getDefault().register(this);

        serviceManager = App.getServiceManager();
    }

    @Override
    protected void onResume() {
        super.onResume();

        isInstanceAlive = true;
        if (!serviceManager.isServiceStarted()) {
            serviceManager.startService();
        }
        serviceManager.bindService(connection);
        // Binding completes asynchronously, so on the first resume the service is usually still
        // null and this is skipped; onServiceConnected and onCoreInitialized cover that case.
        if (isCoreAvailable()) {
            service.clearChatNotification();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isInstanceAlive = false;
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (serviceManager != null) {
            serviceManager.unbindService(connection);
        }
        super.onDestroy();
    }

    /**
     * Delivered on the main thread. It acts only if the core was not yet initialized when the
     * activity was created; if the service is not bound yet, updateContent is left to
     * onServiceConnected, which sees the flag now set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreInitialized(final OnCoreInitialized action) {
        UILog.d("BaseActivityImpl", "onCoreInitialized()");

        if (!isCoreInitialized) {
            isCoreInitialized = true;
            if (service != null) {
                service.clearChatNotification();
                updateContent();
            }
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cast requires a MainService.LocalBinder, meaning the service runs in this
            // process. The service is also handed to the MediaHelper singleton.
            BaseActivity.this.service = ((MainService.LocalBinder) service).getService();
            MediaHelper.getInstance().setService(BaseActivity.this.service);
            BaseActivity.this.onServiceConnected();
        }

        public void onServiceDisconnected(final ComponentName name) {
            // Clearing the reference makes isCoreAvailable return false until the service binds
            // again.
            BaseActivity.this.service = null;
        }
    };

    private void onServiceConnected() {
        UILog.d("BaseActivityImpl", "onServiceConnected()");
        if (isCoreInitialized) {
            updateContent();
        }
    }

    protected abstract void updateContent();

    @Override
    public void showProgressDialog(String message) {
        // The open dialog is reused only while it is showing and indeterminate. Otherwise a new
        // indeterminate, non-cancelable dialog with no title replaces the stored reference.
        if (progressDialog == null || !progressDialog.isShowing() || !progressDialog.isIndeterminate()) {
            progressDialog = ProgressDialog.show(this, null, message, true, false);
        } else {
            progressDialog.setMessage(message);
        }
    }

    @Override
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void stopService() {
        serviceManager.stopService();
    }

    protected boolean isInstanceAlive() {
        return isInstanceAlive;
    }

    protected boolean isCoreAvailable() {
        return service != null && isCoreInitialized;
    }
}
