/*
 * Carries a single chat ID, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class QueryChatHistory {

  public final int chatID;

  public QueryChatHistory(int chatID) {
    this.chatID = chatID;
  }
}
