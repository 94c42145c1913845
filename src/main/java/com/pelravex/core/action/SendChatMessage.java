/*
 * Carries message text, a chat ID, an int type and a ChatExtra reference; the constructor's id
 * argument becomes chatID.
 */
package com.pelravex.core.action;

import com.pelravex.core.ChatExtra;

public class SendChatMessage {

  public final String message;
  public final int chatID;
  public final ChatExtra chatExtra;
  public final int type;

  public SendChatMessage(int id, String message, int type, ChatExtra chatExtra) {
    this.chatID = id;
    this.message = message;
    this.type = type;
    this.chatExtra = chatExtra;
  }
}
