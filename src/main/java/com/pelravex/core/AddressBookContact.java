/*
 * Holds one contact value read from the address book: the contact's id, name and thumbnail URI,
 * plus a single phone number or email address, flagged by whether it is a number. The static
 * helper builds a path from a contact id.
 */
package com.pelravex.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;

public class AddressBookContact {
    int mId;
    String mName;
    String mThumbUri;
    /**
     * True when mValue is a phone number and false when it is an email address; getNumber returns
     * mValue in both cases.
     */
    boolean mIsNumber;
    String mValue;

    public AddressBookContact(int id, String name, String thumbUri, String value, boolean isNumber) {
        mId = id;
        mName = name;
        mThumbUri = thumbUri;
        mValue = value;
        mIsNumber = isNumber;
    }

    /**
     * Returns the path of the contact's content URI, whose last segment is the id (for example id
     * 42 ends in "/42"), or null if building it throws.
     */
    public static String extractImagePath(ContentResolver resolver, int contactId) {
        try {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            return uri.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getThumbUri() {
        return mThumbUri;
    }

    public boolean hasNumber() {
        return mIsNumber;
    }

    public String getNumber() {
        return mValue;
    }
}
