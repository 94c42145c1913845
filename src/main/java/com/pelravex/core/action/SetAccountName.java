/*
 * Carries one name string, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class SetAccountName {

  public final String name;

  public SetAccountName(String name){
    this.name = name;
  }
}
