/*
 * Wraps starting the core in a Completable. The log line runs as soon as initCore is called, but
 * core.start() runs only on each subscription, and completion is signalled once start returns.
 */
package com.obtenex.core;

import com.pelravex.core.KryptCore;
import com.obtenex.App;
import com.obtenex.utilities.UILog;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

public class CorePresenter {

    private final KryptCore core = App.getInstance().getCore();

    public Completable initCore() {
        UILog.i("Launch core. Is previously initialized: " + core.isInitialized());
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                // The lock is the anonymous subscribe object, so it only orders subscriptions to
                // the same Completable.
                synchronized (this) {
                    core.start();
                }
                emitter.onComplete();
            }
        });
    }
}
