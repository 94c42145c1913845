/*
 * Adds and removes IStateObserver instances on the implementing controller.
 */
package com.obtenex;

public interface IStateController {

    void addObserver(IStateObserver observer);

    void deleteObserver(IStateObserver observer);
}
