/*
 * Carries a single chat ID, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class OnRemoveChatMessage {

  public final int chatID;

  public OnRemoveChatMessage(int chatID) {
    this.chatID = chatID;
  }
}
