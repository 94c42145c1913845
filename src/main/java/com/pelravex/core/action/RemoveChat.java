/*
 * Carries a single chat ID, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class RemoveChat {
  public final int chatID;

  public RemoveChat(int chatID) {
    this.chatID = chatID;
  }
}
