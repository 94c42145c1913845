/*
 * Carries one int; the constructor's id argument is stored as index.
 */
package com.pelravex.core.action;

public class MarkMissedCallAsRead {

  public final int index;

  public MarkMissedCallAsRead(int id){
    this.index = id;
  }
}
