package com.pelravex.core;

/**
 * An address book entry of the account: display name, login (number()) and avatar path.
 */
public class Contact {
    private String mName;
    private String mNumber;
    private String mIcon;

    /**
     * The id is the core's row number; no caller reads it back.
     */
    public Contact(int id, String name, String number, String icon) {
        mName = name;
        mNumber = number;
        mIcon = icon;
    }

    public String name() {
        return mName;
    }

    public String number() {
        return mNumber;
    }

    public String icon() {
        return mIcon;
    }

    public static boolean containsNumber(Contact[] contacts, String number) {
        for (Contact c : contacts) {
            if (c.number().equals(number)) return true;
        }
        return false;
    }
}
