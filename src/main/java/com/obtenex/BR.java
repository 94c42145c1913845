/*
 * Holds data-binding variable ids; only _all is defined, with id 0.
 */
package com.obtenex;

public class BR {
  public static final int _all = 0;
}
