/*
 * Base ViewModel holding a shared CompositeDisposable for subclasses; onCleared clears it,
 * cancelling their pending Rx work when the ViewModel is discarded.
 */
package com.obtenex.screens;

import androidx.lifecycle.ViewModel;

import io.reactivex.disposables.CompositeDisposable;

public class BaseViewModel extends ViewModel
{

    protected CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCleared()
    {
        super.onCleared();

        if(compositeDisposable != null && !compositeDisposable.isDisposed())
        {
            compositeDisposable.clear();
        }
    }
}
