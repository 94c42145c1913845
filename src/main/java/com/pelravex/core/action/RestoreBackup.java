/*
 * Carries a path and a password, both strings fixed at construction.
 */
package com.pelravex.core.action;

public class RestoreBackup {
  public final String path;
  public final String password;

  public RestoreBackup (String path, String password) {
    this.path = path;
    this.password = password;
  }
}
