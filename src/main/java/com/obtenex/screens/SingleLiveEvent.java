package com.obtenex.screens;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LiveData for one-off events: each value set reaches the observers once, and is not replayed to
 * an observer that attaches later, e.g. after a configuration change.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T>
{

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @MainThread
    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer)
    {
        super.observe(owner, value ->
        {
            if (pending.compareAndSet(true, false))
            {
                observer.onChanged(value);
            }
        });
    }

    /**
     * postValue ends here too, on the main thread.
     */
    @MainThread
    @Override
    public void setValue(T value)
    {
        pending.set(true);
        super.setValue(value);
    }
}
