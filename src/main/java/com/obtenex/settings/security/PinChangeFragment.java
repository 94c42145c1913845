/*
 * Runs the change-PIN flow on a four-box keypad, driven by the step that PinAdapter persists. Each
 * digit tap appends the button's tag to enteredPin. At four digits, confirmPIN checks the entry
 * against the current step and advances it, then refreshScreen clears the entry and sets the
 * header for the new step. The usual path is CHANGE_UNLOCK (old PIN), SET (new PIN) and CONFIRM
 * (repeat), ending at NO_ACTION, which hands over to the security fragment. The host activity must
 * implement both MainInterface and IPin, which onAttach checks before any view is built.
 */
package com.obtenex.settings.security;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.utilities.FirebaseController;
import com.obtenex.utilities.UILog;

public class PinChangeFragment extends Fragment implements View.OnClickListener {
    private final String TAG = "PinChangeFragment";
    /**
     * Digits entered so far; its length is the number of lit boxes.
     */
    private String enteredPin = "";
    private TextView[] pinBoxViews;
    private TextView pinHeader;
    private PinAdapter pinAdapter;
    MainInterface mInterface;
    IPin iPin;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_pin_dialog, container, false);
        setHasOptionsMenu(true);

        // finish() only asks for the activity to close; the rest of this method still runs and
        // returns the view.
        if (!mInterface.isCoreConnected()) {
            getActivity().finish();
        }

        // Creating the adapter here also turns a leftover CONFIRM step back into SET.
        pinAdapter = new PinAdapter(iPin);
        initViews(v);
        refreshScreen();
        return v;
    }

    private void initViews(View v) {
        TextView fingerprintHint = v.findViewById(R.id.fingerprint_hint);
        fingerprintHint.setVisibility(View.GONE);

        pinHeader = v.findViewById(R.id.pin_header);

        // An entry is checked as soon as it has four digits; in the SET step, isPINValid then
        // tests that length against the IPin's min and max.
        pinBoxViews = new TextView[4];
        pinBoxViews[0] = v.findViewById(R.id.pin_box_1);
        pinBoxViews[1] = v.findViewById(R.id.pin_box_2);
        pinBoxViews[2] = v.findViewById(R.id.pin_box_3);
        pinBoxViews[3] = v.findViewById(R.id.pin_box_4);

        ImageButton pinEraser = v.findViewById(R.id.pin_eraser);

        final LinearLayout[] pinButtons = {
                v.findViewById(R.id.pin_0),
                v.findViewById(R.id.pin_1),
                v.findViewById(R.id.pin_2),
                v.findViewById(R.id.pin_3),
                v.findViewById(R.id.pin_4),
                v.findViewById(R.id.pin_5),
                v.findViewById(R.id.pin_6),
                v.findViewById(R.id.pin_7),
                v.findViewById(R.id.pin_8),
                v.findViewById(R.id.pin_9)
        };

        // Each digit button's tag supplies the digit that onClick appends.
        for (LinearLayout button : pinButtons) {
            button.setClickable(true);
            button.setOnClickListener(this);
        }

        pinEraser.setOnClickListener(this);
        // A long press on the eraser clears every digit at once; returning false leaves the event
        // unconsumed.
        pinEraser.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                resetPinView();
                return false;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // While the fragment is visible, the layout is inflated again into the existing root for
        // the new configuration. Views are rebound, and refreshScreen clears any half-entered PIN.
        if (!isHidden()) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ViewGroup vg = (ViewGroup) getView();

            if (vg != null) {
                vg.removeAllViewsInLayout();
            }

            View v = inflater.inflate(R.layout.activity_pin_dialog, vg);

            initViews(v);
            refreshScreen();
        }
    }

    public void refreshScreen() {
        final int action = pinAdapter.getPINAction();
        UILog.i(TAG, "updateContent(), pin action: " + action);

        // Each refresh discards the digits entered so far.
        if (enteredPin != null) resetPinView();
        // The header is null until initViews has run, so no text is set before then.
        if (pinHeader == null) return;
        switch (action) {
            case PinAdapter.ACTION_PIN_CHANGE_UNLOCK:
                pinHeader.setText(getResources().getString(R.string.pin_enter_old));
                break;
            case PinAdapter.ACTION_PIN_CONFIRM:
                pinHeader.setText(getResources().getString(R.string.pin_new_confirm));
                break;
            case PinAdapter.ACTION_PIN_SET:
                pinHeader.setText(getResources().getString(R.string.pin_new_enter));
                break;
            // The flow is finished: control returns to the security fragment and the header is
            // left as it was.
            case PinAdapter.ACTION_NO_ACTION:
                mInterface.onShowFragment("SECURITY_FRAG");
                break;
            case PinAdapter.ACTION_PIN_UNLOCK:
                pinHeader.setText(getResources().getString(R.string.pin_enter_old));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (v.getId() != R.id.pin_eraser) {
            // Example: with "12" entered, tapping the "3" button gives "123" and lights box index
            // 2; the fourth digit lights index 3 and triggers confirmPIN.
            enteredPin = enteredPin.concat(v.getTag().toString());
            if (enteredPin.length() <= pinBoxViews.length)
                pinBoxViews[enteredPin.length() - 1].setEnabled(true);

            if (enteredPin.length() == pinBoxViews.length)
                confirmPIN(pinAdapter.getPINAction());

        } else {
            // Erasing drops the last digit and dims its box; with nothing entered, it does
            // nothing.
            if (enteredPin.length() > 0) {
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                pinBoxViews[enteredPin.length()].setEnabled(false);
            }
        }
    }

    private void resetPinView() {
        enteredPin = "";
        for (TextView t : pinBoxViews)
            t.setEnabled(false);
    }

    public void confirmPIN(int action) {
        switch (action) {
            // A correct old PIN clears the stored one and moves to SET; a wrong one shows a toast
            // and keeps the step.
            case PinAdapter.ACTION_PIN_CHANGE_UNLOCK:
                if (pinAdapter.resetPIN(enteredPin)) {
                    pinAdapter.changePINAction(PinAdapter.ACTION_PIN_SET);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.pin_wrong), Toast.LENGTH_SHORT).show();
                }
                break;
            // A mismatch keeps CONFIRM and the candidate, so the user retries the same repeat; a
            // match stores the PIN and ends at NO_ACTION.
            case PinAdapter.ACTION_PIN_CONFIRM:
                if (!pinAdapter.confirmPIN(enteredPin)) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.pin_wrong), Toast.LENGTH_SHORT).show();
                }
                break;
            // A PIN within the IPin's min and max becomes the candidate and the step moves to
            // CONFIRM; the set_pin event is logged in both outcomes.
            case PinAdapter.ACTION_PIN_SET:
                if (pinAdapter.isPINValid(enteredPin)) {
                    pinAdapter.setPIN(enteredPin);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.pin_wrong), Toast.LENGTH_SHORT).show();
                }

                FirebaseController.logEvent(getActivity(), "set_pin");
                break;
            // A correct PIN also clears the stored PIN, through resetPIN, before the step moves to
            // NO_ACTION.
            case PinAdapter.ACTION_PIN_UNLOCK:
                if (pinAdapter.resetPIN(enteredPin)) {
                    pinAdapter.changePINAction(PinAdapter.ACTION_NO_ACTION);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.pin_wrong), Toast.LENGTH_SHORT).show();
                }
                break;
        }

        // Runs after every outcome, so a wrong entry is wiped and the header reflects any new
        // step.
        refreshScreen();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        mInterface.hideMenuItems(menu, new int[]{}, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts share one catch, so a host that lacks IPin gets the same MainInterface
        // message.
        try {
            mInterface = (MainInterface) activity;
            iPin = (IPin) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }
}
