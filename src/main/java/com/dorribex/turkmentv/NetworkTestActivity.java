/*
 * Runs a chained network check started by the test button: testPressed asks Utils for latency, and
 * three local broadcast receivers, keyed on LatencyTestFinished, SpeedTestFinished and
 * GetIpFinished, each show their value and call the Utils method for the next step. A receiver
 * whose expected extra is missing calls failure(), which ends the chain and restores the button.
 * After the IP step, a result built from the labels' current text is inserted at the top of the
 * list. Receivers are registered in onCreate and removed in onDestroy.
 */
package com.dorribex.turkmentv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class NetworkTestActivity extends AppCompatActivity {

    private TextView speedLabel;
    private TextView latencyLabel;
    private ListView resultsListView;
    private Button testButton;
    private ProgressBar networkProgressBar;

    /**
     * Newest result first; the list lives only as long as this activity instance.
     */
    private ArrayList<TestResult> results = new ArrayList<>();
    private NetworkResultsAdapter adapter;

    /**
     * Holds the values as display strings copied from the labels, without units.
     */
    private class TestResult {

        private final String time;
        private final String ip;
        private final String speed;
        private final String latency;

        public TestResult(String time, String ip, String speed, String latency) {
            this.time = time;
            this.ip = ip;
            this.speed = speed;
            this.latency = latency;
        }

        public String getTime() {
            return time;
        }

        public String getIp() {
            return ip;
        }

        public String getSpeed() {
            return speed;
        }

        public String getLatency() {
            return latency;
        }
    }

    private class NetworkResultsAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<TestResult> mDataSource;
        private LayoutInflater mInflater;

        public NetworkResultsAdapter(Context context, ArrayList<TestResult> datasource) {
            mContext = context;
            mDataSource = datasource;

            mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Callers pass the same list object and rely on notifyDataSetChanged for the redraw.
         */
        public void setDatasource(ArrayList<TestResult> datasource) {
            mDataSource = datasource;
        }

        @Override
        public int getCount() {
            return mDataSource.size();
        }

        @Override
        public TestResult getItem(int position) {
            return mDataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row view is inflated and given a ViewHolder only when there is none to recycle.
            View rowView = convertView;

            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.test_result_cell, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.timeLabel = rowView.findViewById(R.id.networkTimeLabel);
                viewHolder.ipLabel = rowView.findViewById(R.id.networkIpLabel);
                viewHolder.speedLabel = rowView.findViewById(R.id.networkSpeedLabel);
                viewHolder.latencyLabel = rowView.findViewById(R.id.networkLatencyLabel);

                rowView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) rowView.getTag();
            TestResult result = getItem(position);

            holder.timeLabel.setText(result.getTime());
            holder.ipLabel.setText(result.getIp());
            // Units are added only for display; for example a stored speed of "12.5" shows as
            // "12.5mb/s".
            holder.speedLabel.setText(result.getSpeed() + "mb/s");
            holder.latencyLabel.setText(result.getLatency() + "ms");

            return rowView;
        }

        private class ViewHolder {
            TextView timeLabel;
            TextView ipLabel;
            TextView speedLabel;
            TextView latencyLabel;
        }
    }

    /**
     * First step of the chain; without a latency extra the speed and IP steps never start.
     */
    private BroadcastReceiver latencyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String latency = intent.getStringExtra("latency");

            if (latency != null) {
                latencyLabel.setText(latency);
                // The speed step starts only after latency has been shown.
                Utils.testSpeed(getApplicationContext());
            } else {
                failure();
            }
        }
    };

    private BroadcastReceiver speedTestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String speed = intent.getStringExtra("speed");

            if (speed != null) {
                speedLabel.setText(speed);
                // The IP step starts only after speed has been shown.
                Utils.getCurrentIp(getApplicationContext());
            } else {
                failure();
            }
        }
    };

    private BroadcastReceiver ipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Restored before the IP check so both the success and the failure path leave the
            // button usable.
            testButton.setEnabled(true);
            networkProgressBar.setVisibility(View.INVISIBLE);

            String ip = intent.getStringExtra("ip");
            String time = Utils.timeStringFromDate(new Date());

            if (ip != null) {
                // Speed and latency come from the label text written by the earlier receivers in
                // this run, not from this intent.
                TestResult result = new TestResult(time, ip, speedLabel.getText().toString(), latencyLabel.getText().toString());
                // Index 0 keeps the newest result at the top of the list.
                results.add(0, result);

                adapter.setDatasource(results);
                adapter.notifyDataSetChanged();
            } else {
                failure();
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_test);
        setTitle("Network test");

        speedLabel = findViewById(R.id.speedLabel);
        latencyLabel = findViewById(R.id.latencyLabel);
        resultsListView = findViewById(R.id.networkResultsListView);
        testButton = findViewById(R.id.testButton);
        networkProgressBar = findViewById(R.id.networkProgressBar);

        adapter = new NetworkResultsAdapter(this, results);
        resultsListView.setAdapter(adapter);

        // Each step's receiver must be registered before testPressed can start the chain, which
        // happens here in onCreate.
        LocalBroadcastManager.getInstance(this).registerReceiver(latencyReceiver,
                new IntentFilter("LatencyTestFinished"));
        LocalBroadcastManager.getInstance(this).registerReceiver(speedTestReceiver,
                new IntentFilter("SpeedTestFinished"));
        LocalBroadcastManager.getInstance(this).registerReceiver(ipReceiver,
                new IntentFilter("GetIpFinished"));
    }

    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(latencyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(speedTestReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ipReceiver);
    }

    public void testPressed(View v) {

        // Disabled so a second test cannot start while a chain is running; only ipReceiver or
        // failure() enable it again.
        testButton.setEnabled(false);
        networkProgressBar.setVisibility(View.VISIBLE);
        Utils.getLatency(getApplicationContext());
    }

    /**
     * Leaves the labels with whatever values the partial run wrote and adds no row to the results
     * list.
     */
    private void failure() {
        testButton.setEnabled(true);
        networkProgressBar.setVisibility(View.INVISIBLE);

        Utils.toast(this, "Serwer bilen baglanyp bolmady. Internet baglanmaňyzy barlaň.");
    }
}
