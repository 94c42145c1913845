/*
 * Carries one int index, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class RemoveRecentCall {

  public final int index;

  public RemoveRecentCall(int index){
    this.index = index;
  }

}
