/*
 * Security settings screen with switches for the app PIN and fingerprint unlock, a row for
 * changing the PIN, and a checkbox for message previews in notifications. The host activity must
 * implement MainInterface and IPin; onAttach casts it to both. onResume builds a PinAdapter from
 * the IPin only when the host reports the core connected, and refreshScreen then syncs the
 * controls with the adapter's state. PIN changes set a PinAdapter action and open
 * "PIN_CHANGE_FRAG", the fingerprint switch writes through toggleFingerprint, and the preview
 * choice is kept as "showMsgPreview" in "ssprefs".
 */
package com.obtenex.settings.security;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.Fragment;

import com.obtenex.App;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.ui.BaseDialogBuilder;
import com.obtenex.ui.ThemeUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.UIMessage;

public class SettingsSecurity extends Fragment {

    private final String TAG = "SettingsSecurity";

    LinearLayout         pinChangePin;
    SwitchCompat         swFingerprint;
    SwitchCompat         pinToggle;
    TextView             pinChangeHeader;
    TextView             pinChangeHint;
    LinearLayout          msgPreviewNotific;
    CheckBox             msgPreviewNotificCB;

    /** Main fragment */
    MainInterface iMain;
    /**
     * Host activity cast in onAttach; each PinAdapter is built from it.
     */
    IPin iPin;

    /** Shared Prefs */
    SharedPreferences mPref;

    /** Core */
    PinAdapter pinAdapter;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

            /* Inflate the layout for this fragment */

        View v = inflater.inflate(R.layout.settings_security, container, false);

            /* Set TITLE */
        getActivity().setTitle(getResources().getString(R.string.settings_menu_security));

        // Needed for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);


            /* Initialize controls */
        pinChangePin    = (LinearLayout)v.findViewById(R.id.pin_btn_change_pin);
        pinToggle       = (SwitchCompat) v.findViewById(R.id.pin_toggle);
        swFingerprint   = (SwitchCompat) v.findViewById(R.id.fingerprint_toggle);

        pinChangeHeader = (TextView)v.findViewById(R.id.pin_btn_change_pin_header);
        pinChangeHint   = (TextView)v.findViewById(R.id.pin_btn_change_pin_hint);

        msgPreviewNotific    = (LinearLayout) v.findViewById(R.id.msg_preview_notification_panel);
        msgPreviewNotificCB  = (CheckBox) v.findViewById(R.id.msg_preview_notification_panel_cb);

        /* Deklarace preferences */

