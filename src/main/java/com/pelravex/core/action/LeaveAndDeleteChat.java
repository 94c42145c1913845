/*
 * Carries a single chat ID, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class LeaveAndDeleteChat {
  public final int chatID;

  public LeaveAndDeleteChat(int chatID) {
    this.chatID = chatID;
  }
}
