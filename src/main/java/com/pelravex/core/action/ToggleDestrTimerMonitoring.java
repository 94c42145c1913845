/*
 * Carries a chat ID and a boolean toggle, both fixed at construction.
 */
package com.pelravex.core.action;

public class ToggleDestrTimerMonitoring {
  public final int chatID;
  public final boolean toggle;

  public ToggleDestrTimerMonitoring(int chatID, boolean toggle) {
    this.chatID = chatID;
    this.toggle = toggle;
  }
}
