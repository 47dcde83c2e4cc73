/*
 * Loads an image from a URI into one ImageView with Picasso and remembers the last URI requested,
 * so asking for the same URI again starts no new load. The three shorter displayImage overloads
 * all funnel into the four-argument one, filling in no error image and a do-nothing
 * SimpleCallBack.
 */
package com.pririvik.app.ui.views.iml;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.pririvik.app.ui.views.interfaces.ImageLoaderView;
import com.pririvik.app.util.Utils;

public class ImageLoader implements ImageLoaderView {
    private ImageView imageView;
    private Context context;
    private String uri;

    public ImageLoader(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
    }

    @Override
    public void displayImage(String uri) {
        displayImage(uri, null, new SimpleCallBack());
    }

    @Override
    public void displayImage(String uri, SimpleCallBack callback) {
        displayImage(uri, null, callback);
    }

    @Override
    public void displayImage(String uri, Integer errorImageId) {
        displayImage(uri, errorImageId, new SimpleCallBack());
    }

    @Override
    public void displayImage(String uri, Integer errorImageId, SimpleCallBack callback) {
        // An empty uri shows the error drawable, or clears the view when errorImageId is null,
        // resets the remembered uri to "" and reports success at once without Picasso.
        if (Utils.isEmpty(uri)) {
            imageView.setImageDrawable(errorImageId == null ? null : ContextCompat.getDrawable(context, errorImageId));
            this.uri = "";
            callback.onSuccess();
            return;
        }
        // A uri equal to the remembered one returns without loading or invoking the callback;
        // setUri(null) forces the next call to reload.
        if (!uri.equals(this.uri)) {
            if(errorImageId == null) {
                Picasso.with(context)
                        .load(uri)
                        .noPlaceholder()
                        .into(imageView, callback);

            } else {
                // With an error image, that same drawable is shown while loading and again if the
                // load fails.
                Picasso.with(context)
                        .load(uri)
                        .placeholder(errorImageId)
                        .error(errorImageId)
                        .into(imageView, callback);
            }
            // Recorded when the request starts, not when it completes.
            this.uri = uri;
        }
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public static class SimpleCallBack implements Callback {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onError() {

        }
    }
}
