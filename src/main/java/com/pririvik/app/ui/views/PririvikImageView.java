/*
 * An ImageView that hands remote image loading to an ImageLoader bound to itself and remembers
 * which drawable resource it currently shows. The resource id comes from the android:src attribute
 * when inflated from XML and is then replaced by each setImageResource call, so getImageResource
 * reports the last resource set. displayImage calls go through the loader and leave that id
 * unchanged.
 */
package com.pririvik.app.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pririvik.app.ui.views.iml.ImageLoader;
import com.pririvik.app.ui.views.interfaces.ImageLoaderView;

public class PririvikImageView extends ImageView implements ImageLoaderView {
    protected ImageLoader imageLoader;
    /**
     * Stays 0 when the view is built in code or the XML has no android:src, since
     * getAttributeResourceValue falls back to the default 0 passed to it.
     */
    protected int imageResource;

    public PririvikImageView(Context context) {
        super(context);
        imageLoader = new ImageLoader(context, this);
    }

    public PririvikImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageLoader = new ImageLoader(context, this);
        imageResource = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
    }

    public PririvikImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageLoader = new ImageLoader(context, this);
        imageResource = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
    }

    public int getImageResource() {
        return imageResource;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        imageResource = resId;
    }

    @Override
    public void displayImage(String uri) {
        imageLoader.displayImage(uri);
    }

    @Override
    public void displayImage(String uri, ImageLoader.SimpleCallBack callback) {
        imageLoader.displayImage(uri, callback);
    }

    @Override
    public void displayImage(String uri, Integer errorImageId) {
        imageLoader.displayImage(uri, errorImageId);
    }

    @Override
    public void displayImage(String uri, Integer errorImageId, ImageLoader.SimpleCallBack callback) {
        imageLoader.displayImage(uri, errorImageId, callback);
    }
}
