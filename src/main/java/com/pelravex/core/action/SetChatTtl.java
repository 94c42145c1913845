/*
 * Carries a chat ID and a duration in seconds, both ints.
 */
package com.pelravex.core.action;

public class SetChatTtl {
  public final int chatID;
  public final int seconds;

  public SetChatTtl(int chatID, int seconds) {
    this.chatID = chatID;
    this.seconds = seconds;
  }

}
