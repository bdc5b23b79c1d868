package com.bririvia.promo;

import android.os.AsyncTask;
import android.util.Log;

// Runs after both JsonTasks, since execute() runs AsyncTasks one after another:
// once both configs are in, it loads the first video.
public class InitAsync extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Both flags are set only by successful JsonTasks; either config failing means no video.
        return Promo.LoadVideo && Promo.LoadPercent;
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        if (loaded) {
            // Called on the main thread.
            Promo.Load();
        } else {
            Log.e("1234", "configs not loaded, no video");
        }
    }
}
