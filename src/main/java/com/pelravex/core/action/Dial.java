/*
 * Carries an array of number strings, stored as given without copying.
 */
package com.pelravex.core.action;

public class Dial {
  public final String[] numbers;

  public Dial(String[] numbers) {
    this.numbers = numbers;
  }
}
