/*
 * Carries a boolean success flag with a username and an image path, all fixed at construction.
 */
package com.pelravex.core.action;

public class OnUserVerified {

  public final boolean success;
  public final String username;
  public final String imagePath;

  public OnUserVerified(boolean success, String username, String imagePath) {
    this.success = success;
    this.username = username;
    this.imagePath = imagePath;
  }

}
