/*
 * Holds the data for one chat message as a tree of small value classes, one per message kind:
 * text, info, image, video, location, contact, document and voice. The abstract base stores the
 * six values every kind shares and has a private constructor, so only classes nested in this file
 * can extend it, which keeps the set of kinds closed. Image, video, document and voice share a
 * middle layer that adds a person and an encryption flag. Each kind except info has In and Out
 * subclasses that add no state, so the subclass itself is the only difference between them.
 */
package com.obtenex.chat;

import com.pelravex.core.ChatExtra;

/**
 * Package-private and abstract, so code outside com.obtenex.chat cannot name these types, and only
 * the nested subclasses can be instantiated.
 */
abstract class ChatCell {

    /**
     * Text message: the shared values plus a sender string, a search prompt, a highlight flag and
     * a ChatExtra reference.
     */
    static class TextCell extends ChatCell {
        /**
         * Not final, unlike searchPrompt and person, so the highlight state can be flipped on an
         * existing cell without rebuilding it.
         */
        boolean isHighlighted;
        final String searchPrompt;
        final String person;
        /**
         * Not final, so the ChatExtra can be replaced after construction; it may be null, since
         * the constructor stores whatever it is given without a check.
         */
        ChatExtra chatExtra;

        /**
         * The first six parameters are forwarded unchanged to the base constructor, which stores
         * them under different names: conversationID becomes messageID, content becomes message,
         * isOut becomes isOwn, timeMSG becomes time, checkAliveTime becomes ttl and isDelivered1
         * becomes status.
         */
        TextCell(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            String searchPrompt,
            boolean isHighlighted,
            ChatExtra chatExtra) {
            // Must be the first statement; the base constructor is private but reachable here
            // because this class is nested in ChatCell.
            super(conversationID, content, isOut, timeMSG, checkAliveTime, isDelivered1);

            this.searchPrompt = searchPrompt;
            this.isHighlighted = isHighlighted;
            this.person = person;
            this.chatExtra = chatExtra;
        }
    }

    /**
     * Adds no fields; nothing here ties the In choice to the isOut value passed in, so both are
     * set independently by whoever constructs the cell.
     */
    static class TextCellIn extends TextCell {

