/*
 * Copies the video at Promo.VIDEO_SAMPLE into a new temp file off the main thread. Back on the
 * main thread it stores the file's path in Promo.Path and sets Promo.IsReadyVideo. On failure it
 * logs and leaves both fields unchanged. The static download helper, which JsonTask also uses,
 * streams any URL into the caller's output stream in 8 KB chunks.
 */
package com.bririvia.promo;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Downloads the chosen video into a file in the cache folder; once it is in, the video is ready to show.
public class MyAsyncTask extends AsyncTask<Void, Void, String> {

    @Override
    protected String doInBackground(Void... voids) {

        try {
            File file = File.createTempFile("promo", ".mp4");
            // The inner try closes the file before its path is returned, so the whole video is
            // written before anyone reads it.
            try (OutputStream out = new FileOutputStream(file)) {
                download(Promo.VIDEO_SAMPLE, out);
            }
            return file.getPath();
        } catch (IOException e) {
            Log.e("1234", "video " + Promo.VIDEO_SAMPLE + " not loaded: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        // A null path means the download failed, so the earlier Path and IsReadyVideo stay in
        // place.
        if (path != null) {
            Promo.Path = path;
            Promo.IsReadyVideo = true;
        }
    }

    static void download(String url, OutputStream out) throws IOException {
        // Only the input stream is closed here; the caller still owns out and must close it.
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
