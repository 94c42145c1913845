package com.pelravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Dispatches local "krypt.core.chat" broadcasts by the code in "arg.message". Unknown codes and
 * the default 0 fall through to default and are ignored.
 */
public class ChatActionsReceiver extends BroadcastReceiver {

    private final OnChatActionsListener mListener;
    private boolean isRegistered = false;

    public ChatActionsReceiver(OnChatActionsListener listener) {

        this.mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Message code of the chat action
        int message = intent.getIntExtra("arg.message", 0);

        switch (message) {
            case 210: {

                int id = intent.getIntExtra("arg1.intvalue", 0);
                String name = intent.getStringExtra("arg2.strvalue");

                mListener.onChatChanged(id, name);
                break;
            }
            case 211: {

                String peerName = intent.getStringExtra("arg2.strvalue");
                int state = intent.getIntExtra("arg1.intvalue", 0);
                int peerNumber = intent.getIntExtra("arg4.intvalue", 0);

                // State 0 means typing began; any other value means it was cancelled. The peer
                // number comes from "arg4.intvalue".
                if (state == 0) {
                    mListener.onChatTypingBegin(peerNumber, peerName);
                } else {
                    mListener.onChatTypingCancel(peerNumber, peerName);
                }

                break;
            }
            case 212: {

                int id = intent.getIntExtra("arg1.intvalue", 0);

                mListener.onChatDetailsChanged(id);
                break;
            }
            case 214: {

                int id = intent.getIntExtra("arg1.intvalue", 0);
                int messageDeleteAfter = intent.getIntExtra("arg4.intvalue", 0);

                // The "arg4.intvalue" delete-after value is passed as ttl.
                mListener.onChatTtlChanged(id, messageDeleteAfter);
                break;
            }
            case 232: {

                int downloadProgress = intent.getIntExtra("arg1.intvalue", 0);
                String bytes = intent.getStringExtra("arg2.strvalue");
                int chatId = intent.getIntExtra("arg4.intvalue", 0);
                int fileId = intent.getIntExtra("arg5.intvalue", 0);

                // Arguments are positional: chatId goes in as state, fileId as filenum, bytes as
                // message and downloadProgress as fileNumber.
                mListener.onFileUploadDownloadProgress(chatId, fileId, bytes, downloadProgress);
                break;
            }
            case 220: {

                int id = intent.getIntExtra("arg1.intvalue", 0);
                String from = intent.getStringExtra("arg2.strvalue");
                int messageId = intent.getIntExtra("arg4.intvalue", 0);

                // The "arg2.strvalue" sender string is passed as the listener's message parameter.
                mListener.onChatMessageReceived(id, messageId, from);
                break;
            }
            case 222: {

                int id = intent.getIntExtra("arg1.intvalue", 0);
                int messageId = intent.getIntExtra("arg4.intvalue", 0);

                mListener.onChatMessageUpdated(id, messageId);
                break;
            }
            case 221: {

                int id = intent.getIntExtra("arg1.intvalue", 0);
                int messageId = intent.getIntExtra("arg4.intvalue", 0);

                mListener.onChatMessageRemovedRemotely(id, messageId);
                break;
            }
            case 404: {

                mListener.onChatPopulated();
                break;
            }
            case 230: {

                int id = intent.getIntExtra("arg1.intvalue", 0);
                String message2 = intent.getStringExtra("arg2.strvalue");

                mListener.onFileReceived(id, message2);
                break;
            }
            // Code 102 is handled the same way as in CallActionsReceiver.
            case 102: {

                String message2 = intent.getStringExtra("arg2.strvalue");

                mListener.onShowMessage(message2);
                break;
            }
            default:
                break;
        }
    }

    public interface OnChatActionsListener {

        void onChatPopulated();

        void onChatTypingCancel(int id, String name);

        void onChatTypingBegin(int id, String name);

        void onChatTtlChanged(int id, int ttl);

        void onChatMessageUpdated(int id, int messageId);

        void onChatMessageRemovedRemotely(int id, int messageId);

        /**
         * The message argument receives the sender string from the broadcast.
         */
        void onChatMessageReceived(int id, int messageId, String message);

        void onChatChanged(int id, String name);

        void onChatDetailsChanged(int id);

        void onFileReceived(int fileNumber, String name);

        /**
         * Receives chat id, file id, a byte-count string and the progress value, in that order.
         */
        void onFileUploadDownloadProgress(int state, int filenum, String message, int fileNumber);

        void onShowMessage(String message);
    }

    public void register(Context context) {
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter("krypt.core.chat");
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
