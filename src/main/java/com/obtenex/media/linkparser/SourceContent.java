package com.obtenex.media.linkparser;

import java.util.ArrayList;
import java.util.List;

/**
 * What TextCrawler found for a link: the address the page was read from after redirects ("" when
 * none was read) and the image URLs the page names, its preview images first.
 */
public class SourceContent {

    String finalUrl = "";
    final List<String> images = new ArrayList<>();

    public String getFinalUrl() {
        return finalUrl;
    }

    public List<String> getImages() {
        return images;
    }
}
