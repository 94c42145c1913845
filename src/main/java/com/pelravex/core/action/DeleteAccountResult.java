/*
 * Carries one boolean outcome, fixed at construction and read through isSuccess.
 */
package com.pelravex.core.action;

public class DeleteAccountResult {

  final boolean success;

  public DeleteAccountResult(boolean success) {
    this.success = success;
  }

  public boolean isSuccess() {
    return this.success;
  }
}
