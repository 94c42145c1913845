/*
 * Carries a password in a private final field, readable only through getPassword.
 */
package com.pelravex.core.action;

public class DeleteAccount {

  private final String password;

  public DeleteAccount(String password) {
    this.password = password;
  }

  public String getPassword() {
    return this.password;
  }
}
