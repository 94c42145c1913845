/*
 * Carries one name string, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class OnGetAccountName {
  public final String name;

  public OnGetAccountName(String name) {
    this.name = name;
  }

}
