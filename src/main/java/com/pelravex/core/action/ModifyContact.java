/*
 * Carries an old name alongside a new name, username and avatar, all strings fixed at construction
 * and publicly readable.
 */
package com.pelravex.core.action;

public class ModifyContact {

  public final String oldName;
  public final String name;
  public final String username;
  public final String avatar;

  public ModifyContact(String oldName, String name, String username, String avatar) {
    this.oldName = oldName;
    this.name = name;
    this.username = username;
    this.avatar = avatar;
  }
}
