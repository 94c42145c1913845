/*
 * Carries one boolean, eraseData, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class Logout {

  public final boolean eraseData;
  public Logout(boolean eraseData){
    this.eraseData = eraseData;
  }
}
