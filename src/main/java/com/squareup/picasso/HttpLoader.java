/*
 * Fetches a URL's content for the Loader interface by wrapping the stream from IO.download in a
 * Response.
 */
package com.squareup.picasso;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import net.velvero.util.IO;
import net.velvero.util.Util;

/**
 * A {@link Loader} which downloads the content through {@link IO#download}.
 */
public class HttpLoader implements Loader {
    static final String RESPONSE_SOURCE = "X-Android-Response-Source";

    public HttpLoader(Context context) {
    }

    @Override
    public Response load(String url, boolean localOnly) throws IOException {
        Response r = null;
        InputStream i = null;

        try {
            i = IO.download(url);
            r = new Response(i, false);
        } catch (IOException e) {
            // A failed download is logged, not rethrown, so load returns null and callers must
            // check for it.
            Util.error(e, "Error downloading %s", url);
        }

        return r;
    }
}
