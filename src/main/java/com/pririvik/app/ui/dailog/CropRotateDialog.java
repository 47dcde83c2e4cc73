/*
 * Dialog that lets the user rotate a bitmap in quarter turns and crop it with a crop view. Every
 * constructor inflates the same layout and wires the three buttons to this dialog's onClick.
 * setImage loads the bitmap, each rotate button swaps in a rotated copy, and the crop button hands
 * the cropped bitmap to the registered listener.
 */
package com.pririvik.app.ui.dailog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lyft.android.scissors.CropView;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.util.Utils;

public class CropRotateDialog extends AlertDialog implements View.OnClickListener{

    private CropView cropView;
    private OnCropListener onCropListener;

    public CropRotateDialog(Context context) {
        super(context);
        init();
    }

    public CropRotateDialog(Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    protected CropRotateDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    /**
     * Called from each constructor, before show, so setView takes effect when the dialog is
     * created. Views are looked up on the inflated view because the dialog's own content does not
     * exist yet.
     */
    private void init() {
        View view = getLayoutInflater().inflate(R.layout.view_crop_rotate, null, false);
        setView(view);
        cropView = (CropView) view.findViewById(R.id.crop_view);
        view.findViewById(R.id.crop_button).setOnClickListener(this);
        view.findViewById(R.id.rotate_right_button).setOnClickListener(this);
        view.findViewById(R.id.rotate_left_button).setOnClickListener(this);
        Utils.setBackgroundToDialog(this);
    }

    public void setOnCropListener(OnCropListener onCropListener){
        this.onCropListener = onCropListener;
    }

    public void setImage(Bitmap image) {
        cropView.setImageBitmap(image);
        // Center-crop scaling is set only here; rotation replaces the bitmap without setting it
        // again.
        cropView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.crop_button:
                if (onCropListener != null) {
                    // The dialog stays open after cropping; closing it is left to the listener.
                    onCropListener.onCrop(cropView.crop());
                } else if(PririvikApplication.isInDebugMode()){
                    Toast.makeText(getContext(), "onCropListener is null", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.rotate_right_button:
                Bitmap bitmapRight = cropView.getImageBitmap();
                // Rotates by 90 degrees, and the left button by -90, each time from the bitmap
                // currently shown, so turns accumulate.
                cropView.setImageBitmap(Utils.rotateBitmap(bitmapRight, 90));
                break;

            case R.id.rotate_left_button:
                Bitmap bitmapLeft = cropView.getImageBitmap();
                cropView.setImageBitmap(Utils.rotateBitmap(bitmapLeft, -90));
                break;

        }
    }

    public static interface OnCropListener{

        public void onCrop(Bitmap cropped);
    }

}
