/*
 * Carries a username and an image name, both strings fixed at construction.
 */
package com.pelravex.core.action;

public class OnContactChanged {
  public final String username;
  public final String imageName;

  public OnContactChanged(String username, String imageName) {

    this.username = username;
    this.imageName = imageName;

  }
}
