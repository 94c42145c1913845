/*
 * Splash screen that gets runtime permissions, starts and binds MainService, and then routes to
 * the next screen. It asks for the phone-state permission, plus Bluetooth connect on Android 12
 * and later. Routing needs two asynchronous events: the service binding and the OnCoreInitialized
 * event from EventBus. Whichever arrives last runs the routing. An empty login goes to
 * AuthorizationActivity. Otherwise an ACTION_SEND intent goes to ShareActivity and anything else
 * to MainActivity. The incoming action, type and extras are forwarded and this activity finishes.
 * The coreInitialized flag remembers an event that came before the binding.
 */
package com.obtenex;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelravex.core.LoadingActionsReceiver;
import com.pelravex.core.ServiceManager;
import com.pelravex.core.action.OnCoreInitialized;
import com.obtenex.auth.AuthorizationActivity;
import com.obtenex.ui.ThemeUtils;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoadingActivity extends AppCompatActivity implements LoadingActionsReceiver.OnLoadingActionsListener {

    private static final String TAG = "LoadingActivity";

    /**
     * Registered only after the service connects; it reports messages back through onShowMessage,
     * since this activity is its listener.
     */
    private LoadingActionsReceiver receiver = new LoadingActionsReceiver(this);
    private MainService service;
    private ServiceManager serviceManager;
    private boolean coreInitialized;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_splash);
        TextView loadingMessage = findViewById(R.id.loading_message);
        ImageView loadingLogo = findViewById(R.id.loading_logo);
        Utilities.startAnimation(this, loadingLogo,false, true);
        Utilities.startAnimationResource(this, loadingMessage,R.anim.alpha_popup);
        // Registration happens before init starts the service, so an OnCoreInitialized posted once
        // the core comes up is not missed.
        EventBus.getDefault().register(this);
        init();
    }

    @Override
    public void onDestroy() {
        receiver.unregister(this);
        EventBus.getDefault().unregister(this);
        // serviceManager stays null when the permissions were never granted, so there is nothing
        // to unbind.
        if (serviceManager != null) {
            serviceManager.unbindService(connection);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreInitialized(final OnCoreInitialized initialized) {
        UILog.i(TAG, "onCoreInitialized()");
        // If the event arrives before binding completes, onServiceConnected opens the next screen.
        if (service != null) {
            String login = service.getLogin();
            Intent intent = getIntent();

            Intent i;
            // For example, an ACTION_SEND intent with an empty login still goes to
            // AuthorizationActivity, because the action is checked only once a login exists.
            if (!login.isEmpty()) {
                String action = intent.getAction();
                if (Intent.ACTION_SEND.equals(action)) {
                    i = new Intent(this, ShareActivity.class);
                } else {
                    i = new Intent(this, MainActivity.class);
                }
            } else {
                i = new Intent(this, AuthorizationActivity.class);
            }
            // Forwarding the action, type and extras lets the next screen handle a share or other
            // launch intent as if it had received it directly.
            i.setAction(intent.getAction());
            i.setType(intent.getType());
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                i.putExtras(extras);
            }

            startActivity(i);

        } else {
            UILog.i(TAG, "onCoreInitialized(), service is not connected!");
            // Returning before finish keeps this screen open; onServiceConnected replays the call
            // once the binding arrives.
            coreInitialized = true;
            return;
        }
        finish();
    }

    @Override
    public void onShowMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void init() {
        UILog.i(TAG, "init()");
        String[] permission;
        // Android 12 (API 31) makes BLUETOOTH_CONNECT a runtime permission, so it is requested
        // together with READ_PHONE_STATE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permission = new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.BLUETOOTH_CONNECT};
        } else {
            permission = new String[]{Manifest.permission.READ_PHONE_STATE};
        }
        // Without the permissions, only a request is made and no service is started; the answer
        // comes back through onRequestPermissionsResult.
        if (PermissionUtils.hasPermissions2(this, permission)) {
            serviceManager = App.getServiceManager();
            serviceManager.startService();
            serviceManager.bindService(connection);
        } else {
            UILog.i(TAG, "init(), request READ_PHONE_STATE permission");
            PermissionUtils.requestPermissions(this, getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.rp_phone), UIMessage.RP_READ_PHONE_STATE, permission);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array leaves the activity waiting. init runs again only when every
        // permission was granted; any denial finishes the activity.
        if (requestCode == UIMessage.RP_READ_PHONE_STATE && grantResults.length != 0) {
            // The grant state is re-read with hasPermissions2 rather than taken from grantResults.
            if (PermissionUtils.hasPermissions2(this, permissions)) {
                // With the permissions now held, init takes the branch that starts and binds the
                // service.
                init();
            } else {
                finish();
            }
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            UILog.i(TAG, "onServiceConnected()");
            LoadingActivity.this.service = ((MainService.LocalBinder) service).getService();
            // If the core event came first, it is replayed here so routing still happens.
            receiver.register(LoadingActivity.this);
            if (coreInitialized) {
                onCoreInitialized(null);
            }
        }

        public void onServiceDisconnected(final ComponentName name) {
            // After a disconnect, a later OnCoreInitialized only sets the flag and waits for a new
            // binding.
            LoadingActivity.this.service = null;
        }
    };

}
