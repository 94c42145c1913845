/*
 * Three connection states, ordered from offline through connecting to online.
 */
package com.obtenex.core.constants;

public enum ConnectionStatus {
    OFFLINE,
    CONNECTING,
    ONLINE
}
