package com.obtenex.contacts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obtenex.App;

/**
 * DBHelper CLASS to get instances of SQL connection and perform database operations
 */
class DBHelper extends SQLiteOpenHelper{

        /**
         * private reference to an static instance of DBHelper class
         */
        private static DBHelper instance;

        /**
         * private string to store the name of the table in database where the contacts will be maintained
         */
        private String tableName = "importedContactsTable";

        /**
         * Private constructor of DBHelper
         * @param context the context in which the SQLite connection is stablished
         */
        private DBHelper(Context context) {
            // A null name gives an in-memory database with the default cursor factory. The table
            // lasts only as long as the process, and onCreate builds it anew each time.
            super(context, null, null, 1);
        }

    /**
     * Static method of DBHelper that returns a single instance of this class
     * @return DBHelper instance
     */
    public static DBHelper getInstance() {

            if (instance == null){

                // Built once, on first call, with the application context.
                instance = new DBHelper(App.getInstance());
            }
            return instance;
        }

    @Override public void onCreate(SQLiteDatabase db) {
            // The unique name makes a second contact with the same name be dropped under
            // CONFLICT_IGNORE. Handler inserts always supply username explicitly.
            db.execSQL("create table "+tableName+" (username integer primary key autoincrement,name text unique, number text, icon text);");
    }

    /**
     * At version 1 with an in-memory database there is no stored schema to migrate.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
