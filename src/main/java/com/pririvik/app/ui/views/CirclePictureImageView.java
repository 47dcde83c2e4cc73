/*
 * Circular image view that opens a picture chooser through a PictureSelection helper when clicked,
 * and passes each PictureSelectionView call on to that helper. The three standard constructors
 * create their own helper. The fourth uses the one it is given and attaches the click handler only
 * if that helper is non-null.
 */
package com.pririvik.app.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.pririvik.app.ui.views.iml.PictureSelection;
import com.pririvik.app.ui.views.interfaces.PictureSelectionView;

public class CirclePictureImageView extends CircleImageView implements PictureSelectionView {

    /**
     * Replaceable through setPictureSelection; every forwarding method dereferences it directly.
     */
    protected PictureSelection pictureSelection;

    public CirclePictureImageView(Context context) {
        super(context);
        init(context);
    }

    public CirclePictureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CirclePictureImageView(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Without a helper no click handler is attached, and a later setPictureSelection does not
     * attach one.
     */
    public CirclePictureImageView(Context context,PictureSelection pictureSelection){
        super(context);
        this.pictureSelection = pictureSelection;

        if(this.pictureSelection != null){
            setOnClickListener();
        }
    }

    protected void init(Context context){

        pictureSelection = new PictureSelection(context);

        setOnClickListener();
    }
    @Override
    public void setOnClickListener() {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pictureSelection == null)
                    throw new NullPointerException("You need to set PictureSelection first");
                pictureSelection.openImageIntent();
            }
        });
    }

    public void setPictureSelection(PictureSelection pictureSelection) {
        this.pictureSelection = pictureSelection;
    }

    @Override
    public void setOnPictureSelectionListener(PictureSelection.OnPictureSelectionListener onPictureSelectionListener) {
        pictureSelection.setOnPictureSelectionListener(onPictureSelectionListener);
    }

    @Override
    public Bitmap getSelectedBitmap() {
        return pictureSelection.getSelectedBitmap();
    }

    @Override
    public void selectPictureFromUri(Uri data) {
        pictureSelection.selectPictureFromUri(data);
    }

    @Override
    public void removeSelection() {
        pictureSelection.removeSelection();
    }

    @Override
    public void setAddRemoveAction(boolean hasRemoveAction) {
        pictureSelection.setAddRemoveAction(hasRemoveAction);
    }

    @Override
    public void destroy() {
        pictureSelection.destroy();
    }
}
