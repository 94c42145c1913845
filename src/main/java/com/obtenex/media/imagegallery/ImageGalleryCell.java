/*
 * Mutable gallery entry holding an image's file path and whether it is ticked.
 */
package com.obtenex.media.imagegallery;

public class ImageGalleryCell {
    public String sdcardPath;
    public boolean isSelected = false;
}
