/*
 * Holds one image message for the viewer: path, message id, ttl, sent flag, timestamp and sender
 * are fixed when built, while timer progress and the gallery flag change as the viewer updates
 * them.
 */
package com.obtenex.media.imageviewer;

public class ImageData {
    private String filePath;
    private int id;
    private int ttl;
    private boolean sent;
    private long date;
    /**
     * Last timer progress reported for this message, 0 until set.
     */
    private int storedTimerValue = 0;
    private String sender;
    /**
     * Set when a copy named after the path's last segment exists in the image folder.
     */
    private boolean inGallery;

    protected ImageData(String filePath, int id, int ttl, boolean sent, long date, String sender, boolean isInGallery) {
        this.filePath = filePath;
        this.id = id;
        this.ttl = ttl;
        this.sent = sent;
        this.date = date;
        this.sender = sender;
        this.inGallery = isInGallery;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getID() {
        return id;
    }

    public int getTtl() {
        return ttl;
    }

    public boolean isSent() {
        return sent;
    }

    public long getDate() {
        return date;
    }

    public String getSender() {
        return sender;
    }

    public int getStoredTimerValue() {
        return storedTimerValue;
    }

    public void setStoredTimerValue(int timerValue) {
        storedTimerValue = timerValue;
    }

    public boolean isInGallery() {
        return inGallery;
    }

    public void setIsInGallery(boolean isInGallery) {
        inGallery = isInGallery;
    }
}
