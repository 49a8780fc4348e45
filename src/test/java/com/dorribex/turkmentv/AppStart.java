package com.dorribex.turkmentv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (not a test; the README's start command runs it): builds the
 * launcher activity that the manifest names, lets the channel list load from media-server.example
 * and prints each row shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        final MainActivity main = (MainActivity) Robolectric
                .buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
        final ListView rows = (ListView) main.findViewById(R.id.lvMain);
        Idle.until(() -> rows.getChildCount() > 0
                && main.model.channelsArray.stream().allMatch(channel -> channel.getBitmap() != null));
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.channel_title);
            Channel channel = main.model.channelsArray.get(i);
            System.out.println(title.getText() + "  (icon " + channel.getBitmap().getWidth() + "x"
                    + channel.getBitmap().getHeight() + ")");
        }
    }
}