        TextCellIn(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            String searchPrompt,
            boolean isHighlighted,
            ChatExtra chatExtra) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person,
                searchPrompt,
                isHighlighted,
                chatExtra
            );
        }
    }

    /**
     * Same shape as TextCellIn; only the subclass type differs, and isOut is still taken as an
     * argument rather than fixed to true.
     */
    static class TextCellOut extends TextCell {

        TextCellOut(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            String searchPrompt,
            boolean isHighlighted,
            ChatExtra chatExtra) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person,
                searchPrompt,
                isHighlighted,
                chatExtra
            );
        }
    }

    /**
     * Carries only the six shared values, with no person field and no In or Out subclasses, unlike
     * every other kind in this file.
     */
    static class InfoCell extends ChatCell {

        InfoCell(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1
            );
        }
    }

    /**
     * Shared parent of the image, video, document and voice kinds; it is not abstract, so a plain
     * MediaCell can also be constructed.
     */
    static class MediaCell extends ChatCell {
        final String person;
        final boolean isEncrypted;

        /**
         * Parameter order is the six shared values, then person, then isEncrypted; the document
         * and voice subclasses insert their own string between these two when they call up.
         */
        MediaCell(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            boolean isEncrypted) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1
            );
            this.isEncrypted = isEncrypted;
            this.person = person;
        }
    }

    /**
     * Adds nothing to MediaCell; it exists so image messages have their own type and their own In
     * and Out subclasses.
     */
    static class ImageCell extends MediaCell {

        ImageCell(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            boolean isEncrypted) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person,
                isEncrypted
            );
        }
    }

    /**
     * Pure pass-through of all eight arguments to ImageCell.
     */
    static class ImageCellIn extends ImageCell {

        ImageCellIn(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            boolean isEncrypted) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person,
                isEncrypted
            );
        }
    }

    /**
     * Pure pass-through of all eight arguments to ImageCell; isOut is not forced to any value.
     */
    static class ImageCellOut extends ImageCell {

        ImageCellOut(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            boolean isEncrypted) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person,
                isEncrypted
            );
        }
    }

    /**
     * Adds nothing to MediaCell; it mirrors ImageCell so video messages get a distinct type.
     */
    static class VideoCell extends MediaCell {

        VideoCell(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            boolean isEncrypted) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person,
                isEncrypted
            );
        }
    }

    /**
     * Pure pass-through of all eight arguments to VideoCell.
     */
    static class VideoCellIn extends VideoCell {

        VideoCellIn(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            boolean isEncrypted) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person,
                isEncrypted
            );
        }
    }

    /**
     * Pure pass-through of all eight arguments to VideoCell.
     */
    static class VideoCellOut extends VideoCell {

        VideoCellOut(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            boolean isEncrypted) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person,
                isEncrypted
            );
        }
    }

    /**
     * Extends ChatCell directly rather than MediaCell, so a location cell has a person but no
     * isEncrypted flag.
     */
    static class LocationCell extends ChatCell {
        final String person;

        LocationCell(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1
            );
            this.person = person;
        }
    }

    /**
     * Pure pass-through of all seven arguments to LocationCell.
     */
    static class LocationCellIn extends LocationCell {
        LocationCellIn(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person
            );
        }
    }

    /**
     * Pure pass-through of all seven arguments to LocationCell.
     */
    static class LocationCellOut extends LocationCell {
        LocationCellOut(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person
            );
        }
    }

    /**
     * Extends ChatCell directly, with no encryption flag; it keeps both a person and a name as
     * separate final strings.
     */
    static class ContactCell extends ChatCell {
        final String name;
        final String person;

        /**
         * Takes person before name; both are plain strings, so swapping them at a call site
         * compiles without error.
         */
        ContactCell(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            String name) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1
            );
            this.person = person;
            this.name = name;
        }
    }

    /**
     * Pure pass-through of all eight arguments to ContactCell.
     */
    static class ContactCellIn extends ContactCell {
        ContactCellIn(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            String name) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person,
                name
            );
        }
    }

    /**
     * Pure pass-through of all eight arguments to ContactCell.
     */
    static class ContactCellOut extends ContactCell {
        ContactCellOut(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            String name) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person,
                name
            );
        }
    }

    /**
     * Media kind that adds one final string, originalName, on top of person and isEncrypted.
     */
    static class DocumentCell extends MediaCell {
        final String originalName;

        /**
         * originalName sits between person and isEncrypted here, while the call to MediaCell below
         * leaves it out and passes person then isEncrypted.
         */
        DocumentCell(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            String originalName,
            boolean isEncrypted) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person,
                isEncrypted
            );
            // Assigned only after super returns, since Java requires the parent constructor call
            // to come first.
            this.originalName = originalName;
        }
    }

    /**
     * Pure pass-through of all nine arguments to DocumentCell, in the same order it received them.
     */
    static class DocumentCellIn extends DocumentCell {
        DocumentCellIn(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            String originalName,
            boolean isEncrypted) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person,
                originalName,
                isEncrypted
            );
        }
    }

    /**
     * Pure pass-through of all nine arguments to DocumentCell.
     */
    static class DocumentCellOut extends DocumentCell {
        DocumentCellOut(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            String originalName,
            boolean isEncrypted) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person,
                originalName,
                isEncrypted
            );
        }
    }

    /**
     * Media kind that adds a duration, stored as a string rather than a number, so no parsing or
     * range check happens here.
     */
    static class VoiceMessageCell extends MediaCell {
        /**
         * Public, unlike the extra fields of the other kinds, but still unreachable from outside
         * the package because the enclosing classes are package-private.
         */
        public final String duration;

        /**
         * Same layout as the DocumentCell constructor: duration goes between person and
         * isEncrypted, and is held back from the MediaCell call.
         */
        VoiceMessageCell(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            String duration,
            boolean isEncrypted) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person,
                isEncrypted
            );
            this.duration = duration;
        }
    }

    /**
     * Pure pass-through of all nine arguments to VoiceMessageCell.
     */
    static class VoiceMessageCellIn extends VoiceMessageCell {

        VoiceMessageCellIn(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            String duration,
            boolean isEncrypted) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person,
                duration,
                isEncrypted
            );
        }
    }

    /**
     * Pure pass-through of all nine arguments to VoiceMessageCell.
     */
    static class VoiceMessageCellOut extends VoiceMessageCell {

        VoiceMessageCellOut(
            int conversationID,
            String content,
            boolean isOut,
            String timeMSG,
            int checkAliveTime,
            int isDelivered1,
            String person,
            String duration,
            boolean isEncrypted) {
            super(
                conversationID,
                content,
                isOut,
                timeMSG,
                checkAliveTime,
                isDelivered1,
                person,
                duration,
                isEncrypted
            );
        }
    }

    /**
     * Shared by every kind. Five of the six values are final and fixed at construction; only
     * status is writable later.
     */
    public final int messageID;
    public final String message;
    public final String time;
    /**
     * Package-private, unlike its public neighbours, and set from the isOut argument every
     * subclass passes through.
     */
    final boolean isOwn;
    /**
     * Filled from the checkAliveTime argument; it is stored as given with no range check, so zero
     * or negative values pass through unchanged.
     */
    public final int ttl;
    /**
     * Not final, so code in the package can update it in place on an existing cell; the starting
     * value comes from the isDelivered1 argument and is not range-checked.
     */
    public int status;

    /**
     * Private, so only classes nested inside ChatCell can call it; this is what limits the
     * hierarchy to the kinds declared in this file.
     */
    private ChatCell(
        int messageID,
        String message,
        boolean isOwn,
        String time,
        int ttl,
        int status) {
        // Plain assignments with no null checks, so null strings for message or time are stored as
        // they are.
        this.messageID = messageID;
        this.message = message;
        this.isOwn = isOwn;
        this.time = time;
        this.ttl = ttl;
        this.status = status;
    }
}
