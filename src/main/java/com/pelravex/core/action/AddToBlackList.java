/*
 * Carries an array of user strings, stored as given without copying.
 */
package com.pelravex.core.action;

public class AddToBlackList {

  public final String[] users;

  public AddToBlackList(String[] users) {
    this.users = users;
  }
}
