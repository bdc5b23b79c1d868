/*
 * Runs a full-screen, landscape cross-promotion activity that plays one promo video and then shows
 * an end card with banner, icon, game name, company name, close and download buttons. Init starts
 * config fetches; Load calls Randomize to pick a video by weight and copy its links into the
 * static fields, then starts a background task. Call launches the activity, whose onCreate builds
 * the UI through ShowInterstitial, Start and initializePlayer and starts a one-second progress
 * timer. Views, links and mode flags are static, so every launch shares and overwrites the same
 * state.
 */
package com.bririvia.promo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.widget.TextViewCompat;

import com.buongiorno.wrapper.StartActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promo extends Activity {

    /**
     * Holds the link of the chosen video. Randomize replaces it with the selected entry's
     * VideoLink, as it does for the other link and text fields below.
     */
    public static String VIDEO_SAMPLE = "https://media.example/games/mobile/crosspromo/race/race.mp4";

    public static String VIDEOS = "http://config.example/admin/project/getconfig/11/46/settings.json";

 /**
  * Parsed videos config. Randomize reads its "Videos" array by the chosen index, so it must be set
  * before Load runs.
  */
 public static    JSONObject Videos = null;

    /**
     * Parsed percents config. Randomize reads its first "Percents" entry for ShowRate and the
     * IdVideo_N weights, so it must be set before Load runs.
     */
    public static    JSONObject Persent = null;

    public static  int ShowRate = 0;

    public static boolean LoadVideo = false;

    public static boolean LoadPercent = false;

    public static String PERCENTS = "http://config.example/admin/project/getconfig/11/49/settings.json";

    public static String BANNERURL = "http://config.example/admin/project/getconfig/11/49/settings.json";

    public static String ICOURL = "http://config.example/admin/project/getconfig/11/49/settings.json";

    public static  String COMPANY = "http://config.example/admin/project/getconfig/11/49/settings.json";

    public static String GAMENAME = "http://config.example/admin/project/getconfig/11/49/settings.json";

    public static  String DONWLOADURL = "http://config.example/admin/project/getconfig/11/49/settings.json";

    public static boolean IsReadyVideo = false;

    /**
     * Static, so it outlives the activity that called Call; it is set each time Call runs.
     */
    @SuppressLint("StaticFieldLeak")
    public static Activity prevActivity;

 /**
  * The view fields are static and Start reassigns every one from the current layout on each
  * launch.
  */
 public static VideoView mVideoView;

    public static ImageView mImageViewBanner;

    public static ImageView mImageViewIco;

    public static ImageView mImageViewIcoFon;

    public static Button mButtonClose;

    public static Button mButtonDownload;

    public static Button mButtonSoundOn;

    public static Button mButtonSoundOff;

    public static Button mButtonSkip;

    public static TextView mTextViewNameGame;

    public static  TextView mTextViewNameCompany;

    public static ProgressBar mProgressBar;

    public static MediaPlayer mMediaPlayer;

    public static MyAsyncTask ask;

    public static String Path;

    /**
     * A Promo made with new at class load, not the instance the system creates when Call starts
     * the activity; getInstance returns this object.
     */
    private static final Promo ourInstance = new Promo();

    public static InitAsync initAsync;

    /**
     * Stores the caller before starting the activity, so prevActivity is already set when onCreate
     * runs.
     */
    public static void Call(Activity prevactivity){

        Intent intent = new Intent(prevactivity, Promo.class);
        Promo.prevActivity = prevactivity;
        StartActivity.startActivity(prevactivity,intent);

    }

    /**
     * True for an interstitial, where the skip button appears after five seconds; false for a
     * rewarded show, where AfterVideo reports success to Unity. The value persists across launches
     * until changed.
     */
    private static boolean IsInterstitial = true;

    static public int DurationVideo = 0;

    /**
     * Picks a video before starting the task, so the static links already point at the chosen
     * entry when the task runs.
     */
    public static void Load(){

        Randomize();
        ask = new MyAsyncTask();
        ask.execute();

    }

    // Picks a video weighted by the IdVideo_N values of the percents config and copies its settings.
    private static void Randomize(){

        try {
            // Only JSONException is caught, so a null Persent or Videos throws out of Randomize.
            JSONArray array = Persent.getJSONArray("Percents");
            JSONObject jsonObject = array.getJSONObject(0);
            // length counts ShowRate too, so an object with ShowRate and IdVideo_0 through
            // IdVideo_2 has length 4 and the loops below read exactly those three weights.
            int numberOfVideos = jsonObject.length();
            ShowRate = jsonObject.getInt("ShowRate");

            int endRange = 0;

            for(int i = 1; i < numberOfVideos; i++){

                endRange += jsonObject.getInt("IdVideo_" + (i-1));

            }

            int startRange = 0;

            // With weights 30 and 70, endRange is 100 and random falls in 0 to 99. If every weight
            // is 0, Math.max keeps the upper bound at 0 and random is 0.
            int random = randInt(startRange, Math.max(startRange, endRange - 1));

            int index = 0;

            // Walks consecutive ranges: with weights 30 and 70 and random 45, the first range 0 to
            // 29 misses, startRange becomes 30, and the range 30 to 99 hits, giving index 1. If no
            // range matches, as when all weights are 0, index stays 0.
            for(int i = 1; i < numberOfVideos; i++){


                int newRange = jsonObject.getInt("IdVideo_" + (i-1));

                if ((random >= startRange) && (random < (startRange + newRange))) {
                    index = i - 1;
                    break;
                }
                startRange += newRange;

            }
            jsonObject = Videos.getJSONArray("Videos").getJSONObject(index);

            VIDEO_SAMPLE = jsonObject.getString("VideoLink");
            Log.e("1234",jsonObject.getString("VideoLink"));

            DONWLOADURL = jsonObject.getString("DownloadLink");
            Log.e("1234",jsonObject.getString("DownloadLink"));

            BANNERURL = jsonObject.getString("BanerLink");
            Log.e("1234",jsonObject.getString("BanerLink"));

            ICOURL = jsonObject.getString("IcoLink");
            Log.e("1234",jsonObject.getString("IcoLink"));

            GAMENAME = jsonObject.getString("NameText");
            Log.e("1234",jsonObject.getString("NameText"));

            COMPANY = jsonObject.getString("BririviaText");
            Log.e("1234",jsonObject.getString("BririviaText"));

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public static void SetInterFalse(){

        IsInterstitial = false;

    }

    public static void SetInterTrue(){

        IsInterstitial = true;

    }

    /**
     * Inclusive on both ends: nextInt(max - min + 1) yields 0 to max - min, then min is added.
     */
    private static int randInt(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }


    public static Promo getInstance() {
        return ourInstance;
    }

    Thread background;

   /**
    * Runs on completion or skip. Cancelling the timer stops progress updates, and clearing
    * IsReadyVideo marks the loaded video as used.
    */
   void AfterVideo(){

        myTimer.cancel();
        mVideoView.setVisibility(View.INVISIBLE);
        mButtonSoundOn.setVisibility(View.INVISIBLE);
        mButtonSoundOff.setVisibility(View.INVISIBLE);
        mButtonClose.setVisibility(View.VISIBLE);
        mButtonDownload.setVisibility(View.VISIBLE);
        mImageViewIcoFon.setVisibility(View.VISIBLE);
        mImageViewBanner.setVisibility(View.VISIBLE);
        mImageViewIco.setVisibility(View.VISIBLE);
        mTextViewNameCompany.setVisibility(View.VISIBLE);
        mTextViewNameGame.setVisibility(View.VISIBLE);

        IsReadyVideo = false;

        if(!IsInterstitial) {
            UnityPlayer.UnitySendMessage("_Cross", "InvokeRewardSuccess", "");
        }
    }


    /**
     * Stores the two config links and starts both fetches and the init task; the three tasks run
     * independently of each other.
     */
    public void Init(String VideosConf, String Percents){

        VIDEOS = VideosConf;
        PERCENTS = Percents;

        new JsonTask().execute(VIDEOS);
        new JsonTask().execute(PERCENTS);
        initAsync = new InitAsync();
        initAsync.execute();

    }

    private Timer myTimer;

    /**
     * Playback position in milliseconds, saved in onPause and restored in onResume.
     */
    private int CurrentPositionVideo = 0;

    private Runnable Timer_Tick = new Runnable() {
        public void run() {

            ProgressBarAsyncVoid();

        }
    };

    /**
     * Called on the timer thread, so it posts the tick to the UI thread, where views may be
     * updated.
     */
    private void TimerMethod()
    {
        runOnUiThread(Timer_Tick);
    }

   /**
    * Shows remaining whole seconds: with DurationVideo 30000 and position 12500, it displays 17500
    * / 1000 = 17. DurationVideo stays 0 until the player is prepared.
    */
   public void ProgressBarAsyncVoid() {

        mProgressBar.setMax(DurationVideo);
        mProgressBar.setProgress(mVideoView.getCurrentPosition());
        mTextViewProgress.setText(String.valueOf((DurationVideo - mVideoView.getCurrentPosition())/1000));

   }

    public static TextView      mTextViewProgress;


    void ScreenBarsHide(){

        // API 30 and up hide the system and caption bars through the insets controller and show
        // them only briefly on swipe; older versions use the legacy immersive sticky flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            insetsController.hide(WindowInsets.Type.systemBars() | WindowInsets.Type.captionBar());
            insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

    }

    /**
     * Start must run first because it binds the views used here. The two image tasks fill the
     * end-card images while the video plays.
     */
    public void ShowInterstitial(){

        Start();

        if(IsInterstitial) {
            // The delay runs on the main looper because it changes a view.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    mButtonSkip.setVisibility(View.VISIBLE);

                }
            }, 5000);
        }

        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.start();

        new ImageLoadTask(BANNERURL, mImageViewBanner).execute();
        new ImageLoadTask(ICOURL, mImageViewIco).execute();


    }

    public void Start(){

        // Reinflates the layout and rebinds every static view. mMediaPlayer is cleared so the
        // sound buttons ignore clicks until onPrepared supplies the new player.
        setContentView(R.layout.activity_main);

        mVideoView = findViewById(R.id.videoView);
        mMediaPlayer = null;

        mButtonClose = findViewById(R.id.buttonClose);
        mButtonDownload = findViewById(R.id.buttonDownload);
        mButtonSoundOff = findViewById(R.id.buttonOffSound);
        mButtonSoundOn = findViewById(R.id.buttonOnSound);
        mButtonSkip = findViewById(R.id.buttonSkip);
        mProgressBar = findViewById(R.id.progressBar);
        mImageViewBanner = findViewById(R.id.imageView);
        mImageViewIcoFon = findViewById(R.id.imageViewBlack);
        mImageViewIco = findViewById(R.id.imageViewIco);
        mTextViewNameCompany = findViewById(R.id.textViewCompany);
        mTextViewNameGame = findViewById(R.id.textViewName);
        mTextViewProgress = findViewById(R.id.textViewProgress);

        mButtonClose.setVisibility(View.INVISIBLE);
        mButtonDownload.setVisibility(View.INVISIBLE);
        mButtonSkip.setVisibility(View.INVISIBLE);
        mImageViewBanner.setVisibility(View.INVISIBLE);
        mImageViewIcoFon.setVisibility(View.INVISIBLE);
        mImageViewIco.setVisibility(View.INVISIBLE);
        mTextViewNameCompany.setVisibility(View.INVISIBLE);
        mTextViewNameGame.setVisibility(View.INVISIBLE);

        TextViewCompat.setAutoSizeTextTypeWithDefaults(mTextViewNameGame,TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(mTextViewProgress,TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

        // Sound starts on, so only the on button shows; each sound button swaps to the other when
        // clicked.
        mButtonSoundOff.setVisibility(View.INVISIBLE);

        View.OnClickListener oclBtnUnmuteSound = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignores the click until the video is prepared and mMediaPlayer is set.
                if (mMediaPlayer == null)
                    return;
                mMediaPlayer.setVolume(1.0f, 1.0f);
                mButtonSoundOff.setVisibility(View.INVISIBLE);
                mButtonSoundOn.setVisibility(View.VISIBLE);

            }
        };

        View.OnClickListener oclBtnMuteSound = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mMediaPlayer == null)
                    return;
                mMediaPlayer.setVolume(0.0f, 0.0f);
                mButtonSoundOff.setVisibility(View.VISIBLE);
                mButtonSoundOn.setVisibility(View.INVISIBLE);
            }
        };

        View.OnClickListener oclBtnSkipVideo = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stops playback before showing the end card so audio does not keep playing behind
                // it.
                mVideoView.stopPlayback();
                AfterVideo();
            }
        };

        View.OnClickListener oclBtnClose = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tells Unity the promo closed before finishing; within this class, this listener
                // is where the activity calls finish.
                UnityPlayer.UnitySendMessage("_Cross", "InvokeCloseCross", "");
                finish();
            }
        };

        View.OnClickListener oclBtnDownload = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens DONWLOADURL with ACTION_VIEW, so whichever app handles that link shows the
                // game.
                intent.setData(Uri.parse(DONWLOADURL));
                StartActivity.startActivity(Promo.this,intent);
            }
        };

        mButtonSoundOff.setOnClickListener(oclBtnUnmuteSound);
        mButtonSoundOn.setOnClickListener(oclBtnMuteSound);
        mButtonSkip.setOnClickListener(oclBtnSkipVideo);
        mButtonClose.setOnClickListener(oclBtnClose);
        mButtonDownload.setOnClickListener(oclBtnDownload);

        ScreenBarsHide();
        // Fixes landscape while still letting the user pick either landscape side.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);

        // Runs last so the layout and text views are bound before the video URI and texts are set.
        initializePlayer();


    }

    /**
     * Left empty, so the back button does nothing.
     */
    @Override
    public void onBackPressed() {



    }

    /**
     * Returns Uri.EMPTY for a null name so callers can test for no media with one comparison.
     */
    private Uri getMedia(String mediaName) {
        if (mediaName == null || Uri.parse(mediaName) == null)
            return Uri.EMPTY;

        return Uri.parse(mediaName);
    }


    public void initializePlayer() {

        // Uses Path, not VIDEO_SAMPLE; if Path is null, no URI or listeners are set and the video
        // never prepares or completes.
        Uri videoUri = getMedia(Path);

        if (videoUri == Uri.EMPTY)
            return;


        mVideoView.setVideoURI(videoUri);

        mTextViewNameCompany.setText(COMPANY);
        mTextViewNameGame.setText(GAMENAME);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Keeps the prepared player for the mute buttons and stores its duration in
                // milliseconds for the progress bar.
                mMediaPlayer = mp;
                DurationVideo = mp.getDuration();
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                AfterVideo();

            }
        });

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 28 and up, content is kept out of the display cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ShowInterstitial must run before the timer is created, because the first tick reads the
        // views it binds.
        ShowInterstitial();

        myTimer = new Timer();
        // First tick fires right away, then every 1000 ms.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerMethod();
            }

        }, 0, 1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so it stops posting ticks once the activity is destroyed.
        myTimer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.pause();
            // Saves the position after pausing so onResume can return to that point.
            CurrentPositionVideo = mVideoView.getCurrentPosition();

            Log.e("1234","current pos " + CurrentPositionVideo);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoView != null) {
            mVideoView.start();

            // Seeks after start to the position saved in onPause.
            mVideoView.seekTo(CurrentPositionVideo);

            Log.e("1234","Seek to " + CurrentPositionVideo);
        }

        // Hides the bars again because they can come back while the activity is paused.
        ScreenBarsHide();
    }

}
