/*
 * Immutable holder of a contact's name, username and avatar, fixed at construction.
 */
package com.pelravex.core.action;

public class AddContact {
  public final String name;
  public final String username;
  public final String avatar;

  public AddContact(String name, String username, String avatar) {
    this.name = name;
    this.username = username;
    this.avatar = avatar;
  }
}
