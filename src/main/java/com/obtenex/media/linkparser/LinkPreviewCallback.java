/*
 * Callbacks around a link preview: before work, then with content.
 */
package com.obtenex.media.linkparser;

public interface LinkPreviewCallback {
    public void onPre();

    public void onPos( SourceContent sourceContent, boolean isNull);
}
