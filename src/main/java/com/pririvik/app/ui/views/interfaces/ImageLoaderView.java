/*
 * Contract for views that display an image from a URL, optionally with a placeholder resource and
 * a callback.
 */
package com.pririvik.app.ui.views.interfaces;

import com.pririvik.app.ui.views.iml.ImageLoader;

public interface ImageLoaderView {
    void displayImage(String url);

    void displayImage(String url, Integer placeholder);

    void displayImage(String url, ImageLoader.SimpleCallBack simpleCallBack);

    void displayImage(String url, Integer placeholder, ImageLoader.SimpleCallBack simpleCallBack);
}
