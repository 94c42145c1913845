/*
 * Carries a single chat ID, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class ChatTypingCancel {

  public final int chatID;

  public ChatTypingCancel(int chatID) {
    this.chatID = chatID;
  }
}
