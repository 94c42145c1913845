/*
 * Carries a chat ID and a message ID naming one message, plus a removeLocally flag, all fixed at
 * construction.
 */
package com.pelravex.core.action;

public class RemoveChatMessage {
  public final int chatID;
  public final int messageID;
  public final boolean removeLocally;

  public RemoveChatMessage(int chatID, int messageID, boolean removeLocally) {
    this.chatID = chatID;
    this.messageID = messageID;
    this.removeLocally = removeLocally;
  }
}
