/*
 * Carries a chat ID and a message ID, together naming one message.
 */
package com.pelravex.core.action;

public class ResendChatMessage {
  public final int chatID;
  public final int messageID;

  public ResendChatMessage(int chatID, int messageID) {
    this.chatID = chatID;
    this.messageID = messageID;
  }
}
