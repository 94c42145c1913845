/*
 * Single callback, onDestroy, which takes an IStateController as its argument.
 */
package com.obtenex;

public interface IStateObserver {

    void onDestroy(IStateController controller);
}
