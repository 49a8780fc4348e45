/*
 * One Model per process is built by getInstance on the application context and kept in a static
 * field, so every screen reads and replaces the same list. update() starts an AsyncTask. Its
 * background step opens the connection and parses the JSON array, returning null on any failure.
 * Its main-thread step swaps in and caches a non-null result, then broadcasts.
 */
package com.dorribex.turkmentv;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Holds the channel list for the whole app. update() fetches it from the server, caches it as JSON
 * in MainActivity's preferences and sends "RefreshData" when done, whether or not the fetch worked.
 */
public class Model {

    static final String CHANNELS_URL = "http://media-server.example/channels.json";

    /**
     * MainActivityTest and PlayerActivityTest set this to null before each test, so the next
     * getInstance starts from an empty list.
     */
    static Model instance;

    /** Never null; a failed fetch leaves it as it was. */
    public ArrayList<Channel> channelsArray = new ArrayList<>();

    private final Context context;

    private Model(Context context) {
        this.context = context;
    }

    public static Model getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the shared Model does not
            // hold on to whichever activity asked for it first.
            instance = new Model(context.getApplicationContext());
        }
        return instance;
    }

    public void update() {
        new UpdateTask().execute(CHANNELS_URL);
    }

    private class UpdateTask extends AsyncTask<String, Void, ArrayList<Channel>> {

        @Override
        protected ArrayList<Channel> doInBackground(String... urls) {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(urls[0]).openConnection();
                // 30 * 1000 = 30000 ms for connecting and again for reading, so an unreachable
                // server ends the task instead of leaving it waiting.
                con.setConnectTimeout(30 * 1000); // 30 sec
                con.setReadTimeout(30 * 1000);
                Reader in = new InputStreamReader(con.getInputStream(), "UTF-8");
                ArrayList<Channel> channels = new Gson().fromJson(in, new TypeToken<ArrayList<Channel>>() {}.getType());
                in.close();
                return channels;
            } catch (Exception e) {
                Utils.log("Channels update exception: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Channel> channels) {
            if (channels != null) {
                channelsArray = channels;
                // Stored under "channels_list", the key the tests seed to make a later start show
                // a cache. apply() writes in the background.
                context.getSharedPreferences(MainActivity.MY_PREFERENCES, Context.MODE_PRIVATE).edit()
                        .putString("channels_list", new Gson().toJson(channels)).apply();
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("RefreshData"));
        }
    }
}