        mPref = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);

        /* Listeners */

            /* Přejít na nastavení PIN */
        pinChangePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                        /* Start action for change pin */
                    // pinAdapter is set in onResume only while the core is connected; until then
                    // the tap does nothing. The PIN toggle opens the same fragment tag and code.
                    if (pinAdapter == null) return;
                    // The action has to be set before the fragment opens, because it tells that
                    // fragment which PIN flow to run.
                    pinAdapter.changePINAction(PinAdapter.ACTION_PIN_CHANGE_UNLOCK);
                    iMain.onShowFragment("PIN_CHANGE_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);

            }
        });


        return v;

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

            /* Initialize all elements */

            /* Zobrazovat náhled zpráv v notifikačním panelu */

        boolean showMsgPreview = mPref.getBoolean("showMsgPreview", false);

        // Defaults to off when the key has never been written.
        msgPreviewNotificCB.setChecked(showMsgPreview);

        // Tapping the panel flips the checkbox, which fires the listener below, so taps on the row
        // and on the box are saved by the same code.
        msgPreviewNotific.setOnClickListener(v -> msgPreviewNotificCB.setChecked(!msgPreviewNotificCB.isChecked()));

        msgPreviewNotificCB.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // apply writes in the background, without blocking the UI thread.
            mPref.edit().putBoolean("showMsgPreview", isChecked).apply();
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        /* Core listener */
        if(iMain.isCoreConnected()) {

            // A new adapter is built on every resume while the core is connected, so the screen
            // reflects changes made in the PIN fragment.
            pinAdapter = new PinAdapter(iPin);

            refreshScreen();

        }
    }


    private void refreshScreen() {

        // Listeners of an earlier refresh are detached, so the setChecked calls below start no
        // PIN action.
        pinToggle.setOnCheckedChangeListener(null);
        swFingerprint.setOnCheckedChangeListener(null);

            /* Check if PIN is set */
        pinToggle.setChecked(pinAdapter.isPINEnabled());
        // Changing the PIN is possible only while a PIN is set.
        pinChangePin.setEnabled(pinAdapter.isPINEnabled());

        // Header and hint are drawn in title colours when a PIN is set and in the inactive colour
        // otherwise.
        if( pinAdapter.isPINEnabled() ) {
            pinChangeHeader.setTextColor( ThemeUtils.getColorAttr(getActivity(), R.attr.textColorTitle) );
            pinChangeHint.setTextColor( ThemeUtils.getColorAttr(getActivity(), android.R.attr.textColorSecondary) );
        } else {
            pinChangeHeader.setTextColor( ThemeUtils.getColorAttr(getActivity(), R.attr.colorInactive) );
            pinChangeHint.setTextColor( ThemeUtils.getColorAttr(getActivity(), R.attr.colorInactive) );
        }

        if(hasFingerprintSensor()) {

            // Fingerprint unlock needs both enrolled fingerprints and an enabled PIN. Otherwise it
            // is switched off in the adapter as well as on screen; for example, turning the PIN
            // off also clears an earlier fingerprint setting.
            if( hasEnrolledFingerprints() && pinAdapter.isPINEnabled() ) {
                swFingerprint.setEnabled(true);
                swFingerprint.setChecked(pinAdapter.isFingerprintEnabled());
            } else {
                pinAdapter.toggleFingerprint(false);
                swFingerprint.setChecked(false);
                swFingerprint.setEnabled(false);
            }
        } else {
            swFingerprint.setEnabled(false);
            // Devices without a sensor do not show the switch at all.
            swFingerprint.setVisibility(View.GONE);
        }

        // Listeners are attached only after the initial setChecked calls, so only later changes
        // start a PIN action.
        pinToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // The change row and the fingerprint switch follow the toggle at once, before the
                // PIN fragment confirms anything.
                pinChangePin.setEnabled(isChecked);
                swFingerprint.setEnabled(isChecked);

                /* Action is based on TRUE, FALSE */
                pinAdapter.changePINAction(isChecked ? PinAdapter.ACTION_PIN_SET : PinAdapter.ACTION_PIN_UNLOCK);

                    /* Start for PIN confirmation */
                iMain.onShowFragment("PIN_CHANGE_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);

                UILog.i(TAG, "pinToggle(), isChecked = " + isChecked);
            }
        });

        swFingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Enrollment is checked again at tap time, since it may have changed while the
                // screen was open.
                if(hasEnrolledFingerprints()) {
                    pinAdapter.toggleFingerprint(isChecked);
                } else {
                    // Warn the user that fingerprints aren't available on his device
                    showFingerprintInfoDialog();
                    swFingerprint.setChecked(false);
                }
            }
        });
    }

    // FINGERPRINT UTILS

    private boolean hasFingerprintSensor() {
        // From API 23 the platform FingerprintManager is used; older releases go through the
        // compat class.
        if (Build.VERSION.SDK_INT >= 23) {
            FingerprintManager fingerprintManager = App.getInstance().getSystemService(FingerprintManager.class);
            // A missing system service counts as no sensor.
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        }
        else {
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(App.getInstance());
            return fingerprintManager.isHardwareDetected();
        }
    }

    private boolean hasEnrolledFingerprints() {
        if (Build.VERSION.SDK_INT >= 23) {
            FingerprintManager fingerprintManager = App.getInstance().getSystemService(FingerprintManager.class);
            // A missing system service counts as no enrolled fingerprints.
            return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
        }
        else {
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(App.getInstance());
            return fingerprintManager.hasEnrolledFingerprints();
        }
    }

    private void showFingerprintInfoDialog() {
        // Informational dialog; OK only cancels it.
        new BaseDialogBuilder(getContext())
                .setCancelable(true)
                .setTitle(getString(R.string.core_info_not_available))
                .setPositiveButton(android.R.string.ok, new BaseDialogBuilder.OnClickListener() {
                    @Override
                    public void onClick(View v, Dialog dialog) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Menu visibility is handed to the host, with an empty id array and false.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

            /* Akce podle toho, která stránka je zobrazena */

        /** Delegate */
        iMain.hideMenuItems(menu, new int[]{}, false);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

            /* Forward to related parent */
        try {

            // If either cast fails, a ClassCastException naming the activity is thrown.
            iMain   = (MainInterface)activity;
            iPin    = (IPin)activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }

    }


}
