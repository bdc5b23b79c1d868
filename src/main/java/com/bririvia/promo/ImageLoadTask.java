/*
 * Fetches the image at the given URL on a background thread and decodes it into a Bitmap, then
 * sets it on the view back on the main thread. If the download fails, the error is logged and the
 * view keeps what it showed before.
 */
package com.bririvia.promo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

// Downloads an image, the banner or the icon, and shows it in its view.
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

    private final String url;

    private final ImageView imageView;

    public ImageLoadTask(String url, ImageView imageView) {
        this.url = url;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {

        try (InputStream in = new URL(url).openStream()) {
            // decodeStream gives null for bytes it cannot decode, and onPostExecute skips null
            // just as it does after a failed download.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("1234", "image " + url + " not loaded: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
