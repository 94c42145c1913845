/*
 * Carries no data; an instance conveys meaning only through its class type.
 */
package com.pelravex.core.action;

public class AcceptCall {

}
