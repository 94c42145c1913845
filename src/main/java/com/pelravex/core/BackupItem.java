/*
 * Holds a backup file's path, name and modification time. The constructor takes the path before
 * the name, the reverse of their field order.
 */
package com.pelravex.core;

public class BackupItem {
    private String mFileName;
    private String mFilePath;
    private long mModified;

    public BackupItem(String path, String name, long modified) {
        mFileName = name;
        mFilePath = path;
        mModified = modified;
    }

    public String fileName() {
        return mFileName;
    }

    public String filePath() {
        return mFilePath;
    }

    public long fileDate() {
        return mModified;
    }
}
