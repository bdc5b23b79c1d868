/*
 * Runs the whole host flow once and prints instead of asserting. It starts the stub server and
 * inits Promo, then polls the main looper until the video is ready. Next it opens an interstitial
 * from a bare Activity and prints what it shows. ShadowLog.stream sends the log, including the
 * Unity stub's messages, to standard output.
 */
package com.bririvia.promo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.StubServer;

// Plays Unity's part against the stand-in servers: mvn -B test -Dtest=UnityHostExample
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        StubServer.start();
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();

        Promo.getInstance().Init(StubServer.URL + "videos.json", StubServer.URL + "percents.json");
        // The same polling as the tests: up to 500 rounds of 10 ms, idling the main looper so the
        // tasks' onPostExecute runs.
        for (int i = 0; i < 500 && !Promo.IsReadyVideo; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Promo.SetInterTrue();
        Promo.Call(unity);
        Robolectric.buildActivity(Promo.class, shadowOf(unity).getNextStartedActivity()).setup();

        System.out.println("Promo shows " + Promo.mTextViewNameGame.getText() + " by " + Promo.mTextViewNameCompany.getText()
                + ", video " + shadowOf(Promo.mVideoView).getVideoURIString() + ", show rate " + Promo.ShowRate);

        // The player waits for the skip button, skips, then closes the end card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds of idled main-looper time have passed, the mark the tests check for the
        // skip button.
        Promo.mButtonSkip.performClick();
        Promo.mButtonClose.performClick();
    }
}
