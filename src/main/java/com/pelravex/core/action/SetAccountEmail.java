/*
 * Carries one email string, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class SetAccountEmail {

  public final String email;

  public SetAccountEmail(String email){
    this.email = email;
  }
}
