/*
 * Contract for a picture-picking view: select from a Uri, expose the chosen Bitmap, toggle the
 * add/remove action, report selections to a listener, and destroy().
 */
package com.pririvik.app.ui.views.interfaces;

import android.graphics.Bitmap;
import android.net.Uri;

import com.pririvik.app.ui.views.iml.PictureSelection;

public interface PictureSelectionView {
    void removeSelection();
    void setAddRemoveAction(boolean state);
    void setOnClickListener();
    Bitmap getSelectedBitmap();
    void selectPictureFromUri(Uri uri);
    void setOnPictureSelectionListener(PictureSelection.OnPictureSelectionListener onPictureSelectionListener);
    void destroy();
}
