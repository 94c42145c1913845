package com.obtenex.contacts.adapter;

import android.view.View;

/**
 * Host of the contact book: the row buttons call, chat with or open a contact.
 */
public interface IContactBookAdapter extends IContactBaseAdapter
{
    void openChat(String login);

    void dial(String name, String username);

    void startContactActivity(String login, View view);
}
