/*
 * Runs the startup sequence on the io scheduler: core initialization, then default contacts, then
 * user settings. It reports progress through two LiveData events, one when the core is up and one
 * carrying the resulting auth status.
 */
package com.obtenex.screens.splash;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.obtenex.core.ContactsPresenter;
import com.obtenex.core.CorePresenter;
import com.obtenex.core.UserPresenter;
import com.obtenex.core.constants.UserAuthStatus;
import com.obtenex.screens.BaseViewModel;
import com.obtenex.screens.SingleLiveEvent;
import com.obtenex.utilities.UILog;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class SplashViewModel extends BaseViewModel
{

    /**
     * Both events are exposed only as LiveData through the getters, so the fragment can read them
     * but not post to them.
     */
    private final MutableLiveData<Boolean> coreInitData = new SingleLiveEvent<>();
    private final MutableLiveData<UserAuthStatus> userAuthStatusData = new SingleLiveEvent<>();

    private CorePresenter corePresenter;
    private UserPresenter userPresenter;
    private ContactsPresenter contactsPresenter;

    /**
     * Each ViewModel instance creates its own three presenters.
     */
    public SplashViewModel()
    {
        corePresenter = new CorePresenter();
        userPresenter = new UserPresenter();
        contactsPresenter = new ContactsPresenter();
    }

    /**
     * The steps run strictly in order. If any step errors, the rest are skipped and only the error
     * consumer runs, so coreInitData is never posted when initCore itself fails. The subscription
     * is added to compositeDisposable so onCleared cancels it, and each call starts a new chain.
     */
    void initializeCore()
    {
        //start core work, then loading default contacts, then user settings
        //the result is posted as the user auth status
        compositeDisposable.add(corePresenter.initCore()
                .andThen(Completable.create(new CompletableOnSubscribe()
                {
                    @Override
                    public void subscribe(CompletableEmitter emitter) throws Exception
                    {
                        // Uses postValue because this step can run off the main thread: observeOn
                        // only switches threads for what comes after it.
                        coreInitData.postValue(true);
                        // Completing lets the chain move on to loading contacts.
                        emitter.onComplete();
                    }
                }))
                .andThen(contactsPresenter.loadDefaultContacts())
                .andThen(userPresenter.initUserSettings())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>()
                {
                    @Override
                    public void accept(Boolean authorized) throws Exception
                    {
                        // setValue is allowed because observeOn delivers on the main thread. true
                        // from initUserSettings (a login exists) maps to AUTHORIZED.
                        userAuthStatusData.setValue(authorized ? UserAuthStatus.AUTHORIZED : UserAuthStatus.NOT_AUTHORIZED);
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        // A failed step ends the chain here instead of as an unhandled Rx error.
                        UILog.e("Startup failed: " + throwable);
                    }
                }));
    }

    LiveData<Boolean> getCoreInitData()
    {
        return coreInitData;
    }

    LiveData<UserAuthStatus> getUserAuthStatusData()
    {
        return userAuthStatusData;
    }
}
