/*
 * Turns local broadcasts on the chat action into OnChatActionsListener calls. Each broadcast
 * carries an int message code plus positional extras: ARG1 and ARG4 usually hold a chat id and a
 * message or peer number, and ARG2 holds a name or text. onReceive reads the extras for the
 * matched code and passes them on, sometimes in a different order. Missing int extras become 0 and
 * missing strings null. register and unregister keep one LocalBroadcastManager registration,
 * tracked by isRegistered.
 */
package com.pelravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ChatActionsReceiver extends BroadcastReceiver {

    private final OnChatActionsListener mListener;
    private boolean isRegistered = false;

    public ChatActionsReceiver(OnChatActionsListener listener) {

        this.mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Message code of the chat action
        int message = intent.getIntExtra(KryptCoreMessage.ARG_MESSAGE, 0);

        switch (message) {
            case KryptCoreMessage.MSG_CHAT_CHANGED: {

                int id = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                String name = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);

                mListener.onChatChanged(id, name);
                break;
            }
            case KryptCoreMessage.MSG_CHAT_TYPING: {

                // Here ARG1 is a typing state rather than a chat id. ARG4 carries the peer number
                // that is passed as the listener's id.
                String peerName = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                int state = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                int peerNumber = intent.getIntExtra(KryptCoreMessage.ARG4_INTVALUE, 0);

                // State 0 means typing began and any other value means it stopped. A broadcast
                // without the extra also reads as 0, so it is reported as typing began.
                if (state == 0) {
                    mListener.onChatTypingBegin(peerNumber, peerName);
                } else {
                    mListener.onChatTypingCancel(peerNumber, peerName);
                }

                break;
            }
            case KryptCoreMessage.MSG_CHAT_DETAILS_CHANGED: {

                int id = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);

                mListener.onChatDetailsChanged(id);
                break;
            }
            case KryptCoreMessage.MSG_CHAT_TTL_CHANGED: {

                int id = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                // ARG4 is the delete-after value, passed on as the ttl argument.
                int messageDeleteAfter = intent.getIntExtra(KryptCoreMessage.ARG4_INTVALUE, 0);

                mListener.onChatTtlChanged(id, messageDeleteAfter);
                break;
            }
            case KryptCoreMessage.MSG_FILE_UPLOAD_DOWNLOAD_PROGRESS: {

                // The extras arrive as progress, bytes text, chat id, file id. They are reordered
                // to chatId, fileId, bytes, progress, so a broadcast with ARG1=40 and ARG4=7
                // becomes onFileUploadDownloadProgress(7, fileId, bytes, 40).
                int downloadProgress = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                String bytes = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                int chatId = intent.getIntExtra(KryptCoreMessage.ARG4_INTVALUE, 0);
                int fileId = intent.getIntExtra(KryptCoreMessage.ARG5_INTVALUE, 0);

                mListener.onFileUploadDownloadProgress(chatId, fileId, bytes, downloadProgress);
                break;
            }
            case KryptCoreMessage.MSG_CHAT_MSG_RECEIVED: {

                int id = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                // The ARG2 string is the sender and lands in the listener parameter named message.
                // The message id moves from ARG4 into the second argument.
                String from = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);
                int messageId = intent.getIntExtra(KryptCoreMessage.ARG4_INTVALUE, 0);

                mListener.onChatMessageReceived(id, messageId, from);
                break;
            }
            case KryptCoreMessage.MSG_CHAT_MSG_UPDATED: {

                int id = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                int messageId = intent.getIntExtra(KryptCoreMessage.ARG4_INTVALUE, 0);

                mListener.onChatMessageUpdated(id, messageId);
                break;
            }
            case KryptCoreMessage.MSG_CHAT_MSG_REMOVED_REMOTELY: {

                int id = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                int messageId = intent.getIntExtra(KryptCoreMessage.ARG4_INTVALUE, 0);

                mListener.onChatMessageRemovedRemotely(id, messageId);
                break;
            }
            case KryptCoreMessage.MSG_CHAT_POPULATED: {

                mListener.onChatPopulated();
                break;
            }
            case KryptCoreMessage.MSG_FILE_RECEIVED: {

                int id = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                String name = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);

                mListener.onFileReceived(id, name);
                break;
            }
            case KryptCoreMessage.MSG_SHOW_MESSAGE: {

                String body = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);

                mListener.onShowMessage(body);
                break;
            }
            // Unknown codes, and broadcasts with no code at all, produce no callback.
            default:
                break;
        }
    }

    /**
     * Every method maps to exactly one message code in onReceive.
     */
    public interface OnChatActionsListener {

        void onChatPopulated();

        void onChatTypingCancel(int id, String name);

        void onChatTypingBegin(int id, String name);

        void onChatTtlChanged(int id, int ttl);

        void onChatMessageUpdated(int id, int messageId);

        void onChatMessageRemovedRemotely(int id, int messageId);

        void onChatMessageReceived(int id, int messageId, String message);

        void onChatChanged(int id, String name);

        void onChatDetailsChanged(int id);

        void onFileReceived(int fileNumber, String name);

        void onFileUploadDownloadProgress(int chatId, int fileId, String bytes, int progress);

        void onShowMessage(String message);
    }

    public void register(Context context) {
        // The filter accepts only the chat action, so call-action broadcasts never reach this
        // receiver.
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter(KryptCoreMessage.ACTION_CHAT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            isRegistered = true;
        }
    }

    public void unregister(Context context) {
        if (isRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            isRegistered = false;
        }
    }
}
