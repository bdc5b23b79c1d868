/*
 * Robolectric tests of the Promo ad flow against a local stub server. Each test first calls
 * init(), which resets Promo's static ready flags, calls Init with the stub config URLs and polls
 * the main looper until the video is ready. show() then plays the host's part: it picks
 * interstitial or rewarded mode, calls Promo.Call from a bare Activity and builds the Promo
 * activity from the Intent it started. The tests check views, timers, listeners and Unity messages
 * through Robolectric shadows.
 */
package com.bririvia.promo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {

    // The host's part: Init against the stand-in servers, then wait until IsReadyVideo.
    private static void init() throws Exception {
        StubServer.start();
        // Promo keeps these flags in static fields that outlive a test, so they are cleared first;
        // otherwise await could pass on a flag an earlier test left true.
        Promo.IsReadyVideo = Promo.LoadVideo = Promo.LoadPercent = false;
        Promo.getInstance().Init(StubServer.URL + "videos.json", StubServer.URL + "percents.json");
        await(() -> Promo.IsReadyVideo);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so
        // posted callbacks such as onPostExecute run. The final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void assertDownloaded(String name) throws Exception {
        // Compares the downloaded file byte for byte with the file of that name under stubs/www,
        // the folder the stub server serves.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www", name + ".mp4")), Files.readAllBytes(Paths.get(Promo.Path)));
    }

    @Test
    public void initDownloadsAVideoAndCopiesItsSettings() throws Exception {
        init();
        // The expected video file and URLs are built from the lowercased GAMENAME, so they must
        // match whichever video Load chose.
        String name = Promo.GAMENAME.toLowerCase();
        assertDownloaded(name);
        assertEquals(3, Promo.ShowRate);
        assertEquals(StubServer.URL + name + "_banner.png", Promo.BANNERURL);
        assertEquals("market://details?id=com.example." + name, Promo.DONWLOADURL);
    }

    @Test
    public void loadNeverPicksAZeroWeightVideo() throws Exception {
        init();
        // Cleared so that the later await proves a fresh download finished for the Farm video.
        Promo.IsReadyVideo = false;
        // All weights zero: the first video, as before.
        Promo.Persent = new JSONObject("{'Percents':[{'ShowRate':1,'IdVideo_0':0,'IdVideo_1':0}]}");
        Promo.Load();
        assertEquals("Race", Promo.GAMENAME);
        // With weights 0 and 1, all the weight is on the second video, so each of the 20 draws
        // must give Farm; a single Race would mean a zero weight can still win.
        Promo.Persent = new JSONObject("{'Percents':[{'ShowRate':1,'IdVideo_0':0,'IdVideo_1':1}]}");
        for (int i = 0; i < 20; i++) {
            Promo.Load();
            assertEquals("Farm", Promo.GAMENAME);
        }
        // Promo.ask holds the latest MyAsyncTask that Load started. Waiting for it to finish
        // ensures the file checked next is the Farm download.
        await(() -> Promo.ask.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(Promo.IsReadyVideo);
        assertDownloaded("farm");
    }

    @Test
    public void badConfigsChangeNothing() throws Exception {
        init();
        String name = Promo.GAMENAME;
        // This entry has no ShowRate, and the asserts expect Load to leave both ShowRate and the
        // chosen game as they were.
        Promo.Persent = new JSONObject("{'Percents':[{'IdVideo_0':0,'IdVideo_1':1}]}");
        Promo.Load();
        assertEquals(3, Promo.ShowRate);
        assertEquals(name, Promo.GAMENAME);
        await(() -> Promo.ask.getStatus() == AsyncTask.Status.FINISHED);

        // Keeps the last download task, so the check at the end can show that a failed config
        // starts no new one.
        MyAsyncTask ask = Promo.ask;
        Promo.IsReadyVideo = Promo.LoadVideo = Promo.LoadPercent = false;
        // The stub server answers 404 for missing.json, so only the videos config loads. InitAsync
        // then sees LoadPercent false and skips Load, which the unchanged ask and the unset
        // IsReadyVideo confirm.
        Promo.getInstance().Init(StubServer.URL + "videos.json", StubServer.URL + "missing.json");
        await(() -> Promo.initAsync.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(Promo.LoadVideo);
        assertFalse(Promo.LoadPercent || Promo.IsReadyVideo);
        assertSame(ask, Promo.ask);
    }

    // Unity calls Call from its activity; Robolectric starts the Intent.
    private static ActivityController<Promo> show(boolean interstitial) throws Exception {
        init();
        if (interstitial) {
            Promo.SetInterTrue();
        } else {
            Promo.SetInterFalse();
        }
        // A bare Activity stands in for Unity's. The Intent that Call starts through it is read
        // back from its shadow and built into a Promo activity through full setup.
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        Promo.Call(unity);
        return Robolectric.buildActivity(Promo.class, shadowOf(unity).getNextStartedActivity()).setup();
    }

    private static MediaPlayer prepare() throws Exception {
        MediaPlayer player = new MediaPlayer();
        // Robolectric's player needs media info registered for the path before prepare: here a
        // 10000 ms duration and no preparation delay. Firing the VideoView's OnPreparedListener by
        // hand gives Promo this player, which the progress and sound tests rely on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Promo.Path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        player.setDataSource(Promo.Path);
        player.prepare();
        shadowOf(Promo.mVideoView).getOnPreparedListener().onPrepared(player);
        return player;
    }

    private static void assertEndCard(boolean shown) {
        // When the end card is shown, these seven views are visible and the video and sound-on
        // button are not; sound-off stays INVISIBLE in both states.
        for (View view : new View[] {Promo.mButtonClose, Promo.mButtonDownload, Promo.mImageViewBanner,
                Promo.mImageViewIco, Promo.mImageViewIcoFon, Promo.mTextViewNameGame, Promo.mTextViewNameCompany}) {
            assertEquals(shown, view.getVisibility() == View.VISIBLE);
        }
        assertEquals(shown, Promo.mVideoView.getVisibility() != View.VISIBLE);
        assertEquals(shown, Promo.mButtonSoundOn.getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, Promo.mButtonSoundOff.getVisibility());
    }

    @Test
    public void showsTheVideoWithItsTextsImagesAndProgress() throws Exception {
        Promo promo = show(true).get();
        assertEquals(Promo.Path, shadowOf(Promo.mVideoView).getVideoURIString());
        assertEquals(Promo.GAMENAME, Promo.mTextViewNameGame.getText().toString());
        assertEquals(Promo.COMPANY, Promo.mTextViewNameCompany.getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, promo.getRequestedOrientation());
        assertNotEquals(0, promo.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEndCard(false);
        // The banner and icon arrive through ImageLoadTasks from the stub server, so their
        // drawables are set only once the main looper runs onPostExecute.
        await(() -> Promo.mImageViewBanner.getDrawable() != null && Promo.mImageViewIco.getDrawable() != null);

        prepare();
        Promo.mVideoView.seekTo(3000);
        // The label counts seconds left: 10000 ms minus the 3000 ms position leaves 7000 ms, shown
        // as 7, while the bar counts milliseconds.
        await(() -> Promo.mTextViewProgress.getText().toString().equals("7"));
        assertEquals(10000, Promo.mProgressBar.getMax());
        assertEquals(3000, Promo.mProgressBar.getProgress());
    }

    @Test
    public void interstitialSkipsAndRewardedPaysOnCompletion() throws Exception {
        show(true);
        // At 4900 ms the skip button is still hidden; after 100 ms more the click comes at exactly
        // the five-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.INVISIBLE, Promo.mButtonSkip.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Promo.mButtonSkip.performClick();
        assertEquals(ShadowVideoView.STOP, shadowOf(Promo.mVideoView).getCurrentVideoState());
        assertEndCard(true);
        // The Unity stub logs every message it is sent, so an empty log proves that skipping an
        // interstitial tells the game nothing.
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());

        // In rewarded mode no skip button shows even after six seconds. Only the video's
        // completion opens the end card, clears IsReadyVideo and sends InvokeRewardSuccess.
        show(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.INVISIBLE, Promo.mButtonSkip.getVisibility());
        shadowOf(Promo.mVideoView).getOnCompletionListener().onCompletion(null);
        assertEndCard(true);
        assertFalse(Promo.IsReadyVideo);
        assertEquals("_Cross.InvokeRewardSuccess()", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void soundButtonsMuteAndUnmute() throws Exception {
        show(true);
        // Until prepare gives Promo a player, this click is expected to change nothing, so
        // sound-on stays visible.
        Promo.mButtonSoundOn.performClick();
        assertEquals(View.VISIBLE, Promo.mButtonSoundOn.getVisibility());
        MediaPlayer player = prepare();
        Promo.mButtonSoundOn.performClick();
        // Muting sets the player volume to 0 and swaps the buttons; unmuting sets it back to 1.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(View.VISIBLE, Promo.mButtonSoundOff.getVisibility());
        Promo.mButtonSoundOff.performClick();
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(View.VISIBLE, Promo.mButtonSoundOn.getVisibility());
    }

    @Test
    public void endCardDownloadsAndClosesWhileBackDoesNothing() throws Exception {
        Promo promo = show(true).get();
        // Back is expected to be ignored, so the close button is the way out of the ad.
        promo.onBackPressed();
        assertFalse(promo.isFinishing());

        Promo.mButtonDownload.performClick();
        Intent intent = shadowOf(promo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Promo.DONWLOADURL, intent.getDataString());

        Promo.mButtonClose.performClick();
        // Robolectric clears ShadowLog between tests, so index 0 is the first Unity message sent
        // in this test.
        assertEquals("_Cross.InvokeCloseCross()", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertTrue(promo.isFinishing());
    }

    @Test
    public void pauseKeepsThePositionAndResumeSeeksBack() throws Exception {
        ActivityController<Promo> controller = show(true);
        Promo.mVideoView.seekTo(4000);
        // Pausing is expected to stop playback and keep the 4000 ms position. The seek to 0 while
        // paused checks that resume restores the kept position rather than the view's current one.
        controller.pause();
        assertFalse(Promo.mVideoView.isPlaying());
        Promo.mVideoView.seekTo(0);
        controller.resume();
        assertTrue(Promo.mVideoView.isPlaying());
        assertEquals(4000, Promo.mVideoView.getCurrentPosition());
    }
}
