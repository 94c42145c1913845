/*
 * Two states telling whether a user is authorized or not.
 */
package com.obtenex.core.constants;

public enum UserAuthStatus {
    AUTHORIZED,
    NOT_AUTHORIZED
}
