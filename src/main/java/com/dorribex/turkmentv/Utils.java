/*
 * Small logging, toast and time helpers, plus three network probes that report through local
 * broadcasts. Each probe is an AsyncTask holding only a weak reference to its context and sends
 * one intent, "SpeedTestFinished", "LatencyTestFinished" or "GetIpFinished". On success the result
 * rides as a string extra ("speed", "latency" or "ip"). On failure the intent is sent without it
 * and the task is cancelled so onPostExecute does not send again. Listeners must register with
 * LocalBroadcastManager for these action names.
 */
package com.dorribex.turkmentv;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils {

    public static final String TAG = "Turkmen TV";

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static String timeStringFromDate(Date date) {
        // A new formatter is made on each call and gives 24-hour hours and minutes, such as
        // "21:05" for 9:05 pm. Locale.US keeps the digits ASCII.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.US);
        return formatter.format(date);
    }

    public static void getLatency(Context context) {
        new LatencyTask(context).execute();
    }

    public static void getCurrentIp(Context context) {
        new GetIpTask(context).execute();
    }

    public static void testSpeed(Context context) {
        // Downloads a fixed test file and reports a speed from the bytes read and the elapsed
        // time.
        new DownloadTask(context).execute("http://media-server.example/5MB.zip");
    }

    private static class DownloadTask extends AsyncTask<String, Void, Long> {

        /**
         * Weak so a pending task does not keep the context alive; get() returns null once it has
         * been collected.
         */
        private WeakReference<Context> context;
        private Intent speedTestFinishedIntent;
        private long startTime;
        private long endTime;

        DownloadTask(Context context) {
            this.context = new WeakReference<Context>(context);
            this.speedTestFinishedIntent = new Intent("SpeedTestFinished");
        }

        @Override
        protected Long doInBackground(String... urls) {
            // Times are kept in milliseconds, so downloads under a second still give a speed.
            startTime = System.currentTimeMillis();
            long totalRead = 0;

            // totalRead sums across all urls, and endTime is set after each one, so it marks the
            // last that finished.
            for (String url : urls) {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet httpGET = new HttpGet(url);
                try {
                    HttpResponse response = client.execute(httpGET);
                    InputStream in = response.getEntity().getContent();
                    // The buffer's contents are thrown away; only the byte count matters.
                    byte buffer[] = new byte[1024];
                    long bytesRead = 0;
                    while ((bytesRead = in.read(buffer))!= -1) {
                        totalRead += bytesRead;
                    }
                    // Set only after a successful read.
                    endTime = System.currentTimeMillis();
                } catch(Exception e){
                    Utils.log("Speedtest exception: " + e);
                    LocalBroadcastManager.getInstance(context.get()).sendBroadcast(speedTestFinishedIntent);
                    // The failure is sent above, so onPostExecute must not send a speed as well.
                    cancel(false);
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
            return totalRead;
        }

        @Override
        protected void onPostExecute(Long totalRead) {
            // total megabits read
            double megabitsRead = (totalRead*8) / 1000000.0;
            // stays 0 if no time was measured
            double speed = 0;
            long delta = endTime - startTime;
            if (delta > 0) {
                // Decimal megabits per second. For example, 5,000,000 bytes in 4000 ms gives 40
                // megabits over 4 s, which is 10.00.
                speed = megabitsRead / (delta / 1000.0);
            }
            // Locale.US keeps a dot as the decimal separator in the string extra.
            speedTestFinishedIntent.putExtra("speed", String.format(Locale.US, "%.2f", speed));
            LocalBroadcastManager.getInstance(context.get()).sendBroadcast(speedTestFinishedIntent);
        }
    }

    private static class LatencyTask extends AsyncTask<String, Void, Long> {

        private WeakReference<Context> context;
        private Intent latencyTestFinishedIntent;

        LatencyTask(Context context) {
            this.context = new WeakReference<Context>(context);
            this.latencyTestFinishedIntent = new Intent("LatencyTestFinished");
        }

        @Override
        protected Long doInBackground(String... urls) {
            Runtime runtime = Runtime.getRuntime();
            try {
                long start = System.currentTimeMillis();
                // Sends one echo through the system ping binary. The latency is the wall time of
                // the whole process, startup included, not the round trip ping reports.
                Process ping = runtime.exec("/system/bin/ping -c 1 media-server.example");
                // Blocks this background thread until ping exits; exit status 0 means a reply came
                // back.
                int exitValue = ping.waitFor();
                ping.destroy();
                long end = System.currentTimeMillis();
                if (exitValue == 0) {
                    return end - start;
                }
                // A failed ping sends the intent here, without a latency extra, and cancels the task
                // so that onPostExecute does not send it again.
                LocalBroadcastManager.getInstance(context.get()).sendBroadcast(latencyTestFinishedIntent);
                cancel(false);
            } catch (Exception e) {
                LocalBroadcastManager.getInstance(context.get()).sendBroadcast(latencyTestFinishedIntent);
                cancel(false);
                Utils.log("Exception:" + e);
            }
            return null;
        }

        // here you can put result to UI elements
        @Override
        protected void onPostExecute(Long latency) {
            Utils.log("latency: " + latency);
            // The extra is a whole number of milliseconds as a decimal string, added only when a
            // value came back.
            if (latency != null) {
                latencyTestFinishedIntent.putExtra("latency", latency.toString());
            }
            LocalBroadcastManager.getInstance(context.get()).sendBroadcast(latencyTestFinishedIntent);
        }
    }

    private static class GetIpTask extends AsyncTask<Void, Void, String> {

        private WeakReference<Context> context;
        private Intent getIpFinishedIntent;

        GetIpTask(Context context) {
            this.context = new WeakReference<Context>(context);
            this.getIpFinishedIntent = new Intent("GetIpFinished");
        }

        @Override
        protected String doInBackground(Void... voids) {
            StringBuffer result = new StringBuffer();
            DefaultHttpClient client = new DefaultHttpClient();
            // The result is the whole response body of this request.
            HttpGet httpGET = new HttpGet("http://media-server.example/remote_addr");
            try {
                HttpResponse response = client.execute(httpGET);
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(
                                response.getEntity().getContent()
                        )
                );

                String line = "";
                while ((line = rd.readLine()) != null) {
                    // Lines are joined without separators.
                    result.append(line);
                }
            }
            catch(Exception e){
                Utils.log("GetIP exception: " + e);
                LocalBroadcastManager.getInstance(context.get()).sendBroadcast(getIpFinishedIntent);
                // The failure is sent above; cancelling keeps onPostExecute from sending a partial IP.
                cancel(false);
            } finally {
                client.getConnectionManager().shutdown();
            }
            return result.toString();
        }

        // here you can put result to UI elements
        @Override
        protected void onPostExecute(String ip) {
            // The body as read, lines joined, with no trimming or checks.
            getIpFinishedIntent.putExtra("ip", ip);
            LocalBroadcastManager.getInstance(context.get()).sendBroadcast(getIpFinishedIntent);
        }
    }

}
