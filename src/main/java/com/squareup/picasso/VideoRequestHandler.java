/*
 * Lets Picasso load "video" scheme URIs. It extracts a mini-kind thumbnail from the file at the
 * URI's path and reports it as loaded from disk.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.IOException;

public class VideoRequestHandler extends RequestHandler {

    public static String SCHEME_VIDEO = "video";

    @Override
    public boolean canHandleRequest(final Request data) {
        String scheme = data.uri.getScheme();
        return (SCHEME_VIDEO.equals(scheme));
    }

    @Override
    public Result load(final Request request, final int networkPolicy) throws IOException {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(request.uri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap != null) {
            return new Result(bitmap, Picasso.LoadedFrom.DISK);
        }

        // No thumbnail could be created, so null is returned instead of a result.
        return null;
    }
}
