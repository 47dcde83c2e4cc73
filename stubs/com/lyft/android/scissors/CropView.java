// Stand-in for Scissors' CropView (com.lyft.android.scissors): an ImageView whose crop() returns the part of the image it shows.
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropView extends ImageView {

    private Bitmap imageBitmap;

    public CropView(Context context) {
        super(context);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        imageBitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    /**
     * The part of the image inside the view's bounds, at the image's own resolution; null without
     * an image or before layout.
     */
    public Bitmap crop() {
        if (imageBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        RectF visible = new RectF(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        Matrix viewToImage = new Matrix();
        getImageMatrix().invert(viewToImage);
        viewToImage.mapRect(visible);
        if (!visible.intersect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight())) {
            return null;
        }
        int left = Math.round(visible.left);
        int top = Math.round(visible.top);
        int width = Math.max(1, Math.min(Math.round(visible.width()), imageBitmap.getWidth() - left));
        int height = Math.max(1, Math.min(Math.round(visible.height()), imageBitmap.getHeight() - top));
        return Bitmap.createBitmap(imageBitmap, left, top, width, height);
    }
}
