/*
 * Carries a chat ID and a boolean mute flag, both fixed at construction.
 */
package com.pelravex.core.action;

public class MuteChat {
  public final int chatID;
  public final boolean mute;

  public MuteChat(int chatID, boolean mute){
    this.chatID = chatID;
    this.mute = mute;
  }
}
