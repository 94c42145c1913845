/*
 * Models the rows of the media gallery: a date header that holds only a title, a file entry with a
 * path and an extension, and an image entry that adds a thumbnail path. The adapter picks each
 * row's layout from the cell's concrete subclass.
 */
package com.obtenex.media.mediagallery;

abstract class GalleryCell {
    private String title;

    /**
     * Private, so only the nested subclasses can extend this type.
     */
    private GalleryCell(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    static class ImageGalleryCell extends MediaGalleryCell {
        private String thumbPath;

        ImageGalleryCell(String title, String filePath, String fileExtension, String thumbPath) {
            super(title, filePath, fileExtension);
            this.thumbPath = thumbPath;
        }

        String getThumbPath() {
            return thumbPath;
        }
    }

    static class MediaGalleryCell extends GalleryCell {
        private String filePath;
        private String fileExtension;

        MediaGalleryCell(String title, String filePath, String fileExtension) {
            super(title);
            this.filePath = filePath;
            this.fileExtension = fileExtension;
        }

        String getFilePath() {
            return filePath;
        }

        String getFileExtension() {
            return fileExtension;
        }
    }

    static class DateGalleryCell extends GalleryCell {
        DateGalleryCell(String title) {
            super(title);
        }
    }
}
