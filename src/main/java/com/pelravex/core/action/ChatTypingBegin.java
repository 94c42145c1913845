/*
 * Carries a single chat ID, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class ChatTypingBegin {

  public final int chatID;

  public ChatTypingBegin(int chatID) {
    this.chatID = chatID;
  }
}
