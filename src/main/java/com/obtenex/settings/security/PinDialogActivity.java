/*
 * Gates entry into the app behind a four-digit PIN and, when enabled, a fingerprint scan. Digit
 * taps build up enteredPin and light one pin box per digit; at four digits the PIN goes to
 * PinAdapter for checking. A success clears "app_is_locked" in the "ssprefs" preferences and
 * forwards the launching intent's action, type and extras to a screen chosen by that action. The
 * IPin methods delegate to the inherited service field. For fingerprint unlock, an AES/CBC key
 * that requires user authentication is created in the Android keystore and a cipher is initialised
 * with it; FingerprintAuthenticator then listens with that cipher between onResume and onPause.
 */
package com.obtenex.settings.security;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;

import com.pelravex.core.PinActionsReceiver;
import com.obtenex.App;
import com.obtenex.BaseActivity;
import com.obtenex.MainActivity;
import com.obtenex.R;
import com.obtenex.auth.AuthorizationActivity;
import com.obtenex.call.CallScreenActivity;
import com.obtenex.chat.ChatActivity;
import com.obtenex.contacts.browser.ChatBrowserActivity;
import com.obtenex.utilities.UILog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class PinDialogActivity extends BaseActivity implements PinActionsReceiver.OnPinActionsListener, IPin, View.OnClickListener, FingerprintAuthenticator.Callback {
    private static final String TAG = "PinDialogActivity";

    private TextView vFingerprintHint;
    /**
     * Four boxes whose enabled state shows how many digits have been typed; the array length also
     * sets the PIN length that onClick checks against.
     */
    private TextView[] vPinBox;
    private Group vGroupPin;

    /* PIN core */
    private PinAdapter pinAdapter;
    /**
     * Digits typed so far, read from the tapped button's tag; set back to empty by resetPinView
     * after a failed check or a long-press on the eraser.
     */
    private String enteredPin = "";
    /**
     * Set while a full PIN is being checked so that digit taps are ignored; it is set and cleared
     * within one onClick call.
     */
    private boolean pinVerifying = false;
    /**
     * Built at field initialisation with this activity as listener. It is registered in onResume
     * when the core is available and again in updateContent, and unregistered in onDestroy.
     */
    private PinActionsReceiver pinActionsReceiver = new PinActionsReceiver(this);

    /* Fingerprint core */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    /**
     * Stays null unless initFingerprintScanner managed to initialise the cipher, which is why
     * onResume and onPause check it before use.
     */
    private FingerprintAuthenticator authenticator;
    /**
     * Wraps the keystore-backed cipher and is handed to startListening on each resume.
     */
    private FingerprintManager.CryptoObject cryptoObject;

    /** Holds the app lock state **/
    private SharedPreferences sPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Inicializace pinbox poli */
        vPinBox = new TextView[4];

        // The layout must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.activity_pin_dialog);
        vPinBox[0] = (TextView) findViewById(R.id.pin_box_1);
        vPinBox[1] = (TextView) findViewById(R.id.pin_box_2);
        vPinBox[2] = (TextView) findViewById(R.id.pin_box_3);
        vPinBox[3] = (TextView) findViewById(R.id.pin_box_4);

        vFingerprintHint = (TextView) findViewById(R.id.fingerprint_hint);
        vGroupPin = (Group) findViewById(R.id.pin_group);

        // Same preferences file that SettingsSecurity reads; here only the "app_is_locked" flag is
        // written.
        sPrefs = App.getInstance().getSharedPreferences("ssprefs", MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isCoreAvailable()) {
            UILog.d(TAG, "onResume: register core receiver");
            pinActionsReceiver.register(this);
        }
        // Start listening for fingerprint events
        if (authenticator != null) {
            // The first scan is started in initFingerprintScanner, because authenticator only
            // exists after updateContent has set up fingerprint unlock; this call restarts
            // listening after onPause stopped it.
            authenticator.startListening(cryptoObject);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stop listening for fingerprint events
        if (authenticator != null) {
            // Releases the sensor while the screen is not in the foreground.
            authenticator.stopListening();
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the base class tears down.
        pinActionsReceiver.unregister(this);
        super.onDestroy();
    }

    @Override
    public void updateContent() {
        UILog.d(TAG, "update content");

        // A fresh adapter is built on each update; its flags decide below whether the fingerprint
        // hint and the PIN pad are shown.
        pinAdapter = new PinAdapter(this);
        // Detects incoming CORE actions
        pinActionsReceiver.register(this);

        // Enable fingerprint hint
        if (pinAdapter.isFingerprintEnabled()) {
            initFingerprintScanner();
        } else {
            vFingerprintHint.setVisibility(View.GONE);
        }

        // Hide pin button group if disabled
        if (!pinAdapter.isPINEnabled()) {
            // The PIN group is only ever hidden here, never made visible again.
            vGroupPin.setVisibility(View.GONE);
        }

        ImageButton eraserBtn = findViewById(R.id.pin_eraser);
        LinearLayout [] pinBtnTab = {
                (LinearLayout) findViewById(R.id.pin_0),
                (LinearLayout) findViewById(R.id.pin_1),
                (LinearLayout) findViewById(R.id.pin_2),
                (LinearLayout) findViewById(R.id.pin_3),
                (LinearLayout) findViewById(R.id.pin_4),
                (LinearLayout) findViewById(R.id.pin_5),
                (LinearLayout) findViewById(R.id.pin_6),
                (LinearLayout) findViewById(R.id.pin_7),
                (LinearLayout) findViewById(R.id.pin_8),
                (LinearLayout) findViewById(R.id.pin_9),
        };

        // All ten digit buttons share this activity as click listener; onClick tells them apart by
        // their tag, not their id.
        for(LinearLayout btn : pinBtnTab) {
            btn.setClickable(true);
            btn.setOnClickListener(this);
        }

        eraserBtn.setOnClickListener(this);
        // Long-press clears every digit at once. Returning false leaves the event unconsumed, so
        // the click that follows reaches onClick, where the now empty PIN makes the eraser branch
        // do nothing.
        eraserBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                resetPinView();
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Haptic feedback is given for every tap, including taps ignored while verifying.
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // The eraser works even while pinVerifying is set. After the last character is dropped,
        // the new length is the index of the box just vacated: "123" becomes "12" and box 2 is
        // disabled.
        if (v.getId() == R.id.pin_eraser) {
            if (enteredPin.length() > 0) {
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                vPinBox[enteredPin.length()].setEnabled(false);
            }
        } else if (!pinVerifying) {
            // The digit comes from the view's tag, so each digit button must carry its digit as
            // its tag.
            enteredPin = enteredPin.concat(v.getTag().toString());

            // Keeps the box index in range: "12" plus "3" gives length 3 and lights box 2, while a
            // fifth digit lights nothing.
            if (enteredPin.length() <= vPinBox.length) {
                vPinBox[enteredPin.length()-1].setEnabled(true);
            }

            // Verification runs only at exactly four digits.
            if (enteredPin.length() == vPinBox.length) {
                pinVerifying = true;

                if(pinAdapter.verifyPIN(enteredPin)) {
                    unlockApplication();
                } else {
                    resetPinView();
                    // The failure count is read from the service after the failed check.
                    int tries = getPinTriesCount();
                    // Notifikace o počtu nezdarů
                    if (tries > 0 && tries < 9) {
                        Toast.makeText(this,
                                String.format(getString(R.string.pin_failed_attempts), (tries)),
                                Toast.LENGTH_SHORT).show();
                    } else if (tries == 9) {
                        Toast.makeText(this,
                                String.format(getString(R.string.pin_failed_attempts), (tries))
                                        + ". "
                                        + getString(R.string.pin_failed_nine_attempts), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this,
                                R.string.pin_tries_exceeded,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // Cleared after either outcome so that the next digits are accepted.
                pinVerifying = false;
            }
        }
    }

    @Override
    public void setApplicationPin(String pin) {
        // All IPin calls are passed straight to the inherited service.
        service.setApplicationPin(pin);
    }

    @Override
    public void clearApplicationPin() {
        service.clearApplicationPin();
    }

    @Override
    public boolean verifyApplicationPin(String pin) {
        return service.verifyApplicationPin(pin);
    }

    @Override
    public boolean isApplicationPinSet() {
        return service.isApplicationPinSet();
    }

    @Override
    public int getPinTriesCount() {
        return service.getPinTriesCount();
    }

    @Override
    public int getApplicationPinMinSize() {
        return service.getApplicationPinMinSize();
    }

    @Override
    public int getApplicationPinMaxSize() {
        return service.getApplicationPinMaxSize();
    }


    @Override
    public void onShowLoginScreen() {
        UILog.d(TAG, "Show login screen");

        // The lock flag is cleared before switching to the authorization screen, and finish
        // removes the PIN screen from the back stack.
        sPrefs.edit().putBoolean("app_is_locked", false).apply();
        Intent i = new Intent(this, AuthorizationActivity.class);
        startActivity(i);
        finish();
    }


    @Override
    public void onFingerprintValidated() {
        // Index 1 of getCompoundDrawables is the top drawable, tinted with the accent colour to
        // show success before leaving.
        vFingerprintHint.getCompoundDrawables()[1].setColorFilter(getColor(R.color.accent), PorterDuff.Mode.SRC_IN);
        unlockApplication();
    }


    /**
     * This variant only logs; the one that takes a message shows it to the user.
     */
    @Override
    public void onFingerprintError() {
        UILog.i(TAG, "Fingerprint scan error");
    }


    @Override
    public void onFingerprintError(String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlock the application and start in correct Activity
     */
    private void unlockApplication() {
        // The lock flag is cleared before navigating, so the next check sees the app unlocked.
        sPrefs.edit().putBoolean("app_is_locked", false).apply();

        Intent intent = getIntent();
        String action = intent.getAction();
        Intent data;

        // "action_call" opens the call screen, "action_chat" opens the chat, ACTION_SEND opens the
        // chat browser, and any other or null action opens MainActivity.
        if("action_call".equals(action)) {
            data = new Intent(this, CallScreenActivity.class);
        } else
        if("action_chat".equals(action)) {
            data = new Intent(this, ChatActivity.class);
        } else
        if(Intent.ACTION_SEND.equals(action)) {
            data = new Intent(this, ChatBrowserActivity.class);
        }
        else {
            data = new Intent(this, MainActivity.class);
        }
        // Action and type are copied onto every target, so a shared item keeps its MIME type, and
        // a null action stays null.
        data.setAction(action);
        data.setType(intent.getType());

        // Extras are copied only when the launching intent carries any.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            data.putExtras(bundle);
        }
        this.startActivity(data);
        // Finishing keeps Back from returning to the PIN screen.
        finish();
    }

    /**
     * Empties the entered digits and dims every pin box.
     */
    private void resetPinView() {
        enteredPin = "";
        for(TextView v : vPinBox) {
            v.setEnabled(false);
        }
    }

    // ########################################################################
    //
    // FINGERPRINT SECTION
    //
    // ########################################################################

    private void initFingerprintScanner() {
        try {
            // Failures to obtain the keystore or the key generator are rethrown unchecked and end
            // the activity.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        // Check whether the device has a Keyguard set
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        // A key that requires user authentication needs a secure lock screen, so without one
        // fingerprint unlock is skipped. A null manager is not treated as insecure.
        if (keyguardManager != null && !keyguardManager.isKeyguardSecure()) {
            skipFingerprintCheck();
            return;
        }

        // Check whether the user has enrolled any fingerprints
        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
        // Without enrolled fingerprints there is nothing to scan; as above, a null manager lets
        // setup continue.
        if (fingerprintManager != null && !fingerprintManager.hasEnrolledFingerprints()) {
            skipFingerprintCheck();
            return;
        }

        // Try to initialize the cipher
        Cipher cipher;
        try {
            // The transformation must match the block mode and padding given to the key in
            // createKey, or cipher initialisation fails.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        // Initialize the cryptoObject
        cryptoObject = new FingerprintManager.CryptoObject(cipher);

        // Initialize the key and the cipher
        String tmpKeyName = "safeswissProd";
        // The key is generated under this alias only when none exists, so that a later enrollment
        // invalidates it before initCipher reads it back by the same name.
        createKey(tmpKeyName);

        // If the key cannot be used, authenticator stays null and unlocking relies on the PIN
        // alone.
        if (initCipher(cipher, tmpKeyName)) {
            authenticator = new FingerprintAuthenticator(fingerprintManager, this);
            authenticator.startListening(cryptoObject);
        } else {
            skipFingerprintCheck();
        }
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     *
     * @param keyName the name of the key to be created
     */
    private void createKey(String keyName) {
        try {
            // The Android keystore must be loaded, with a null parameter, before it can be
            // queried.
            keyStore.load(null);
            // An existing key under this alias is reused as is.
            if (keyStore.containsAlias(keyName)) {
                return;
            }
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder

            KeyGenParameterSpec.Builder bKey = new KeyGenParameterSpec.Builder(
                    keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // setInvalidatedByBiometricEnrollment exists only from API 24, so older devices skip
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                bKey.setInvalidatedByBiometricEnrollment(true);
            }
            // Initialising the generator with the spec and then generating stores the key under
            // the alias.
            keyGenerator.init(bKey.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException | KeyStoreException exc) {
            // Any failure here is rethrown unchecked.
            throw new RuntimeException(exc);
        }
    }

    /**
     * Initialize the {@link Cipher} instance with the created key in the {@link #createKey(String)}
     * method.
     *
     * @param cipher the Cipher instance to be initialized
     * @param keyName the key name to init the cipher
     * @return {@code true} if initialization is successful, {@code false} if the lock screen has
     * been disabled or reset after the key was generated, or if a fingerprint got enrolled after
     * the key was generated.
     */
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            keyStore.load(null);
            // Android keystore entries take no password, hence the null.
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            // Because the key requires user authentication, the initialised cipher becomes usable
            // only after a fingerprint match.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            // An invalidated key is reported as false, which leads the caller to fall back to the
            // PIN.
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            // Every other keystore or cipher failure is rethrown unchecked.
            throw new RuntimeException("Failed to discoverDevice Cipher", e);
        }
    }

    // No-op; unlocking falls back to the PIN.
    private void skipFingerprintCheck() {
    }
}
