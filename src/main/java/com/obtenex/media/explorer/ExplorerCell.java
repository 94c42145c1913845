/*
 * Immutable row record for the file explorer; path is either a real file path or one of the two
 * marker constants.
 */
package com.obtenex.media.explorer;

class ExplorerCell  {
    static final String FOLDER = "folder";
    static final String DOCUMENT = "document";


    final String title;
    final String subtitle;
    final String path;

    ExplorerCell(String title, String subtitle, String path) {
        this.title = title;
        this.subtitle = subtitle;
        this.path = path;
    }


}
