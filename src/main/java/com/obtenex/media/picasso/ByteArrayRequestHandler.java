package com.obtenex.media.picasso;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.ByteArrayInputStream;

/**
 * Serves one image held in memory, e.g. a decrypted avatar. Each Picasso built with it loads only
 * these bytes, so it takes every request (callers load new File("")).
 */
public class ByteArrayRequestHandler extends RequestHandler {

    private final byte[] data;

    public ByteArrayRequestHandler(byte[] data) {
        this.data = data;
    }

    @Override
    public boolean canHandleRequest(Request request) {
        return true;
    }

    /**
     * Picasso decodes the stream and reports a failure to its target when the bytes are not an
     * image.
     */
    @Override
    public Result load(Request request, int networkPolicy) {
        return new Result(new ByteArrayInputStream(data), Picasso.LoadedFrom.DISK);
    }
}
