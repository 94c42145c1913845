/*
 * Carries a file path and password with two boolean flags; the constructor's inDrive argument is
 * stored as isUploadToDrive.
 */
package com.pelravex.core.action;

public class StoreBackup {
  public final String filePath;
  public final String password;
  public final boolean withMedia;
  public final boolean isUploadToDrive;

  public StoreBackup(String filePath, String password, boolean withMedia, boolean inDrive) {
    this.filePath = filePath;
    this.password = password;
    this.withMedia = withMedia;
    this.isUploadToDrive = inDrive;
  }
}
