/*
 * Carries a single chat ID, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class OnChatPopulated {

  public final int chatID;

  public OnChatPopulated(int chatID) {
    this.chatID = chatID;
  }

}
