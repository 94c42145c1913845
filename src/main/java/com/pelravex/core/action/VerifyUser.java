/*
 * Carries one username string, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class VerifyUser {
  public final String username;

  public VerifyUser(String username)
  {
    this.username = username;
  }
}
