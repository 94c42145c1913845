/*
 * Carries no data; an instance conveys meaning only through its type.
 */
package com.pelravex.core.action;

public class OnCoreInitialized {


}
