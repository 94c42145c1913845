package com.obtenex.contacts.adapter;

/**
 * Host of a contact adapter: gives the tint of a default avatar.
 */
public interface IContactBaseAdapter
{
    int getAvatarColorFilter(String username);
}
