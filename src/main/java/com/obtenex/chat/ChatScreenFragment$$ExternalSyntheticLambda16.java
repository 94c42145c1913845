package com.obtenex.chat;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener that passes the values captured in its constructor, plus the clicked view, to the
 * fragment's context-menu handler.
 */
public final /* synthetic */ class ChatScreenFragment$$ExternalSyntheticLambda16 implements View.OnClickListener {
    public final /* synthetic */ ChatScreenFragment f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ ChatCell f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ Dialog f$4;

    public /* synthetic */ ChatScreenFragment$$ExternalSyntheticLambda16(ChatScreenFragment chatScreenFragment, String s, ChatCell chatCell, int i, Dialog dialog) {
        this.f$0 = chatScreenFragment;
        this.f$1 = s;
        this.f$2 = chatCell;
        this.f$3 = i;
        this.f$4 = dialog;
    }

    /**
     * The argument order must match the handler's signature.
     */
    public final void onClick(View view) {
        this.f$0._lambda$showContextMenu$11$com_obtenex_chat_ChatScreenFragment(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
