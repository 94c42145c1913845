/*
 * Carries a group ID, a message ID and a file name, all fixed at construction and publicly
 * readable.
 */
package com.pelravex.core.action;

public class LinkPreviewData {

  public final int groupId;
  public final int messageId;
  public final String fileName;

  public LinkPreviewData(int groupId, int messageId, String fileName) {
    this.groupId = groupId;
    this.messageId = messageId;
    this.fileName = fileName;
  }
}
