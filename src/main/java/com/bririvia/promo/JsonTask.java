package com.bririvia.promo;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

// Fetches one config and hands it to Promo: the videos config or the percents config, told apart by its URL.
public class JsonTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... urls) {

        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // download leaves the stream open, which is harmless for an in-memory buffer.
            MyAsyncTask.download(urls[0], body);
            JSONObject json = new JSONObject(body.toString("UTF-8"));

            // Exact string match: any URL other than Promo.VIDEOS is taken as the percents config.
            if (urls[0].equals(Promo.VIDEOS)) {
                Promo.Videos = json;
                Promo.LoadVideo = true;
            } else {
                Promo.Persent = json;
                Promo.LoadPercent = true;
            }
        } catch (IOException | JSONException e) {
            // On failure the flag keeps its old value, so InitAsync sees whether this fetch
            // succeeded only if the caller reset it first.
            Log.e("1234", "config " + urls[0] + " not loaded: " + e);
        }
        // The result is unused; the outcome lives only in Promo's static fields.
        return null;
    }
}
