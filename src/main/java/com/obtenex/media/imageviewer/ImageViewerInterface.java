/*
 * Callback through which the image pager loads a full-size image.
 */
package com.obtenex.media.imageviewer;

import android.widget.ImageView;

public interface ImageViewerInterface {
    void setImageFullScreen(String filePath,ImageView imageView);
}
