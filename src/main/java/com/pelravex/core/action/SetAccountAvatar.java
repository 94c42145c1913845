/*
 * Carries one file path string, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class SetAccountAvatar {

  public final String filePath;

  public SetAccountAvatar(String filePath) {

    this.filePath = filePath;
  }
}
