package com.obtenex.utilities;

import android.os.Environment;

import com.obtenex.App;

import java.io.File;

/**
 * Paths of the app's working folders. Every folder path ends with a separator, so file names are
 * appended directly. They live under the app's external files folder, or its internal one when
 * there is no external storage; photos and videos saved to the gallery go to its shared folder.
 */
public class AppFolders {

    public String EXT_DIR;
    public String ROOT_DIR;
    public String ACC_FOLDER;
    public String TMP_FOLDER;
    public String IMAGE_FOLDER;
    public String VIDEO_FOLDER;
    public String AUDIO_FOLDER;
    public String DOC_FOLDER;
    public String BACKUP_FOLDER;
    public String AVATAR_PATH;

    private static final AppFolders instance = new AppFolders();

    public static AppFolders getInstance() {
        return instance;
    }

    /**
     * Until setAccountFolder runs, ACC_FOLDER is the base folder itself.
     */
    public void init() {
        File base = App.getInstance().getExternalFilesDir(null);
        if (base == null) {
            base = App.getInstance().getFilesDir();
        }
        EXT_DIR = base.getPath();
        ROOT_DIR = Environment.getExternalStorageDirectory().getPath();
        ACC_FOLDER = folder(EXT_DIR);
        TMP_FOLDER = folder(EXT_DIR + "/tmp");
        // the gallery's folder, where MediaStorage puts the photos and videos saved to it
        IMAGE_FOLDER = folder(ROOT_DIR + "/" + Environment.DIRECTORY_DCIM + "/" + MediaStorage.APP_NAME);
        VIDEO_FOLDER = IMAGE_FOLDER;
        AUDIO_FOLDER = folder(EXT_DIR + "/audio");
        DOC_FOLDER = folder(EXT_DIR + "/documents");
        BACKUP_FOLDER = folder(EXT_DIR + "/backups");
    }

    /**
     * Each login gets its own folder. An empty avatar path gives a default file in that folder,
     * where a new avatar is saved.
     */
    public void setAccountFolder(String login, String avatarPath) {
        ACC_FOLDER = folder(EXT_DIR + "/" + login);
        AVATAR_PATH = (avatarPath == null || avatarPath.isEmpty()) ? ACC_FOLDER + "avatar.jpg" : avatarPath;
    }

    public boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String folder(String path) {
        File dir = new File(path);
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }
}
