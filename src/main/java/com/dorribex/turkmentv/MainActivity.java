/*
 * Shows the channel list held by the shared Model and opens the player for a tapped channel,
 * passing its stream URL and name. On start the list comes from a JSON copy saved in preferences,
 * or, without that copy, from model.update() with the refresh spinner shown. A local broadcast
 * named RefreshData rebinds the list to the model and stops the spinner. Each row's icon is loaded
 * on its own background thread, which keeps the file in app storage for two days, stores the
 * decoded bitmap on the Channel and posts it to the row only if the row still shows that channel.
 * The receiver registered in onCreate is removed in onDestroy.
 */
package com.dorribex.turkmentv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /** Identifier for the shared preferences file. */
    static final String MY_PREFERENCES = "WebTVPrefs";

    /** This variable is incremented when the network menu button is tapped.
     ** After the 10th time NetworkTestActivity is opened. **/
    private int tapCount = 0;

    /**
     * Runs on the main thread, so it may touch views directly. setAdapter is called again instead
     * of notifyDataSetChanged so the ListView rebuilds all rows from the newly assigned list.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.log("array: " + model.channelsArray.toString());

            // The adapter holds its own list reference, so a list object that the model has
            // replaced must be handed over before rebinding.
            channelsAdapter.setDatasource(model.channelsArray);
            channelsListView.setAdapter(channelsAdapter);
            mainSwipeRefresh.setRefreshing(false);
        }
    };

    Model model;

    SwipeRefreshLayout mainSwipeRefresh;

    ChannelsAdapter channelsAdapter;

    ListView channelsListView;

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Adapter, click handler and receiver all read model.channelsArray, so whichever list that
        // field points to is the one shown and opened.
        model = Model.getInstance(getApplicationContext());
        prefs = getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE);

        // Manages the receiving of messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("RefreshData"));

        // Set up ListView.
        channelsListView = findViewById(R.id.lvMain);
        channelsAdapter = new ChannelsAdapter(this, model.channelsArray);

        channelsListView.setAdapter(channelsAdapter);
        channelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
                // position indexes model.channelsArray, which matches the rows only while the
                // adapter was last given that same list.
                intent.putExtra("streamUrl", model.channelsArray.get(position).url);
                intent.putExtra("channelName", model.channelsArray.get(position).name);
                startActivity(intent);
            }
        });

        // Set up SwipeRefreshLayout.
        mainSwipeRefresh = findViewById(R.id.mainSwipeRefresh);
        mainSwipeRefresh.setColorSchemeResources(R.color.colorPrimaryDark);

        mainSwipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    public void onRefresh() {
                        Utils.log("onRefresh called from SwipeRefreshLayout");
                        mainSwipeRefresh.setRefreshing(true);
                        model.update();
                    }
                }
        );

        // Check if channels cache exists in SharedPreferences.
        if (prefs.contains("channels_list")) {

            Utils.log("Channels cache used");
            String json = prefs.getString("channels_list", "");
            // The TypeToken keeps the generic element type that erasure would lose, so Gson builds
            // Channel objects rather than maps. This replaces the list the adapter got at
            // construction, hence the setDatasource below.
            model.channelsArray = new Gson().fromJson(json, new TypeToken<ArrayList<Channel>>() {}.getType());

            channelsAdapter.setDatasource(model.channelsArray);
            channelsListView.setAdapter(channelsAdapter);
            mainSwipeRefresh.setRefreshing(false);

        } else {
            // Load data since cache is not available.
            mainSwipeRefresh.setRefreshing(true);
            // The spinner stays on until the RefreshData receiver turns it off.
            model.update();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menuNetworkButton) {
            tapCount++;

            // Open network speed test activity after user taps menuNetworkButton 10 times.
            if (tapCount == 10) {
                tapCount = 0;
                Intent intent = new Intent(this, NetworkTestActivity.class);
                startActivity(intent);
            }

            // The tap is consumed even when it does not open the screen.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver no longer refers to this
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Serves rows from whatever list reference it was last given; setDatasource does not notify
     * the ListView, so callers rebind with setAdapter afterwards.
     */
    class ChannelsAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<Channel> mDataSource;
        private LayoutInflater mInflater;

        public ChannelsAdapter(Context context, ArrayList<Channel> datasource) {
            mContext = context;
            mDataSource = datasource;

            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setDatasource(ArrayList<Channel> datasource) {
            mDataSource = datasource;
        }

        public int getCount() {
            return mDataSource.size();
        }

        public Channel getItem(int position) {
            return mDataSource.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled: a new row is inflated and gets a ViewHolder in its tag only when
         * convertView is null, otherwise the old row's holder is reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;

            // Get view for row item
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.channels_cell, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.image = rowView.findViewById(R.id.channel_icon);
                viewHolder.label = rowView.findViewById(R.id.channel_title);

                rowView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) rowView.getTag();
            Channel current = getItem(position);

            // Set channel name text for this cell.
            holder.label.setText(current.getName());

            // Icon bitmap is already loaded for this cell.
            if (current.getBitmap() != null) {
                Utils.log("Already have Icon");
                holder.image.setImageBitmap(current.getBitmap());
            } else {
                // Set the "no icon" icon.
                holder.image.setImageResource(R.drawable.channel_placeholder);

                // Start loading the bitmap for this cell in the background.
                ImageLoaderRunnable imageLoader = new ImageLoaderRunnable(holder.image, holder.label, current);
                // While the bitmap is still null, every bind of this channel starts another
                // thread; the label check in the loader decides whether a result reaches this row.
                new Thread(imageLoader).start();
            }

            return rowView;
        }
    }

    static class ViewHolder {
        public TextView label;
        public ImageView image;
    }

    /**
     * Downloads, caches and decodes one channel icon off the main thread, keeping the row's label
     * so it can tell whether the row was reused meanwhile.
     */
    class ImageLoaderRunnable implements Runnable {

        private final ImageView image;
        private final TextView label;
        private final Channel info;

        public ImageLoaderRunnable(ImageView image, TextView label, Channel info) {
            this.image = image;
            this.label = label;
            this.info = info;
        }

        @Override
        public void run() {

            final String stream = this.info.getStream();
            // Cache file named after the channel's stream value plus .png in the app's private
            // files directory.
            File outputFile = new File(image.getContext().getFilesDir().getAbsolutePath() + "/" + stream + ".png");
            try {
                final long now = System.currentTimeMillis();
                int cacheTimeInHours = 24 * 2; // 2 days.
                // 48 * 60 * 60 * 1000 = 172,800,000 ms, which still fits in an int.
                int cacheTimeInMs = cacheTimeInHours * 60 * 60 * 1000;

                // Download only when the file is missing or stale; for example a file last written
                // 50 hours ago is 180,000,000 ms old, above 172,800,000, so it is fetched again.
                if (!outputFile.exists() || (now - outputFile.lastModified()) > cacheTimeInMs) {

                    Utils.log(String.format("Caching file: %s", outputFile));

                    URL url = new URL(info.iconUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setConnectTimeout(30 * 1000); // 30 sec
                    con.setReadTimeout(30 * 1000);
                    con.setInstanceFollowRedirects(true);
                    con.setUseCaches(true);

                    InputStream is = new BufferedInputStream(con.getInputStream(), 10240);
                    // append is false, so an older cached icon is overwritten from its first byte.
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(outputFile, false));

                    byte[] bytes = new byte[1024];
                    int read;

                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    while ((read = is.read(bytes)) != -1) {
                        os.write(bytes, 0, read);
                        os.flush();
                    }

                    os.close();
                    is.close();
                }

                // Both a fresh download and a still-valid cache file are decoded from disk here;
                // decodeStream returns null when the bytes are not an image, and that null is what
                // gets stored and posted.
                InputStream in = new FileInputStream(outputFile);
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                // Save bitmap in Channel object.
                this.info.setBitmap(bitmap);

                // We are using post on view to run the code on the main thread.
                image.post(new Runnable() {
                    public void run() {
                        Utils.log("Setting image for " + stream + " in " + (System.currentTimeMillis() - now) + " ms");

                        // Checks if we can still use this bitmap for this label text since the user might
                        // have scrolled past this cell.
                        if (info.getName().equals(label.getText())) {
                            image.setImageBitmap(bitmap);
                        } else {
                            Utils.log("Image for " + stream + " is missing");
                        }
                    }
                });
            } catch (Throwable t) {
                // Any failure, including network or file errors, is logged and drops the file, so
                // a partly written icon is downloaded again. The row keeps the placeholder icon.
                outputFile.delete();
                Utils.log(String.format("Error when loading image: %s", info.stream));
            }
        }
    }
}
