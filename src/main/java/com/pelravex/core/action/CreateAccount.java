/*
 * Immutable holder of a new account's username, password, email and phone, all set once by the
 * constructor.
 */
package com.pelravex.core.action;

public class CreateAccount {
  public final String username;
  public final String password;
  public final String email;
  public final String phone;

  public CreateAccount(String username, String password, String email, String phone) {
    this.username = username;
    this.password = password;
    this.email = email;
    this.phone = phone;
  }
}
