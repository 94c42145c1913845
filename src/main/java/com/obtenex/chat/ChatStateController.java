/*
 * Holds a list of IStateObserver objects and calls onDestroy on each of them, passing itself, when
 * notifyOnChatDestroyed runs.
 */
package com.obtenex.chat;

import com.obtenex.IStateController;
import com.obtenex.IStateObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps state observers and notifies them when the chat is destroyed
 */
class ChatStateController implements IStateController {

    private List<IStateObserver> observerList = new ArrayList<>();

    @Override
    public void addObserver(IStateObserver observer) {
        // Duplicates are kept, so an observer added twice is notified twice.
        observerList.add(observer);
    }

    @Override
    public void deleteObserver(IStateObserver observerToRemove) {
        observerList.remove(observerToRemove);
    }

    void notifyOnChatDestroyed() {
        if (null != observerList && observerList.size() > 0) {
            // Iterating over a copy lets an observer call deleteObserver from inside onDestroy
            // without a ConcurrentModificationException.
            List<IStateObserver> observersCopy = new ArrayList<>(observerList);
            for (IStateObserver observer : observersCopy) {
                observer.onDestroy(this);
            }
        }
    }
}
