package com.obtenex.media.linkparser;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import com.obtenex.utilities.UILog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the page of the first web link in a text on a worker thread and collects its image URLs:
 * og:image / twitter:image first, then img tags. The result goes to the callback on the main
 * thread unless cancel() came first.
 */
public class TextCrawler {

    private static final String TAG = "TextCrawler";
    private static final int TIMEOUT_MS = 10000;
    /**
     * Up to five redirects are followed; the response to the sixth request is used as it stands,
     * even if it is another 3xx.
     */
    private static final int MAX_REDIRECTS = 5;
    /** Only the head of a page is read; the preview tags sit near its top. */
    private static final int MAX_BYTES = 256 * 1024;

    /**
     * Whole meta tags are cut out first and then searched separately for the image name and the
     * content value, so the two attributes may come in either order.
     */
    private static final Pattern META_TAG = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern META_IMAGE = Pattern.compile("(property|name)\\s*=\\s*[\"'](og:image|twitter:image)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern META_CONTENT = Pattern.compile("content\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Only quoted src values match, and only the first src in each img tag.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img\\s[^>]*src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by cancel and read on the main thread, so it is volatile; it is never reset, so
     * after cancel this instance delivers no later result either.
     */
    private volatile boolean cancelled;

    public void makePreview(LinkPreviewCallback callback, String text) {
        callback.onPre();
        new Thread(() -> {
            SourceContent content = crawl(text);
            handler.post(() -> {
                if (!cancelled) {
                    callback.onPos(content, content.finalUrl.isEmpty());
                }
            });
        }).start();
    }

    public void cancel() {
        cancelled = true;
    }

    private SourceContent crawl(String text) {
        SourceContent content = new SourceContent();
        Matcher link = Patterns.WEB_URL.matcher(text);
        if (!link.find()) {
            return content;
        }
        String url = link.group();
        if (Uri.parse(url).getScheme() == null) {
            url = "http://" + url;
        }
        HttpURLConnection connection = null;
        try {
            // redirects are followed here because HttpURLConnection won't follow http -> https
            for (int i = 0; ; i++) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setInstanceFollowRedirects(false);
                // Reading a header sends the request, so the response code below is already known.
                String location = connection.getHeaderField("Location");
                if (connection.getResponseCode() / 100 != 3 || location == null || i == MAX_REDIRECTS) {
                    break;
                }
                url = new URL(new URL(url), location).toString();
                // The connection for the old address is closed before the next one opens; the last
                // connection is closed in finally.
                connection.disconnect();
            }
            String type = connection.getContentType();
            if (type != null && type.startsWith("image/")) {
                content.images.add(url);
            } else {
                // getInputStream throws for an HTTP error status, so an error page ends in the
                // catch with no images and no finalUrl.
                collectImages(read(connection.getInputStream()), new URL(url), content);
            }
            content.finalUrl = url;
        } catch (IOException e) {
            UILog.i(TAG, "crawl(): " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return content;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // The limit is checked before each read, so the text can exceed MAX_BYTES by less than
            // one buffer.
            while (out.size() < MAX_BYTES && (n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // ISO-8859-1 turns each byte into exactly one char, so decoding never fails, and ASCII
            // markup reads the same whatever the page's own charset.
            return out.toString("ISO-8859-1");
        }
    }

    private static void collectImages(String html, URL base, SourceContent content) {
        Matcher meta = META_TAG.matcher(html);
        while (meta.find()) {
            String tag = meta.group();
            Matcher value = META_CONTENT.matcher(tag);
            // For example, <meta property="og:image" content="/a.png"> adds "/a.png" resolved
            // against the page address.
            if (META_IMAGE.matcher(tag).find() && value.find()) {
                addImage(value.group(1), base, content);
            }
        }
        Matcher img = IMG_SRC.matcher(html);
        while (img.find()) {
            addImage(img.group(1), base, content);
        }
    }

    /**
     * Adds src resolved against the page address; what is no URL is left out.
     */
    private static void addImage(String src, URL base, SourceContent content) {
        try {
            // HTML-escaped ampersands are unescaped first, so "a?x=1&amp;y=2" becomes "a?x=1&y=2".
            content.images.add(new URL(base, src.trim().replace("&amp;", "&")).toString());
        } catch (IOException e) {
            UILog.i(TAG, "addImage(): " + e);
        }
    }
}
