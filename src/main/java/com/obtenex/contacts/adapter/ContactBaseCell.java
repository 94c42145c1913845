/*
 * Row models for the contact list adapters. Every cell carries a display name, and the subclass
 * alone tells an adapter which row layout to use, since the adapters pick view types with
 * instanceof. The contact cells store the sender id as username and the photo path as avatarPath,
 * and both are handed to setCellAvatar. All fields are final except chatId.
 */
package com.obtenex.contacts.adapter;

public abstract class ContactBaseCell {

    public final String name ;

    public static class ContactCell extends ContactBaseCell
    {
        public final String username;
        public final String avatarPath;

        public ContactCell(String headerString, String senderId, String userPhoto)
        {
            super(headerString);
            this.username = senderId;
            this.avatarPath = userPhoto;
        }
    }

    public static class CheckableContactCell extends ContactBaseCell
    {
        public final String username;
        public final String avatarPath;
        /**
         * Stays 0 unless the four-argument constructor is used.
         */
        public int chatId = 0;

        public CheckableContactCell(String headerString, String senderId, String userPhoto)
        {
            super(headerString);
            this.username = senderId;
            this.avatarPath = userPhoto;
        }

        public CheckableContactCell(String headerString, String senderId, String userPhoto, int chatId)
        {
            super(headerString);
            this.username = senderId;
            this.avatarPath = userPhoto;
            this.chatId = chatId;
        }
    }

    public static class CallContactCell extends ContactBaseCell
    {
        public final String username;
        public final String avatarPath;
        /**
         * Holds the accessCode argument; ContactCallAdapter shows it as the row's code text.
         */
        public final String serverCode;
        public final boolean isPeerToPeer;

        public CallContactCell(String headerString, String senderId, String userPhoto, String accessCode, boolean peerToPeer)
        {
            super(headerString);
            this.username = senderId;
            this.avatarPath = userPhoto;
            this.serverCode = accessCode;
            this.isPeerToPeer = peerToPeer;
        }
    }

    public static class ContactSectionCell extends ContactBaseCell
    {
        public ContactSectionCell(String headerString)
        {
            super(headerString);
        }
    }

    public static class ProgressCell extends ContactBaseCell
    {
        public ProgressCell()
        {
            // Progress rows show no text, so their name is empty.
            super("");
        }
    }

    public ContactBaseCell(String name)
    {
        this.name = name;
    }
}
