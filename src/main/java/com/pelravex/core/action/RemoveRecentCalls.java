/*
 * Carries a starting position and a count, both ints fixed at construction.
 */
package com.pelravex.core.action;

public class RemoveRecentCalls {
  public final int position;
  public final int count;

  public RemoveRecentCalls(int position, int count){
    this.position = position;
    this.count = count;

  }

}
