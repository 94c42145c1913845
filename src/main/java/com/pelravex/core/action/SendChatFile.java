/*
 * Carries a chat ID, a file path, an extra string and an int type; the constructor's id argument
 * becomes chatID.
 */
package com.pelravex.core.action;

public class SendChatFile {

  public final int chatID;
  public final String filePath;
  public final String extra;
  public final int type;

  public SendChatFile(int id, String filePath, String extra, int type) {
    this.chatID = id;
    this.filePath = filePath;
    this.extra = extra;
    this.type = type;
  }

}
