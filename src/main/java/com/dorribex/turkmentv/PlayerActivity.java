/*
 * Plays one video stream, named by the launching intent, full screen on a TextureView with a
 * controls bar that fades out on its own. When the view's surface texture becomes available,
 * loadMedia prepares a MediaPlayer asynchronously. onPrepared then shows the controls, hides the
 * spinner and starts playback or keeps it paused according to playState. A tap on the video
 * toggles the controls, the play button toggles playback, and the aspect button flips a stored
 * "aspect_ratio" preference that changeVideoSize turns into a scale-and-center matrix. The player
 * is released on destroy or when the texture goes away, and any player error closes the activity
 * with a toast.
 */
package com.dorribex.turkmentv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends Activity implements
        View.OnTouchListener,
        View.OnClickListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnErrorListener,
        TextureView.SurfaceTextureListener {

    /**
     * Name of the preferences file that holds the "aspect_ratio" setting read and written here.
     */
    static final String MY_PREFERENCES = "TurkmenTVPrefs";

    private static final String TAG = "Turkmen TV";

    private TextView channelLabel;
    private TextureView videoView;
    private ImageButton playButton;
    private ImageButton aspectButton; // aspect ratio button
    private Timer controlsBarTimer;
    /**
     * Time in ms when a hide was last scheduled. scheduleHideControls skips new requests until
     * SHOW_DURATION has passed since then, and cancelTimer resets it to 0.
     */
    private long lastHideTimestamp;
    private RelativeLayout controlsBar;
    private ProgressBar progressBar;
    private int shortAnimDuration;
    /**
     * Time of the last ACTION_DOWN on the video, compared on ACTION_UP to tell a tap from a long
     * press.
     */
    private long videoLastTouch;
    private SurfaceTexture surface;

    private static final int SHOW_DURATION = 5000;
    /**
     * Wanted playback state. It starts true so the first prepared stream plays at once, and the
     * play button flips it.
     */
    private boolean playState = true;
    /**
     * Cleared by loadMedia before each prepare. onVideoSizeChanged resizes only while it is false.
     */
    private boolean videoSizeSetupDone = false;
    private String channelName;
    private String streamUrl;
    /**
     * Tracks whether the bar is shown, so a tap on the video can toggle it.
     */
    private boolean controlsVisible = true;
    private MediaPlayer mediaPlayer;
    private SharedPreferences prefs;
    private String currentLang;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hiding status bar
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        // initialize services and members
        mediaPlayer = new MediaPlayer();
        controlsBarTimer = new Timer();
        shortAnimDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        Intent intent = getIntent();
        // Read once here: onResume shows channelName and loadMedia plays streamUrl.
        channelName = intent.getStringExtra("channelName");
        streamUrl = intent.getStringExtra("streamUrl");

        prefs = getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE);

        setupUI();
    }

    private void setupUI() {
        // setup view
        setContentView(R.layout.activity_player);
        channelLabel = findViewById(R.id.channelLabel);
        videoView = findViewById(R.id.videoView);
        playButton = findViewById(R.id.playButton);
        aspectButton = findViewById(R.id.aspectButton);
        controlsBar = findViewById(R.id.controlsBar);
        progressBar = findViewById(R.id.progressBar);

        // The button shows the ratio a click would switch to, so the 4:3 icon appears while 16:9
        // is stored or nothing is stored yet.
        String aspectRatio = prefs.getString("aspect_ratio", "16:9");
        Utils.log("Aspect: " + aspectRatio);
        if (aspectRatio.equals("16:9")) {
            aspectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ar43));
        } else {
            aspectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ar169));
        }

        // setup event listeners
        playButton.setOnClickListener(this);
        aspectButton.setOnClickListener(this);
        // Loading is driven by this listener, because playback starts only from
        // onSurfaceTextureAvailable.
        videoView.setSurfaceTextureListener(this);
        videoView.setOnTouchListener(this);
    }

    private void cancelTimer() {
        if (controlsBarTimer != null) {
            controlsBarTimer.cancel();
            // A cancelled Timer rejects new tasks, so a fresh one replaces it for the next
            // scheduleHideControls.
            controlsBarTimer = new Timer();
            // No hide is pending any more, so the next one is not held back.
            lastHideTimestamp = 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume {");

        channelLabel.setText(channelName);
        videoView.requestFocus();
        videoView.postInvalidateDelayed(500);

        // The spinner stays up until onPrepared hides it.
        progressBar.setVisibility(View.VISIBLE);
        Log.i(TAG, String.format("Displaying stream: %s", streamUrl));

        Log.d(TAG, "} onResume");
    }
    /**
     * Runs on the UI thread so it can be called from any thread. Cancelling first means showing
     * restarts the hide countdown and hiding cannot be followed by a stale timed hide.
     */
    private void setControlsVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelTimer();
                if (visible) {
                    controlsBar.setVisibility(View.VISIBLE);
                    controlsBar.setAlpha(1);
                    // Showing the controls also brings the status bar back; hideControls sets the
                    // fullscreen flag again.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    scheduleHideControls(SHOW_DURATION);
                } else {
                    hideControls();
                }
                controlsVisible = visible;
            }
        });
    }

    /**
     * Allows at most one new hide per SHOW_DURATION window. For example, with lastHideTimestamp
     * 10000 and now 13000, the 3000 ms gap is under 5000, so the call does nothing and the earlier
     * hide stands. After cancelTimer zeroes the stamp the check always passes. showDuration sets
     * only the delay.
     */
    private void scheduleHideControls(long showDuration) {
        long now = System.currentTimeMillis();
        if ((now - lastHideTimestamp) > SHOW_DURATION) {
            cancelTimer();
            controlsBarTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    hideControls();
                }
            }, showDuration);
            lastHideTimestamp = now;
        }
    }

    /**
     * Also runs from the Timer thread, hence runOnUiThread. The bar fades to alpha 0 over the
     * system's short animation time and becomes GONE only when the fade ends; setControlsVisible
     * restores alpha 1.
     */
    private void hideControls() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                controlsBar.animate()
                        .alpha(0f)
                        .setDuration(shortAnimDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                controlsBar.setVisibility(View.GONE);
                            }
                        });
                // Set here as well because the timed hide does not go through setControlsVisible.
                controlsVisible = false;

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause {");

        cancelTimer();
        setVideoPlay(false);

        Log.d(TAG, "} onPause");
    }

    @Override
    protected void onDestroy() {
        // The player is released before the texture it draws into. releaseMediaPlayer shares a
        // lock with the play and pause threads.
        releaseMediaPlayer();
        // May already be null if onSurfaceTextureDestroyed released it first.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        super.onDestroy();
    }
    /**
     * reset returns the player to idle so it can take a new data source. Listeners are set before
     * prepareAsync so the prepare result reaches onPrepared or onError. An IOException goes
     * through onError, which closes the activity.
     */
    private void loadMedia(String streamUrl) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setSurface(new Surface(videoView.getSurfaceTexture()));

            mediaPlayer.setDataSource(streamUrl);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);

            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            videoSizeSetupDone = false;
            mediaPlayer.prepareAsync();

        } catch (IOException ex) {
            Log.e(TAG, "IO Exception", ex);
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Pause and start each run on a short-lived thread that holds the activity's monitor, the same
     * lock releaseMediaPlayer takes, so the null check and the call see the same player.
     */
    private void videoPause() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locked against releaseMediaPlayer, which may run meanwhile when the activity ends.
                synchronized (PlayerActivity.this) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                }
            }
        }).start();
    }
    private void videoPlay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (PlayerActivity.this) {
                    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                }
            }
        }).start();
    }

    /**
     * Acts only on a real change: icon, description and playState update only when isPlaying
     * differs from doPlay. The icon shows the action a tap would take, so the pause icon appears
     * while playing.
     */
    private void setVideoPlay(boolean doPlay) {
        if (doPlay) {
            if (!mediaPlayer.isPlaying()) {
                videoPlay();
                playButton.setImageResource(R.drawable.pause);
                playButton.setContentDescription(getString(R.string.control_btn_pause_description));
                playState = true;
            }
        } else {
            if (mediaPlayer.isPlaying()) {
                videoPause();
                playButton.setImageResource(R.drawable.play);
                playButton.setContentDescription(getString(R.string.control_btn_play_description));
                playState = false;
            }
        }
    }


    /**
     * Applies playState once preparing ends: it is true on first load, so the stream starts, and
     * otherwise follows the user's last choice.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.i(TAG, "Media Player Prepared");
        this.setControlsVisible(true);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });

        setVideoPlay(playState);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Any player error, including a failed setDataSource, closes the screen. Returning true
        // tells MediaPlayer the error was handled.
        finish();
        String text = getString(R.string.connection_error);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        return true;
    }

    // Event handlers

    @Override
    public void onClick(View view) {
        if (view == playButton) {
            setVideoPlay(!playState);
            // Holds the bar for 10 s after a play or pause tap, but scheduleHideControls ignores
            // this if a hide was scheduled less than 5 s ago.
            scheduleHideControls(SHOW_DURATION*2);
        } else if (view == aspectButton) {
            // Toggles the stored ratio, so any stored value other than "16:9" becomes "16:9". It
            // then swaps the icon to the other option and rescales at once.
            String aspectRatio = prefs.getString("aspect_ratio", "16:9");
            if (aspectRatio.equals("16:9")) {
                prefs.edit().putString("aspect_ratio", "4:3").apply();
                aspectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ar169));
            } else {
                prefs.edit().putString("aspect_ratio", "16:9").apply();
                aspectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ar43));
            }
            changeVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A press and release within 500 ms counts as a tap and toggles the controls, while longer
        // presses do nothing. Returning true consumes every video touch so that ACTION_UP still
        // arrives.
        if (view == videoView) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                videoLastTouch = System.currentTimeMillis();
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                long now = System.currentTimeMillis();
                if ((now - videoLastTouch) < 500) {
                    setControlsVisible(!controlsVisible);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d(TAG, "Surface Texture Available");
        // Kept so onDestroy or onSurfaceTextureDestroyed can release it.
        surface = surfaceTexture;
        loadMedia(streamUrl);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d(TAG, "Surface Texture Size Changed");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Releases the player before the texture it draws into. Clearing surface keeps onDestroy
        // from releasing it a second time.
        if (surface != null) {
            releaseMediaPlayer();
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The 100 ms delay gives the view time to take its new size before changeVideoSize reads
        // getWidth and getHeight.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                setControlsVisible(true);
                changeVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            }
        }, 100);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int w, int h) {
        // Ignores zero sizes, which can be reported before the stream's dimensions are known.
        if (w > 0 && h > 0 && !videoSizeSetupDone) {
            Log.d(TAG, String.format("Video Size changed: (%d, %d)", w, h));
            changeVideoSize(w, h);
        }
    }

    /**
     * Letterboxes the video by scaling the TextureView transform. The width fills the view and the
     * height follows the ratio, unless that is too tall, in which case the height fills instead.
     * For example, a 1920x1080 view with 4:3 needs height 1440 > 1080, so it gets height 1080,
     * width 1440, dw 240 and dh 0: x is scaled by 0.75, y by 1, then shifted 240 px right.
     */
    private void changeVideoSize(int videoWidth, int videoHeight) {

        int screenWidth = videoView.getWidth();
        int screenHeight = videoView.getHeight();

        AspectRatio aspectRatio = AspectRatio.AR_169;
        String ar = prefs.getString("aspect_ratio", "16:9");
        if ("4:3".equals(ar)) {
            aspectRatio = AspectRatio.AR_43;
        }

        // Height over width of the video itself; the switch replaces it for the fixed ratios.
        double aspect = videoHeight / (double)videoWidth;
        switch(aspectRatio) {
            case FILL:
                // keep the video's own aspect when the view is taller than wide
                double screenAspect = screenHeight / (double)screenWidth;
                if (screenAspect <= 1)
                    aspect = screenAspect;
                break;
            case AR_169:
                aspect = 9 / 16.0;
                break;
            case AR_43:
                aspect = 3 / 4.0;
                break;
            default:
                break;
        }
        int neededWidth = screenWidth;
        int neededHeight = (int)(screenWidth * aspect);
        if (screenHeight <= neededHeight) {
            neededHeight = screenHeight;
            neededWidth = (int)(screenHeight / aspect);
        }

        int dw = (screenWidth - neededWidth) / 2;
        int dh = (screenHeight - neededHeight) / 2;

        Matrix transMatrix = new Matrix();
        videoView.getTransform(transMatrix);

        // setScale replaces whatever getTransform copied in, so repeated calls do not compound.
        transMatrix.setScale(neededWidth / (float) screenWidth, neededHeight / (float) screenHeight);
        transMatrix.postTranslate(dw, dh);
        videoView.setTransform(transMatrix);
    }

    /**
     * Nulling mediaPlayer under the lock makes the play and pause threads skip it.
     * setSurface(null) detaches the output before release.
     */
    private synchronized void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
