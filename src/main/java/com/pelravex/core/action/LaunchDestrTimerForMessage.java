/*
 * Carries a chat ID and a message ID, together naming one message in one chat.
 */
package com.pelravex.core.action;

public class LaunchDestrTimerForMessage {

  public final int chatID;
  public final int messageID;

  public LaunchDestrTimerForMessage(int chatID, int messageID) {
    this.chatID = chatID;
    this.messageID = messageID;
  }
}
