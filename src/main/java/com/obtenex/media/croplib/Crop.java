package com.obtenex.media.croplib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds and starts a crop of an image into an output Uri. The crop screen answers with request
 * code 6709 and the output Uri, read back with getOutput.
 */
public class Crop {

    public static final int REQUEST_CROP = 6709;
    public static final int REQUEST_PICK = 9162;

    static final String EXTRA_SQUARE = "aspect_square";
    /**
     * Boolean the crop screen hands back in its result as it was given, false when absent.
     */
    static final String EXTRA_SEND_CAMERA_PHOTO = "is_send_camere_photo";

    private final Intent cropIntent = new Intent();

    public Crop(Uri source) {
        cropIntent.setData(source);
    }

    public Crop output(Uri output) {
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return this;
    }

    public Crop asSquare() {
        cropIntent.putExtra(EXTRA_SQUARE, true);
        return this;
    }

    public void start(Activity activity) {
        cropIntent.setClass(activity, CropImageActivity.class);
        activity.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    /**
     * Starts the crop with the boolean extra flagExtraKey set to true.
     */
    public void start(Activity activity, String flagExtraKey) {
        cropIntent.putExtra(flagExtraKey, true);
        start(activity);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(intent, REQUEST_PICK);
    }
}
