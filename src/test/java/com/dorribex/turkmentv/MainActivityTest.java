/*
 * Drives MainActivity under Robolectric against the server that serves channels.json and the
 * icons. Each test starts from a cleared Model singleton and either an empty or a seeded
 * "channels_list" cache. The tests cover the first fetch, a start from cache that does not fetch,
 * pull-to-refresh, icon download and the age limit of the icon files, and the tenth-tap entry to
 * the network test. Waits go through Idle.until, which runs the main looper in real time until the
 * network results have been posted back.
 */
package com.dorribex.turkmentv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The channel list, against the stand-in for media-server.example (stubs/www/channels.json). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Titles in the order the rows must show after a fetch. rowNames is compared against the whole
     * list, so order and count both matter.
     */
    private static final List<String> SERVED = Arrays.asList("Altyn Asyr", "Miras", "Turkmenistan");

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(MainActivity.MY_PREFERENCES, Context.MODE_PRIVATE);

    @Before
    public void newProcess() {
        // Tests in one JVM share statics, so without this a list fetched by an earlier test would
        // carry over and change what MainActivity shows first.
        Model.instance = null;
    }

    /**
     * Reads the laid-out child views rather than the adapter, so it checks what the ListView
     * actually displays.
     */
    private static List<String> rowNames(ListView rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.channel_title)).getText().toString());
        }
        return names;
    }

    private void cache(String json) {
        // commit() writes synchronously, so the cache is in place before the activity under test
        // reads it.
        prefs.edit().putString("channels_list", json).commit();
    }

    @Test
    public void firstStartFetchesAndCachesTheList() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) controller.get().findViewById(R.id.mainSwipeRefresh);
        // With no cache, the spinner is already on right after onCreate, before any later
        // lifecycle step.
        assertTrue(spinner.isRefreshing());

        ListView rows = (ListView) controller.start().postCreate(null).resume().visible().get().findViewById(R.id.lvMain);
        // Waits for the broadcast that follows the fetch to turn the spinner off.
        Idle.until(() -> !spinner.isRefreshing());
        assertEquals(SERVED, rowNames(rows));
        assertTrue(prefs.getString("channels_list", "").contains("\"stream\":\"miras\""));

        // A closed list no longer hears of new data.
        controller.destroy();
        // The spinner is turned on by hand and "RefreshData" is sent again. If the destroyed
        // activity still listened, the spinner would go off. Idle.until(() -> true) runs the
        // looper once to deliver the broadcast.
        spinner.setRefreshing(true);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("RefreshData"));
        Idle.until(() -> true);
        assertTrue(spinner.isRefreshing());
    }

    @Test
    public void laterStartShowsTheCacheWithoutFetching() throws Exception {
        // One cached channel whose icon the server answers with 404, so its row must keep the
        // placeholder.
        cache("[{\"name\":\"Cached\",\"stream\":\"cached\",\"iconUrl\":\"http://media-server.example/none.png\"}]");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) main.findViewById(R.id.mainSwipeRefresh);
        ListView rows = (ListView) main.findViewById(R.id.lvMain);
        // Off from the start, because the cache was used and no fetch began.
        assertFalse(spinner.isRefreshing());
        assertEquals(Arrays.asList("Cached"), rowNames(rows));

        // A missing icon leaves the placeholder; a fetch would have replaced the list by now.
        Thread.sleep(500);
        // The sleep gives background work time to run; this then delivers whatever it posted
        // before the rows are checked again.
        Idle.until(() -> true);
        assertEquals(Arrays.asList("Cached"), rowNames(rows));
        ImageView icon = (ImageView) rows.getChildAt(0).findViewById(R.id.channel_icon);
        assertEquals(R.drawable.channel_placeholder, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pullToRefreshReplacesListAndCache() throws Exception {
        cache("[{\"name\":\"Old\",\"stream\":\"old\"}]");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) main.findViewById(R.id.mainSwipeRefresh);
        ListView rows = (ListView) main.findViewById(R.id.lvMain);

        // What the layout calls once a pull has gone far enough (its animation does not run here).
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(spinner, "mListener").onRefresh();
        // The listener turns the spinner on itself. The waits below then see the fetched list
        // replace the cached "Old" row and the cache.
        assertTrue(spinner.isRefreshing());

        Idle.until(() -> !spinner.isRefreshing());
        assertEquals(SERVED, rowNames(rows));
        assertTrue(prefs.getString("channels_list", "").contains("\"stream\":\"miras\""));
    }

    @Test
    public void iconsAreDownloadedAndKeptAsFiles() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = (ListView) main.findViewById(R.id.lvMain);
        // Decoding the icon and redrawing its row are separate steps, so the ImageView is checked
        // in a wait of its own below.
        Idle.until(() -> rows.getChildCount() == 3 && main.model.channelsArray.get(1).getBitmap() != null);

        ImageView icon = (ImageView) rows.getChildAt(1).findViewById(R.id.channel_icon);
        // == compares identity: the ImageView must show the very Bitmap held by the Channel.
        Idle.until(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap() == main.model.channelsArray.get(1).getBitmap());
        // 64 px is the width of the icon the server sends, as against the 48 px placeholder.
        assertEquals(64, main.model.channelsArray.get(1).getBitmap().getWidth());
        // The icon is stored as the channel's stream name plus ".png" in the app's files
        // directory.
        assertTrue(new File(main.getFilesDir(), "miras.png").isFile());
    }

    @Test
    public void iconFileIsReusedForTwoDaysThenDownloadedAgain() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File fresh = new File(files, "miras.png");
        File stale = new File(files, "altyn_asyr.png");
        // Both files hold the placeholder image, 48 px wide per the checks below, so a reused file
        // can be told apart from a fresh 64 px download.
        for (File file : Arrays.asList(fresh, stale)) {
            try (InputStream placeholder = RuntimeEnvironment.getApplication().getResources()
                    .openRawResource(R.drawable.channel_placeholder)) {
                Files.copy(placeholder, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // 47 hours old, just under two days, so this file must be reused.
        assertTrue(fresh.setLastModified(System.currentTimeMillis() - 47 * 3600 * 1000L));
        // 49 hours old, just over two days, so this icon must be downloaded again.
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 49 * 3600 * 1000L));
        cache("[{\"name\":\"Miras\",\"stream\":\"miras\",\"iconUrl\":\"http://media-server.example/icons/miras.png\"},"
                + "{\"name\":\"Altyn Asyr\",\"stream\":\"altyn_asyr\","
                + "\"iconUrl\":\"http://media-server.example/icons/altyn_asyr.png\"}]");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Channel> channels = main.model.channelsArray;
        Idle.until(() -> channels.get(0).getBitmap() != null && channels.get(1).getBitmap() != null);
        // Width 48 shows that the 47-hour-old file was decoded instead of fetching.
        assertEquals(48, channels.get(0).getBitmap().getWidth());
        // Width 64 shows that the 49-hour-old file was replaced by the server's icon.
        assertEquals(64, channels.get(1).getBitmap().getWidth());
    }

    @Test
    public void tenthTapOnNetworkButtonOpensNetworkTest() {
        // An empty cached list starts the activity with no rows and no fetch.
        cache("[]");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taps one to nine start nothing, so the count must reach exactly ten.
        for (int tap = 1; tap < 10; tap++) {
            shadowOf(main).clickMenuItem(R.id.menuNetworkButton);
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        shadowOf(main).clickMenuItem(R.id.menuNetworkButton);
        assertEquals(NetworkTestActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
