/*
 * Ensures the core's contact list holds an entry numbered "#1", adding one under the localized
 * echo name when none exists. The check and the insert run only when the returned Completable is
 * subscribed, and again on each subscription.
 */
package com.obtenex.core;

import android.content.Context;

import com.pelravex.core.Contact;
import com.pelravex.core.KryptCore;
import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.utilities.UILog;

import io.reactivex.Completable;

public class ContactsPresenter {

    private final Context context = App.getInstance();
    private final KryptCore core = App.getInstance().getCore();

    public Completable loadDefaultContacts() {
        UILog.d("Load default contacts");
        return Completable.create(emitter -> {
            Contact[] contacts = core.getContacts();
            for (Contact contact : contacts) {
                // A contact already numbered "#1" completes the stream early and adds nothing.
                if (contact.number().equals("#1")) {
                    emitter.onComplete();
                    return;
                }
            }
            core.addContact(context.getString(R.string.contacts_echo), "#1", "");
            emitter.onComplete();
        });
    }
}
