/*
 * Carries a single chat ID, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class OnClearChatHistory {

  public final int chatID;

  public OnClearChatHistory(int chatID) {
    this.chatID = chatID;
  }
}
