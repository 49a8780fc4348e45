package com.dorribex.turkmentv;

import android.graphics.Bitmap;

/**
 * One TV channel of the server's list. The icon bitmap is transient, so Gson leaves it out of the
 * cached JSON and it is loaded again after a restart.
 */
public class Channel {

    String name;
    String url;
    String iconUrl;
    String stream;

    private transient Bitmap bitmap;

    public String getName() {
        return name;
    }

    public String getStream() {
        return stream;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
