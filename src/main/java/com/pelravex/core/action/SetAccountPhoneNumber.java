/*
 * Carries one number string, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class SetAccountPhoneNumber {

  public final String number;

  public SetAccountPhoneNumber(String number){
    this.number = number;
  }
}
