/*
 * Carries a network type, a media message type and a boolean value, all fixed at construction and
 * publicly readable.
 */
package com.pelravex.core.action;

public class SetDownloadOptions {

  public final int networkType;
  public final int mediaMessageType;
  public final boolean value;

  public SetDownloadOptions(int networkType, int mediaMessageType, boolean value) {
    this.networkType = networkType;
    this.mediaMessageType = mediaMessageType;
    this.value = value;
  }
}
