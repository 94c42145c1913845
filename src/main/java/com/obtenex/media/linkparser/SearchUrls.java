/*
 * Splits text on spaces and keeps each word that java.net.URL accepts, either all of them or just
 * the first.
 */
package com.obtenex.media.linkparser;

import java.net.URL;
import java.util.ArrayList;

public class SearchUrls {

    public static final int ALL = 0;
    public static final int FIRST = 1;

    public static ArrayList<String> matches(String html) {
        return matches(html, ALL);
    }

    public static ArrayList<String> matches(String html, int select) {
        ArrayList<String> list = new ArrayList<String>();
        // Only the space character separates words; tabs and newlines stay inside words.
        String[] words = html.split(" ");

        for(String w : words) {
            try {
                URL url = new URL(w);
                list.add(url.toString());
            } catch (Exception e) {
                // not a URL, skip the word
            }

            // With FIRST the loop returns at the first URL found, so the list holds at most one;
            // any other value acts like ALL.
            if(select == FIRST) {
                if (list.size() > 0) {
                    return list;
                }
            }
        }
        return list;
    }


}
