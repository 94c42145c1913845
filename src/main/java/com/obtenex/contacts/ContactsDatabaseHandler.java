/*
 * Keeps a copy of the phone's address book in the importedContactsTable table that DBHelper owns,
 * for other classes in this package to read. init must run first: it opens the writable database,
 * creates the shared ContentValues and empties the table. importContacts then loads the address
 * book on a new thread and inserts each contact that has a number. It notifies the single
 * UpdateListener when loading ends. While a load runs, or after one fails, isUpdated is false and
 * getImportedContacts returns null.
 */
package com.obtenex.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelravex.core.AddressBookContact;
import com.pelravex.core.AddressBookLoader;
import com.pelravex.core.Contact;
import com.obtenex.App;

import java.util.ArrayList;
import java.util.List;

public class ContactsDatabaseHandler {

    /**
     * This must match the table DBHelper creates, where name is unique, so a second contact with
     * an existing name is ignored on insert.
     */
    private static final String tableName = "importedContactsTable";
    private UpdateListener updateListener;
    private SQLiteDatabase db;
    private ContentValues cv;
    private int dbSize ;
    private AddressBookLoader abLoader;
    /**
     * This is volatile because the loader thread writes it and the UI thread reads it.
     */
    private volatile boolean isUpdated = true;

    private static class SingletonHolder {

        public static final ContactsDatabaseHandler instance = new ContactsDatabaseHandler();
    }

    public static ContactsDatabaseHandler getInstance() {

        return SingletonHolder.instance;
    }

    void addUpdateListener(UpdateListener listener){

        this.updateListener  = listener;
    }

    public void init(){
        this.db    =  DBHelper.getInstance().getWritableDatabase();
        this.cv      =  new ContentValues();
        this.dbSize  =  0;
        this.db.delete(tableName,null,null);
    }

    public void importContacts(){
        isUpdated = false;
        (new Thread(new Runnable() {
            @Override public void run() {
                abLoader = new AddressBookLoader(App.getInstance().getContentResolver());
                // The loader's return value becomes the flag, so a failed or interrupted load
                // keeps getImportedContacts returning null.
                isUpdated = abLoader.load(new AddressBookLoader.OnAddressBookListener() {
                    @Override public void onAddressBookRetrieved(final AddressBookContact contact) {
                        if(!contact.hasNumber())return;
                        // username is the number of rows stored so far. CONFLICT_IGNORE makes a
                        // duplicate name return -1, so dbSize grows only on a real insert. For
                        // example, contacts Ann, Bob and Ann get usernames 0 and 1, and dbSize
                        // ends at 2.
                        cv.put("username", dbSize);
                        cv.put("name",contact.getName());
                        cv.put("number",contact.getNumber());
                        cv.put("icon", contact.getThumbUri());
                        if(db.insertWithOnConflict(tableName,null,cv, SQLiteDatabase.CONFLICT_IGNORE)!=-1)dbSize++;
                    }
                });

                    if (updateListener != null) updateListener.onUpdateFinished();
            }
        })).start();
    }

    /**
     * This returns null, not an empty array, when nothing was stored. Each row becomes a Contact
     * with id 0, in query order.
     */
    Contact[] getImportedContacts(){
        if (!isUpdated || dbSize == 0) return null;
        List<Contact> output = new ArrayList<>();

        Cursor cursor = db.query(tableName,null, null, null, null, null, null);
            if (cursor.moveToFirst()) {

                int nameIdx = cursor.getColumnIndex("name");
                int numIdx  = cursor.getColumnIndex("number");
                int iconIdx = cursor.getColumnIndex("icon");
                do
                    output.add(new Contact(0,cursor.getString(nameIdx),cursor.getString(numIdx),cursor.getString(iconIdx)));
                while (cursor.moveToNext());
                cursor.close();
            } else
                cursor.close();
        return output.toArray(new Contact[output.size()]);
    }

    public boolean isUpdated(){
        return isUpdated;
    }

    /**
     * The flag is cleared first, so callers stop reading the table before the loader is told to
     * stop.
     */
    public void interruptAddressBookLoader(){
        isUpdated = false;
        if (abLoader != null) abLoader.interruptLoad();
    }

    interface UpdateListener{
        void onUpdateFinished();
    }
}
