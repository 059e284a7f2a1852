/*
 * Downloads the text at one URL on a background thread and passes it to the subclass's onResponse
 * on the UI thread. It passes null on error, on an empty URL or on cancellation.
 */
package net.velvero.commons.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

import net.velvero.util.IO;
import net.velvero.util.Util;

public abstract class DownloadTask extends AsyncTask<String, Integer, String> {
    public abstract void onResponse(String response);

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        onResponse(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        onResponse(null);
    }

    @Override
    protected String doInBackground(String... params) {
        String data = null;

        // Only the first parameter is used; an empty URL skips the request.
        String url = params[0];

        if (!TextUtils.isEmpty(url)) {
            try {
                data = IO.httpGET(url);
            } catch (IOException e) {
                Util.error(e, "Error downloading from %s", url);
            }
        }

        return data;
    }
}
