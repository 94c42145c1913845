/*
 * Carries a single chat ID, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class ClearChatHistory {

  public final int chatID;

  public ClearChatHistory(int chatID) {
    this.chatID = chatID;
  }
}
