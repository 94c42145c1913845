/*
 * Carries one email string, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class OnGetAccountEmail {

  public final String email;

  public OnGetAccountEmail(String email) {

    this.email = email;
  }

}
