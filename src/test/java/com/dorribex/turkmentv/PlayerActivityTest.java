/*
 * Each test reaches PlayerActivity the way a user would: a seeded cache with one channel, a tap on
 * its row in MainActivity, and the Intent that tap starts. That Intent's streamUrl extra is
 * registered with ShadowMediaPlayer. surfaceReady then supplies the TextureView's surface and
 * returns the activity's private MediaPlayer, so tests can wait on isPlaying. The tests cover
 * playback with the five-second hide of the controls, the play/pause button, the aspect button
 * with its saved setting and video transform, taps on the video, and a stream error.
 */
package com.dorribex.turkmentv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The player, opened from a row's tap. Its MediaPlayer is Robolectric's stand-in for the device's;
 * the test registers the stream with it and hands the TextureView its surface, as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private static final String STREAM = "http://media-server.example/live/miras.m3u8";

    /**
     * 3600 * 1000 = 3,600,000 ms, an hour-long stream, with a preparation delay of 0 ms. As a
     * field it can be changed before surfaceReady, as the error test does with a scheduled error.
     */
    private ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(3600 * 1000, 0);
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity player;
    private TextureView video;
    private View controls;

    @Before
    public void tapRow() {
        Model.instance = null;
        // The channel has only a name and a url; the url is what the started Intent carries as
        // streamUrl.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.MY_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString("channels_list", "[{\"name\":\"Miras\",\"url\":\"" + STREAM + "\"}]").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = (ListView) main.findViewById(R.id.lvMain);
        shadowOf(rows).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Registers the media info under the exact URL from the Intent, so the data source the
        // player sets has this duration and error schedule.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra("streamUrl")), stream);

        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        player = controller.get();
        video = (TextureView) player.findViewById(R.id.videoView);
        controls = player.findViewById(R.id.controlsBar);
    }

    private MediaPlayer surfaceReady() {
        // SurfaceTexture(0) gives the view a texture. The listener call then does what the device
        // would: announce a 1920 by 1080 surface.
        video.setSurfaceTexture(new SurfaceTexture(0));
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(video.getSurfaceTexture(), 1920, 1080);
        // Read by reflection because the MediaPlayer is a private field of PlayerActivity.
        return ReflectionHelpers.getField(player, "mediaPlayer");
    }

    private void tapVideo() {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same instant and point make a single tap.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static int createdFrom(ImageButton button) {
        // The drawable resource the button's image came from; the tests use it to tell play from
        // pause and the two aspect icons apart.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void streamPlaysAndControlsHideAfterFiveSeconds() throws Exception {
        assertEquals("Miras", ((TextView) player.findViewById(R.id.channelLabel)).getText().toString());
        View spinner = player.findViewById(R.id.progressBar);
        // Visible until the stream plays, then gone.
        assertEquals(View.VISIBLE, spinner.getVisibility());

        MediaPlayer mediaPlayer = surfaceReady();
        Idle.until(mediaPlayer::isPlaying);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, controls.getVisibility());

        long shown = System.currentTimeMillis();
        Idle.until(() -> controls.getVisibility() == View.GONE);
        // At least 4900 ms must pass before the controls hide, allowing 100 ms of slack on five
        // seconds. Idle.until runs in real time, so the wall clock is meaningful.
        assertTrue(System.currentTimeMillis() - shown >= 4900);
        tapVideo();
        Idle.until(() -> controls.getVisibility() == View.VISIBLE);
    }

    @Test
    public void playButtonPausesAndResumes() throws Exception {
        MediaPlayer mediaPlayer = surfaceReady();
        Idle.until(mediaPlayer::isPlaying);
        ImageButton play = (ImageButton) player.findViewById(R.id.playButton);

        play.performClick();
        Idle.until(() -> !mediaPlayer.isPlaying());
        // Paused: the button now offers play, in both its icon and its content description.
        assertEquals(R.drawable.play, createdFrom(play));
        assertEquals(player.getString(R.string.control_btn_play_description), play.getContentDescription());

        play.performClick();
        Idle.until(mediaPlayer::isPlaying);
        assertEquals(R.drawable.pause, createdFrom(play));
        assertEquals(player.getString(R.string.control_btn_pause_description), play.getContentDescription());

        // Another screen on top pauses the stream; back in the player, the button plays it again.
        controller.pause();
        // Leaving the activity pauses the stream. Resuming it leaves the stream paused and the
        // button on play, so only a press restarts playback.
        Idle.until(() -> !mediaPlayer.isPlaying());
        controller.resume();
        assertEquals(R.drawable.play, createdFrom(play));
        play.performClick();
        Idle.until(mediaPlayer::isPlaying);
    }

    /**
     * Landscape 1920 by 1080 dp. At Robolectric's default density these are also pixels, the sizes
     * the transforms below are computed from.
     */
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land")
    public void aspectButtonSwitchesRatioAndTransform() throws Exception {
        surfaceReady();
        SharedPreferences prefs = player.getSharedPreferences(PlayerActivity.MY_PREFERENCES, Context.MODE_PRIVATE);
        ImageButton aspect = (ImageButton) player.findViewById(R.id.aspectButton);
        // The icon shows the ratio a press switches to: ar43 while 16:9 is in use, ar169 while 4:3
        // is.
        assertEquals(R.drawable.ar43, createdFrom(aspect));

        aspect.performClick();
        assertEquals("4:3", prefs.getString("aspect_ratio", null));
        assertEquals(R.drawable.ar169, createdFrom(aspect));
        // 4:3 at full height 1080 is 1440 wide, so scaleX = 1440 / 1920 = 0.75 and dx = (1920 -
        // 1440) / 2 = 240.
        assertTransform(0.75f, 1, 240, 0);

        // A rotation lays the video out again.
        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-port");
        // Portrait 1080 by 1920. 4:3 at full width is 1080 * 3 / 4 = 810 high, so scaleY = 810 /
        // 1920 and dy = (1920 - 810) / 2 = 555.
        controller.configurationChange();
        // Runs 100 ms of the looper so the layout after rotation and its transform update take
        // place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTransform(1, 810 / 1920f, 0, 555);

        aspect.performClick();
        assertEquals("16:9", prefs.getString("aspect_ratio", null));
        assertEquals(R.drawable.ar43, createdFrom(aspect));
        // 16:9 at width 1080 is 607.5 high and would centre at 656.5. The expected 607 and 656 are
        // whole pixels, so the transform rounds both down.
        assertTransform(1, 607 / 1920f, 0, 656);
    }

    private void assertTransform(float scaleX, float scaleY, float dx, float dy) {
        float[] values = new float[9];
        video.getTransform(null).getValues(values);
        // Matrix.getValues order is scaleX, skewX, transX, skewY, scaleY, transY, then three
        // perspective entries. Only scale and translation may differ from identity, within 0.001.
        assertArrayEquals(new float[] {scaleX, 0, dx, 0, scaleY, dy, 0, 0, 1}, values, 0.001f);
    }

    @Test
    public void tapOnVideoHidesAndShowsControls() throws Exception {
        MediaPlayer mediaPlayer = surfaceReady();
        Idle.until(mediaPlayer::isPlaying);

        tapVideo();
        Idle.until(() -> controls.getVisibility() == View.GONE);
        tapVideo();
        Idle.until(() -> controls.getVisibility() == View.VISIBLE);
        // Alpha back at exactly 1 shows that any fade of the hide was undone, not just the view
        // made visible again.
        assertEquals(1f, controls.getAlpha(), 0);
    }

    @Test
    public void failingStreamClosesPlayerWithToast() throws Exception {
        // Schedules MEDIA_ERROR_UNKNOWN 100 ms into playback. The player must then finish itself
        // and toast connection_error.
        stream.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        surfaceReady();
        Idle.until(player::isFinishing);
        assertEquals(player.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }
}
