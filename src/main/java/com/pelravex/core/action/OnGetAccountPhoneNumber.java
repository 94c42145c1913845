/*
 * Carries one phone number string, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class OnGetAccountPhoneNumber {

  public final String phoneNumber;

  public OnGetAccountPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

}
