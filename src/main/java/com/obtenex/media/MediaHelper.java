/*
 * Singleton that prepares chat media: it scales images, builds JPEG thumbnails, resolves where
 * received media is stored, and loads previews into ImageViews through one Picasso instance that
 * can also read video frames. The send methods post SendChatFile events on the default EventBus.
 * sendImage first rescales an image, and sendImage and sendVideo then go through sendFile, which
 * writes a ".thumb" file into ACC_FOLDER before posting. setMediaThumb later relies on the same
 * naming to find those thumbnails. setService must be called before the methods that use
 * MainService.
 */
package com.obtenex.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.pelravex.core.action.LinkPreviewData;
import com.pelravex.core.action.SendChatFile;
import com.obtenex.App;
import com.obtenex.MainService;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.BlurTransformation;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.VideoRequestHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class MediaHelper {

    private static final String TAG = "MediaHelper";

    public static final String THUMB_SUFFIX = ".thumb";

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        public static final MediaHelper instance = new MediaHelper();
    }

    public static MediaHelper getInstance() {
        return SingletonHolder.instance;
    }

    private MainService mService;

    private final AppFolders appFolders = AppFolders.getInstance();
    /**
     * Targets of pending sendImage loads; each one removes itself when its bitmap loads or fails.
     */
    private final Set<Target> targets = new HashSet<>();
    private final Picasso picasso;

    /**
     * THUMB_WH is the square size of thumbnails stored for sent media, AVATAR_THUMB_DIMEN is the
     * size for type 0 in createThumb, and THUMB_DIMEN is the size used when loading thumbnails
     * into views.
     */
    private static final int
            THUMB_WH = 250,
            AVATAR_THUMB_DIMEN = 150,
            THUMB_DIMEN = Utilities.dp(96);

    /**
     * EDGE_DIMEN limits both sides of an image before it is sent.
     */
    public static final int
            LINK_PREVIEW_H = Utilities.dp(96),
            LINK_PREVIEW_W = Utilities.dp(192),
            EDGE_DIMEN = 1280;

    private boolean saveToGallery = false;

    MediaHelper() {
        // Fills the static apiKey by parsing each space-separated decimal number as a character
        // code and joining the characters; setMapThumb puts apiKey into every static map URL.
        String building = "65 73 122 97 83 121 66 53 71 90 88 113 83 79 106 75 119 100 65 109 51 88 48 108 69 54 110 109 104 111 80 57 115 111 95 74 121 82 119";
        String[] pieces = building.split(" ");
        StringBuilder stringBuilder = new StringBuilder();
        for (String piece : pieces) {
            stringBuilder.append((char) Integer.parseUnsignedInt(piece));
        }
        apiKey = stringBuilder.toString();
        // The extra request handler lets load accept VideoRequestHandler.SCHEME_VIDEO URIs, which
        // createThumb and sendFile use for video frames.
        picasso = new Picasso.Builder(App.getInstance())
                .addRequestHandler(new VideoRequestHandler())
                .build();
    }

    /**
     * Builds a static map image URL centred on the given coordinates; each coordinate and the key
     * are URL-encoded, while the comma between the coordinates stays literal.
     */
    static final class GeoBuilder {
        private final String center;
        private final String key;

        GeoBuilder(String latitude, String longitude, String key) {
            this.center = Uri.encode(latitude) + "," + Uri.encode(longitude);
            this.key = Uri.encode(key);
        }

        @Override
        public String toString() {
            return ("https://maps.google.com/maps/api/staticmap?center=" + center + "&zoom=18&size=300x300&sensor=false" + "&key=" + key);
        }
    }

    public static String apiKey = "";

    public void setService(MainService service) {
        this.mService = service;
    }

    public boolean saveImageFromBitmap(String filePathAndName, Bitmap bm, Bitmap.CompressFormat format) {
        // Uses a default quality of 90.
        return saveImageFromBitmap(filePathAndName, bm, 90, format);
    }

    /**
     * Returns false for a null bitmap or path, or when opening or compressing throws. The stream
     * is flushed and closed in finally, and any error there, including in the size log (bytes
     * divided by 1000), is swallowed.
     */
    public boolean saveImageFromBitmap(String filePathAndName, Bitmap bitmap, int quality, Bitmap.CompressFormat format) {
        if (bitmap == null || filePathAndName == null) {
            UILog.i(TAG, "saveImageFromBitmap(), failed to store image: bitmap is a " + bitmap);
            return false;
        }
        FileOutputStream fileOutputStream = null;
        boolean res = false;
        try {
            fileOutputStream = new FileOutputStream(filePathAndName);
            bitmap.compress(format, quality, fileOutputStream);
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
                UILog.i(TAG, "saveImageFromBitmap(), " + filePathAndName + " [" + (Utilities.getFileSize(filePathAndName) / 1000L) + " kB]");
            } catch (Throwable ignored) {
            }
        }
        return res;
    }

    public void toggleSaveToGalleryOption(boolean saveToGallery) {
        UILog.i(TAG, "toggleSaveToGalleryOption(), " + saveToGallery);
        this.saveToGallery = saveToGallery;
    }

    public boolean getSaveToGallery() {
        return saveToGallery;
    }

    /**
     * Deletes the entries directly inside TMP_FOLDER on a new thread; the thread is returned so a
     * caller can join it.
     */
    public Thread eraseTmpFolder() {
        UILog.i(TAG, "eraseTmpFolder()");
        Thread eraser = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!Utilities.fileExists(appFolders.TMP_FOLDER)) {
                    return;
                }
                File tmpFolder = new File(appFolders.TMP_FOLDER);
                File[] files = tmpFolder.listFiles();
                for (File file : files) {
                    UILog.i(TAG, "eraseTmpFolder()");
                    file.delete();
                }
            }
        });
        eraser.start();
        return eraser;
    }

    public void sendImage(Uri selectedImage, final int chatID) {
        if (selectedImage == null) {
            return;
        }
        // The Uri is turned into a file path first; if that gives null, the path overload returns
        // without sending.
        sendImage(Utilities.getPathFromUri(selectedImage), chatID);
    }

    public void sendImage(final String imagePath, final int chatID) {
        UILog.i(TAG, "sendImage(), " + imagePath);
        if (imagePath == null) {
            return;
        }
        // On load, the scaled bitmap is saved as a JPEG at quality 90 under a generated name in
        // ACC_FOLDER, and that copy, not the original, is sent as type 1.
        final Target target = new Target() {
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                UILog.i(TAG, "sendImage(), onBitmapFailed");
                targets.remove(this);
            }

            @Override
            public void onBitmapLoaded(Bitmap bm, Picasso.LoadedFrom from) {
                String name = Utilities.generateName(".jpg", chatID);
                String outPath = appFolders.ACC_FOLDER + name;
                saveImageFromBitmap(outPath, bm, Bitmap.CompressFormat.JPEG);
                sendFile(outPath, 1, chatID);
                targets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // keep a strong reference so the target is not collected before loading ends
        targets.add(target);
        File file = new File(imagePath);
        // Both caches are bypassed, and the image is only shrunk to fit inside EDGE_DIMEN on both
        // sides with its aspect ratio kept; for example, 4000x3000 becomes 1280x960, while 800x600
        // stays as it is.
        picasso
                .load(file)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .resize(EDGE_DIMEN, EDGE_DIMEN)
                .onlyScaleDown()
                .centerInside()
                .into(target);
        UILog.i(TAG, "sendImage(), " + imagePath);
    }

    public void sendVideo(final String path, final int chatID) {
        UILog.i(TAG, "sendVideo(), " + path);
        if (path == null) {
            return;
        }
        // Videos are sent from their own path; sendFile builds the thumbnail first.
        sendFile(path, 5, chatID);
    }

    public void sendDoc(String path, final int chatID) {
        sendDoc(path, chatID, null);
    }

    /**
     * The extension is the text after the file name's last dot, so "a/b.pdf" gives ".pdf". The
     * display name defaults to the source file name. If the copy into ACC_FOLDER fails, nothing is
     * sent.
     */
    public void sendDoc(String path, final int chatID, String name) {
        if (path == null) {
            return;
        }
        // A name without a dot uses the whole name as the extension; for example, "README" gives
        // ".README".
        String[] nameParts = new File(path).getName().split("\\.");
        String extension = "." + nameParts[nameParts.length - 1];
        String genName = Utilities.generateName(extension, chatID);
        String outPath = appFolders.ACC_FOLDER + genName;

        if (name == null) {
            File file = new File(path);
            name = file.getName();
        }
        if (!Utilities.copyFile(path, outPath)) {
            return;
        }
        // Unlike sendFile, this makes no thumbnail and posts the event on the calling thread.
        EventBus.getDefault().post(new SendChatFile(chatID, outPath, name, 6));
        Utilities.playMessageSound(App.getInstance(), true);
    }

    public void sendAudio(String path, final int chatID) {
        if (path == null) {
            return;
        }
        // The duration from Utilities.getDuration is sent as text in the event's name slot, and
        // the original path is sent without copying.
        String duration = String.valueOf(Utilities.getDuration(App.getInstance(), path));
        EventBus.getDefault().post(new SendChatFile(chatID, path, duration, 7));
        Utilities.playMessageSound(App.getInstance(), true);
    }

    public void createThumb(String path, String dest, int type, boolean optimize) {
        Bitmap bitmap = null;

        RequestCreator creator = null;
        int dims = THUMB_WH;

        // Type 1 loads an image file at THUMB_WH, type 0 an image at AVATAR_THUMB_DIMEN, and type
        // 2 a video frame at THUMB_WH; any other type returns with nothing written.
        switch (type) {
            case 1:
                creator = picasso.load(new File(path));
                break;
            case 0:
                creator = picasso.load(new File(path));
                dims = AVATAR_THUMB_DIMEN;
                break;
            case 2:
                creator = picasso.load(VideoRequestHandler.SCHEME_VIDEO + ":" + path);
                break;
        }

        if (creator == null) {
            return;
        }

        try {
            // get blocks until the bitmap is ready; if it throws, bitmap stays null and
            // saveImageFromBitmap returns false without writing dest.
            bitmap = creator.resize(dims, dims).centerCrop().get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // optimize lowers the JPEG quality from 100 to 75.
        int quality = 100;
        if (optimize) {
            quality = 75;
        }
        saveImageFromBitmap(dest, bitmap, quality, Bitmap.CompressFormat.JPEG);
    }

    private void sendFile(final String path, final int messageType, final int chatID) {
        // Runs on a new thread because RequestCreator.get blocks.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thumbnail name is the last path segment plus THUMB_SUFFIX; for example,
                // "/x/IMG_1.jpg" gives ACC_FOLDER + "IMG_1.jpg.thumb", the same path setMediaThumb
                // derives.
                String fileName = path.split("/")[path.split("/").length - 1];
                String thumbPath = appFolders.ACC_FOLDER + fileName + THUMB_SUFFIX;

                Bitmap bitmap = null;

                UILog.i(TAG, "sendFile(), thumb: " + thumbPath);
                RequestCreator creator = null;

                // Only types 1 and 5 get a thumbnail; any other type returns here, and nothing is
                // sent.
                switch (messageType) {
                    case 1:
                        creator = picasso.load(new File(path));
                        break;
                    case 5:
                        creator = picasso.load(VideoRequestHandler.SCHEME_VIDEO + ":" + path);
                        break;
                }
                if (creator == null)
                    return;
                try {
                    bitmap = creator.resize(THUMB_WH, THUMB_WH).centerCrop().get();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //create thumb here
                boolean thumbCreated = saveImageFromBitmap(thumbPath, bitmap, 50, Bitmap.CompressFormat.JPEG);
                boolean hasFile = new File(thumbPath).exists();
                // A thumbnail left from an earlier attempt also lets the send go ahead when this
                // save fails.
                if (thumbCreated || hasFile) {
                    EventBus.getDefault().post(new SendChatFile(chatID, path, null, messageType));
                    Utilities.playMessageSound(App.getInstance(), true);
                }
            }
        });
        thread.start();
    }

    public void launchMediaScanner(String recFile) {
        // The broadcast asks the media scanner to index the file.
        final Uri contentUri = Uri.fromFile(new File(recFile));
        if (contentUri != null) {
            try {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                mediaScanIntent.setData(contentUri);
                App.getInstance().sendBroadcast(mediaScanIntent);
            } catch (Exception e) {
                UILog.i(TAG, "launchMediaScanner(): " + e);
            }
        }
    }

    public void setLinkPreview(String path, ImageView view) {
        // Requires setService first; MainService decrypts the stored preview file, and the bytes
        // are decoded directly into the view.
        byte[] imageData = mService.decryptMediaFile(path);
        view.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
    }

    public void setLinkPreview(Uri uri, String path, ImageView view, final int groupID, final int messageID) {
        // The same request is shown in the view and, on a separate thread, fetched with the
        // blocking get, saved as a JPEG at quality 50 to path, and announced with a
        // LinkPreviewData event. Any failure there is ignored, and then no event is posted.
        final RequestCreator rc = picasso.load(uri).resize(LINK_PREVIEW_W, LINK_PREVIEW_H).centerCrop();
        rc.into(view);
        final String filePath = path;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = rc.get();
                    saveImageFromBitmap(filePath, bitmap, 50, Bitmap.CompressFormat.JPEG);
                    setLinkPreviewData(groupID, messageID, filePath);
                } catch (Throwable ignored) {
                }
            }
        });
        thread.start();
    }

    public void setLinkPreviewData(final int groupID, final int messageID, String path) {
        EventBus.getDefault().post(new LinkPreviewData(groupID, messageID, path));
    }

    public String setMediaThumb(int type, String path, ImageView view, boolean blurred) {
        // Returns the full media path: the IMAGE_FOLDER or VIDEO_FOLDER copy if present, otherwise
        // the ACC_FOLDER copy. It returns null when neither exists or when type is not 1 or 5. The
        // view always shows the ACC_FOLDER thumbnail, blurred on request.
        String file = path.split("/")[path.split("/").length - 1];
        String thumbPath = appFolders.ACC_FOLDER + file + THUMB_SUFFIX;
        String mediaPath;

        switch (type) {
            case 1:
                mediaPath = appFolders.IMAGE_FOLDER + file;
                break;
            case 5:
                mediaPath = appFolders.VIDEO_FOLDER + file;
                break;
            default:
                return null;
        }
        if (!Utilities.fileExists(mediaPath)) {
            if (!Utilities.fileExists(appFolders.ACC_FOLDER + file)) {
                return null;
            }
            mediaPath = appFolders.ACC_FOLDER + file;
        }
        RequestCreator creator = picasso.load(new File(thumbPath)).resize(THUMB_DIMEN, THUMB_DIMEN).centerCrop();
        if (!blurred) {
            creator.into(view);
        } else {
            creator.transform(new BlurTransformation(THUMB_DIMEN)).into(view);
        }
        return mediaPath;
    }

    public void setMapThumb(String coords, ImageView view, boolean isIncoming) {
        // coords is expected as the "lat_lon" text that LocationActivity sends; anything that does
        // not split into exactly two parts is ignored. The 300x300 map image is cropped to
        // THUMB_DIMEN and blurred for incoming messages.
        String[] coordinates = coords.split("_");
        if (coordinates.length != 2) {
            return;
        }
        String location = new GeoBuilder(coordinates[0], coordinates[1], apiKey).toString();
        RequestCreator creator = picasso.load(location).resize(THUMB_DIMEN, THUMB_DIMEN).centerCrop();
        if (!isIncoming) {
            creator.into(view);
        } else {
            creator.transform(new BlurTransformation(THUMB_DIMEN)).into(view);
        }
    }

    public String setDocThumb(String path) {
        // Returns the DOC_FOLDER path if that file exists, otherwise the ACC_FOLDER path without
        // checking that it exists; setAudioThumb follows the same rule with AUDIO_FOLDER.
        String file = path.split("/")[path.split("/").length - 1];
        String docPath = appFolders.DOC_FOLDER + file;
        String accPath = appFolders.ACC_FOLDER + file;
        if (Utilities.fileExists(docPath)) {
            return docPath;
        } else {
            return accPath;
        }
    }

    public String setAudioThumb(String path) {
        String file = path.split("/")[path.split("/").length - 1];
        String audioPath = appFolders.AUDIO_FOLDER + file;
        String accPath = appFolders.ACC_FOLDER + file;
        if (Utilities.fileExists(audioPath)) {
            return audioPath;
        } else {
            return accPath;
        }
    }

    public int getFileSize(String media) {
        // Returns 0 until setService has supplied a MainService.
        if (mService != null) {
            return mService.getChatFileSize(media);
        }
        return 0;
    }

}
