/*
 * Turns local broadcasts carrying ACTION_MESSAGE into calls on an OnCoreMessageListener. onReceive
 * reads the message code, picks the matching case and unpacks the argument slots that code uses.
 * Where the listener expects booleans, it converts int flags before forwarding; codes without a
 * case are ignored. register and unregister use a flag, so each takes effect only once per
 * registration cycle, and the listener is fixed at construction.
 */
package com.pelravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class KryptCoreReceiver extends BroadcastReceiver {
    /**
     * Guards LocalBroadcastManager, so repeated register calls do not add this receiver twice, and
     * unregister is skipped when there was no prior register.
     */
    private boolean mBroadcastReceiverRegistered = false;
    private OnCoreMessageListener mListener;

    public interface OnCoreMessageListener {
        void onStatusChanged();
        void onShowMessage(String body);

        void onChatListChanged();
        void onContactsSyncDone();
        void onAccountDetailsSet(boolean success);

        void onChatChanged(int id, String sender);
        void onChatDetailsChanged(int id);
        void onChatMessageReceived(int id, int result_code, String message);

        void onChatMessageRemovedRemotely(int id);
        void onUserAuthorized();
        void onAccountAvatarSet(boolean success);
        void onUserVerified(VerifyUserResult result, String username, String avatarName);

        void onBackupFinished(boolean restored, String error, boolean intentional);

        void onShowLoginScreen(String message);
        void onShowMainScreen();

        void onRecentCallsChanged();
        void onBlockContactCompleted(boolean result_code, String contactId);
        void onUnblockContactCompleted(boolean result_code, String contactId);
        void onUnblockContactsCompleted(boolean result_code);
    }

    /**
     * The listener is called without a null check in every handled case, so a null here fails on
     * the first matching broadcast.
     */
    public KryptCoreReceiver(OnCoreMessageListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing code reads as 0, which matches no case, so such an Intent is dropped.
        int message = intent.getIntExtra(KryptCoreMessage.ARG_MESSAGE, 0);

        // Codes such as MSG_CONNECT_CHANGED or MSG_CONTACTS_CHANGED have no case here and are
        // ignored even when sent on ACTION_MESSAGE.
        switch (message) {
            case KryptCoreMessage.MSG_STATUS_CHANGED: // 100
                mListener.onStatusChanged();
                break;
            case KryptCoreMessage.MSG_CONTACTS_SYNC_DONE:
                mListener.onContactsSyncDone();
                break;
            case KryptCoreMessage.MSG_SET_ACCOUNT_DETAILS_DONE: {
                // Any nonzero slot-1 value counts as success; a missing extra reads as 0 and
                // reports failure.
                boolean result_code = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0) != 0 ;
                mListener.onAccountDetailsSet(result_code);
                break;
            }
            case KryptCoreMessage.MSG_SET_ACCOUNT_AVATAR_DONE: {
                boolean result_code = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0) != 0 ;
                mListener.onAccountAvatarSet(result_code);
                break;
            }
            case KryptCoreMessage.MSG_SHOW_MESSAGE: { // 102
                // Null when the sender left slot 2 empty; it is passed on unchanged.
                String body =  intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                mListener.onShowMessage(body);
                break;
            }
            case KryptCoreMessage.MSG_USER_AUTHORIZED: // 103
                mListener.onUserAuthorized();
                break;
            // The result code from ARG1 is wrapped in VerifyUserResult; ARG2 is the avatar file
            // name and ARG3 the username.
            case KryptCoreMessage.MSG_USER_VERIFIED: {
                int result_code = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                String avatarName = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                String username = intent.getStringExtra(KryptCoreMessage.ARG3_STRVALUE);
                mListener.onUserVerified(new VerifyUserResult(result_code), username, avatarName);
                break;
            }
            case KryptCoreMessage.MSG_CHAT_LIST_CHANGED: // 200
                mListener.onChatListChanged();
                break;
            case KryptCoreMessage.MSG_CHAT_CHANGED: {
                int id = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                String login =  intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                mListener.onChatChanged(id, login);
                break;
            }
            case KryptCoreMessage.MSG_CHAT_DETAILS_CHANGED: {
                int id = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                mListener.onChatDetailsChanged(id);
                break;
            }
            // Slot 4 carries the result code while slot 2 carries the text, and among the build
            // overloads only the six- and eight-argument forms fill both.
            case KryptCoreMessage.MSG_CHAT_MSG_RECEIVED: {
                int id = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                int result_code = intent.getIntExtra(KryptCoreMessage.ARG4_INTVALUE, 0);
                String text = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                mListener.onChatMessageReceived(id, result_code, text);
                break;
            }

            case KryptCoreMessage.MSG_CHAT_MSG_REMOVED_REMOTELY: {
                int id = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                mListener.onChatMessageRemovedRemotely(id);
                break;
            }
            case KryptCoreMessage.MSG_BACKUP_FINISHED: {
                int arg1 = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                // Example: arg1 = 1 and arg4 = 2 give restored = true but intentional = false,
                // since intentional needs exactly 1 while restored accepts any nonzero value.
                boolean restored = arg1 != 0;
                String error = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                int arg4 = intent.getIntExtra(KryptCoreMessage.ARG4_INTVALUE, 0);
                boolean intentional = arg4 == 1;
                mListener.onBackupFinished(restored, error, intentional);
                break;
            }
            case KryptCoreMessage.MSG_SHOW_MAIN_SCREEN: {
                mListener.onShowMainScreen();
                break;
            }
            case KryptCoreMessage.MSG_RECENT_CALLS_CHANGED: {
                mListener.onRecentCallsChanged();
                break;
            }
            // The user id arrives as a string in slot 2, not as the int id that the chat codes
            // use.
            case KryptCoreMessage.MSG_BLOCK_USER_COMPLETED: {
                int arg1 = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                String userId = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                mListener.onBlockContactCompleted(arg1 != 0, userId);
                break;
            }
            case KryptCoreMessage.MSG_UNBLOCK_USER_COMPLETED: {
                int arg1 = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                String userId = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                mListener.onUnblockContactCompleted(arg1 != 0, userId);
                break;
            }
            // Unlike the single-user cases, this one carries no id, only the success flag.
            case KryptCoreMessage.MSG_UNBLOCK_USERS_COMPLETED: {
                int arg1 = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                mListener.onUnblockContactsCompleted(arg1 != 0);
                break;
            }
            // Authorization failure reaches the listener as a request to show the login screen,
            // with the slot-2 text as its message.
            case KryptCoreMessage.MSG_AUTHORIZATION_FAILED: {
                String text =  intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                mListener.onShowLoginScreen(text);
                break;
            }
        }
    }

    public void register(Context context) {
        // Goes through this package's Log, so it prints only after Log.setEnabled(true).
        Log.d("-- mBroadcastReceiverRegistered: ", mBroadcastReceiverRegistered);
        if (!mBroadcastReceiverRegistered) {
            // Only ACTION_MESSAGE is accepted, so broadcasts built with ACTION_PIN, ACTION_LOADING
            // or other actions never reach this receiver.
            IntentFilter filter = new IntentFilter(KryptCoreMessage.ACTION_MESSAGE);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            mBroadcastReceiverRegistered = true;
        }
    }

    public void unregister(Context context) {
        if (mBroadcastReceiverRegistered) {
            // The flag is cleared only after a real unregister, so register can be called again
            // afterwards.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            mBroadcastReceiverRegistered = false;
        }
    }
}
