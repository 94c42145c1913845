/*
 * Reads visible contacts sorted by display name and, for each one, queries its phone numbers and
 * then its email addresses. It sends one AddressBookContact per non-empty value through the
 * listener, so a contact with two numbers and one email produces three callbacks with the same id
 * and name. interruptLoad sets a flag that load checks before each callback. When the flag is set,
 * load closes its open cursors and returns false. The flag is only ever set to false in the
 * constructor, so after an interrupt any later load on the same instance stops at its first
 * non-empty value.
 */
package com.pelravex.core;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class AddressBookLoader {
    private ContentResolver contentResolver;
    private boolean interrupted;

    public AddressBookLoader(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
        interrupted = false;
    }

    public boolean load(OnAddressBookListener listener) {
        // A null contacts cursor makes load return false before any callback.
        Cursor cContacts = getContacts();
        if(cContacts == null)
            return false;
        while (cContacts.moveToNext()) {
            // Column indexes follow the projection order in getContacts: 0 is the id, 1 the
            // display name and 2 the thumbnail URI.
            String contactId = cContacts.getString(0);
            String name = cContacts.getString(1);
            String thumb = cContacts.getString(2);

            // Integer.parseInt throws NumberFormatException for an id outside the int range, which
            // ends the whole load.
            int nId = Integer.parseInt(contactId);

            //read phones
            Cursor cPhones = getPhones(contactId);

            while (cPhones.moveToNext()) {
                String number = cPhones.getString(0);
                // Null or empty numbers are skipped, and the interrupt flag is checked only when a
                // value is about to be delivered.
                if(number != null && number.length() >= 1)
                {
                    if(interrupted)
                    {
                        cPhones.close();
                        cContacts.close();
                        return false;
                    }
                    listener.onAddressBookRetrieved(new AddressBookContact(nId, name, thumb, number, true));
                }
            }
            cPhones.close();

            //read emails
            Cursor cEmails = getEmails(contactId);

            while (cEmails.moveToNext()) {
                String email = cEmails.getString(0);
                if(email != null && email.length() >= 1)
                {
                    if(interrupted)
                    {
                        cEmails.close();
                        cContacts.close();
                        return false;
                    }
                    listener.onAddressBookRetrieved(new AddressBookContact(nId, name, thumb, email, false));
                }
            }
            cEmails.close();
        }
        cContacts.close();

        return true;
    }

    public void interruptLoad() {
        interrupted = true;
    }

    private Cursor getContacts() {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        };
        // Only contacts whose visible-group column equals 1 are returned.
        String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";

        // The sort uses the provider's localized collation on display name, ascending.
        return contentResolver.query(uri, projection, selection, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    private  Cursor getPhones(String contactId) {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // The contact id read from the _ID column is concatenated directly into the selection
        // instead of being passed as a selection argument.
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId;
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL
        };
        return contentResolver.query(uri, projection, selection, null, null);
    }

    private  Cursor getEmails(String contactId) {
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        String selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId;
        // Phone.NUMBER, TYPE and LABEL name the same shared data columns as the email address,
        // type and label, so column 0 of this cursor holds the email address.
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL
        };
        return contentResolver.query(uri, projection, selection, null, null);
    }

    /**
     * Invoked on the thread that runs load, once for each delivered value, in contact order and
     * with phones before emails.
     */
    public interface OnAddressBookListener {
        void onAddressBookRetrieved(AddressBookContact abc);
    }
}
