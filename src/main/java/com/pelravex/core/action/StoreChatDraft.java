/*
 * Carries a draft string; the constructor's id argument is stored as groupId.
 */
package com.pelravex.core.action;

public class StoreChatDraft {

  public final int groupId;
  public final String draft;

  public StoreChatDraft(int id, String draft) {
    this.groupId = id;
    this.draft = draft;
  }

}
