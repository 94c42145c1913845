/*
 * Declares an empty public class with no fields or methods.
 */
package com.obtenex;

public class DataBindingTriggerClass {
}
