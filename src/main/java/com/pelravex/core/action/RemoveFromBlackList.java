/*
 * Carries one userId string, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class RemoveFromBlackList {

  public final String userId;

  public RemoveFromBlackList(String  userId){
    this.userId = userId;
  }
}
