package com.obtenex.chat;

/**
 * Row model of the chat list. username is the chat's first member; icon is an avatar path, a
 * marker such as "com.ui.default_icon_path", or empty for the system chat.
 */
public class ChatListCell {
    final String name;
    final String username;
    final String date;
    final int unread;
    final String lastMessage;
    final String icon;
    final int chatId;
    final boolean unknownContact;
    final boolean isMuted;
    final boolean isGroupChat;
    final boolean isSystemChat;

    ChatListCell(String name, String username, String date, int unread, String lastMessage, String icon,
                 int chatId, boolean unknownContact, boolean isMuted, boolean isGroupChat, boolean isSystemChat) {
        this.name = name;
        this.username = username;
        this.date = date;
        this.unread = unread;
        this.lastMessage = lastMessage;
        this.icon = icon;
        this.chatId = chatId;
        this.unknownContact = unknownContact;
        this.isMuted = isMuted;
        this.isGroupChat = isGroupChat;
        this.isSystemChat = isSystemChat;
    }
}
