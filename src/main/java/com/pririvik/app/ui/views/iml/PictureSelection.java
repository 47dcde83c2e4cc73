/*
 * Lets the user pick a picture from a camera or gallery app, turns it into a downscaled Bitmap and
 * reports the outcome through OnPictureSelectionListener. openImageIntent shows a bottom dialog of
 * resolved apps; a tap asks for the matching permission, then startActivity launches the app and,
 * on RESULT_OK, decodes the image off the main thread with processSelectedImageUri before a
 * CropRotateDialog lets the user adjust it. selectedBitmap is the state all of these share: it is
 * replaced on each pick, recycled by destroy, and its presence decides whether a remove row is
 * offered. The context must be an Activity that is also a BaseFragmentActivity and a BaseActivity,
 * because the code casts it to each.
 */
package com.pririvik.app.ui.views.iml;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.common.PermissionsCallback;
import com.pririvik.app.common.PermissionsRequest;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.dailog.CropRotateDialog;
import com.pririvik.app.ui.interfaces.BaseActivity;
import com.pririvik.app.ui.recyclerview.decoration.SimpleDividerItemDecoration;
import com.pririvik.app.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class PictureSelection extends BroadcastReceiver {

    /**
     * Only used by onReceive, which just logs when an intent carries this action.
     */
    private static final String ACTION_REMOVE = "ACTION_REMOVE";
    private Context context;
    private OnPictureSelectionListener onPictureSelectionListener;
    /**
     * The current picture; null means nothing is selected or the last decode failed.
     */
    private Bitmap selectedBitmap = null;
    /**
     * Together with a non-null selectedBitmap, turns on the extra remove row in the chooser.
     */
    protected boolean addRemoveAction = true;

    public PictureSelection(Context context) {
        this.context = context;
    }

    public void setOnPictureSelectionListener(OnPictureSelectionListener onPictureSelectionListener) {
        this.onPictureSelectionListener = onPictureSelectionListener;
    }

    public void openImageIntent() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // Camera apps come first in the list, so this count later tells whether a tapped position
        // is a camera app (below it) or a gallery app (from it on).
        final int cameAppSize = listCam.size();
        Intent galleryI = new Intent(Intent.ACTION_GET_CONTENT);
        galleryI.setType("image/*");
        List<ResolveInfo> listGallery = packageManager.queryIntentActivities(galleryI, 0);
        // Gallery activities are appended to the camera list itself; e.g. 2 camera and 3 gallery
        // apps give positions 0-1 camera and 2-4 gallery.
        for(ResolveInfo res : listGallery) {
            listCam.add(res);
        }
        // Stops before building a dialog for an activity that is already finishing; the cast also
        // requires the context to be an Activity.
        if (((Activity) context).isFinishing()) return;
        final List<ResolveInfo> finalData = listCam;
        final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final int rowHeight = Utils.convertDpToPixel(50f);
        final int size = listCam.size();
        // One 50dp row per app plus one for the remove row when shown, capped at the screen height
        // less the status bar; e.g. 5 apps with a remove row ask for 300dp.
        int height = rowHeight * (size + (canAddRemoveSelection()?1:0));
        height = Math.min(height, PririvikApplication.screenHeight - Utils.getStatusBarHeight(context));

        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        final RecyclerView recyclerView = new RecyclerView(context);
        dialog.setContentView(recyclerView, params);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(context, true));
        recyclerView.setAdapter(new PictureSourceAdapter(finalData, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows at or past finalData.size() can only be the remove row, which clears the
                // selection.
                int position = recyclerView.getChildAdapterPosition(view);
                if(position >= 0 && position < finalData.size()) {
                    ResolveInfo res = finalData.get(position);
                    final String packageName = res.activityInfo.packageName;
                    // The tapped app is addressed directly by component and package, so no system
                    // chooser appears.
                    final Intent intent = new Intent(position < cameAppSize?MediaStore.ACTION_IMAGE_CAPTURE:Intent.ACTION_GET_CONTENT);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    if(position < cameAppSize) {
                        // The camera path needs CAMERA permission and an output file from
                        // Utils.getOutputMediaFile, exposed through FileProvider as EXTRA_OUTPUT
                        // so the camera app writes the photo there.
                        PermissionsRequest.request((BaseFragmentActivity) context, R.string.permission_camera, true, new PermissionsCallback() {
                            @Override
                            public void onResult(Boolean... result) {
                                if(result[0]) {
                                    final File file = Utils.getOutputMediaFile(context);
                                    if (file != null) {
                                        // The authority is the package name plus ".provider",
                                        // which has to match a FileProvider declared for this app.
                                        Uri outputFileUri = FileProvider.getUriForFile(
                                                PictureSelection.this.context,
                                                PictureSelection.this.context.getPackageName() + ".provider",
                                                file);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                                        // outputFileUri is passed on because the result is read
                                        // from that file rather than from the returned intent.
                                        startActivity(intent, outputFileUri);
                                    }
                                }
                            }
                        }, Manifest.permission.CAMERA);
                    } else {
                        // Gallery apps need READ_EXTERNAL_STORAGE instead; no output URI is
                        // passed, so the result's data URI is used.
                        PermissionsRequest.request((BaseFragmentActivity) context, R.string.permission_storage, true, new PermissionsCallback() {
                            @Override
                            public void onResult(Boolean... result) {
                                if(result[0]) {
                                    // The intent built for the tapped gallery app, limited to
                                    // images.
                                    intent.setType("image/*");
                                    startActivity(intent, null);
                                }
                            }
                        }, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                } else {
                    removeSelection();
                }
                // The chooser closes after every tap, whichever row it was.
                dialog.dismiss();
            }
        }));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(lp);
        // Full-width, wrap-content window pinned to the bottom of the screen.
        window.setGravity(Gravity.BOTTOM);

        Utils.setBackgroundToDialog(dialog);
        dialog.show();
    }

    /**
     * Launches the picker under request code 101 with a result listener. On RESULT_OK it tells the
     * listener a download started, decodes on THREAD_POOL_EXECUTOR and continues on the main
     * thread; any other result code does nothing, and the listener returns true either way.
     */
    private void startActivity(Intent intent, final Uri outputFileUri) {
        ((BaseActivity) context).startActivityForResult(intent, 101, new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, final Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    if (onPictureSelectionListener != null) {
                        onPictureSelectionListener.onPictureDownloadStart();
                    }
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            // A camera capture reads from its output file, a gallery pick from the
                            // URI in the returned data; with neither, selectedBitmap is left as it
                            // was.
                            Uri selectedImageUri = outputFileUri != null ? outputFileUri : (data==null?null:data.getData());
                            if (selectedImageUri != null) {
                                // The previous picture is recycled before decoding replaces it, so
                                // a reference to it held elsewhere must not be drawn afterwards.
                                if (selectedBitmap != null) {
                                    selectedBitmap.recycle();
                                    selectedBitmap = null;
                                }
                                processSelectedImageUri(selectedImageUri);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // Runs on the main thread. If decoding failed, selectedBitmap is null
                            // and the listener is told through onCancel.
                            if (selectedBitmap == null) {
                                cancelSelection();
                                return;
                            }
                            final CropRotateDialog dialog=new CropRotateDialog(context);
                            dialog.setImage(selectedBitmap);
                            dialog.setOnCropListener(new CropRotateDialog.OnCropListener() {
                                @Override
                                public void onCrop(Bitmap bitmap) {
                                    // The cropped bitmap becomes the selection before the listener
                                    // hears of it.
                                    selectedBitmap = bitmap;
                                    dialog.dismiss();
                                    callListener();
                                }
                            });
                            // Dismissing the crop dialog without cropping reports a cancel, while
                            // selectedBitmap keeps the uncropped image.
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    cancelSelection();
                                }
                            });
                            dialog.show();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                return true;
            }
        });
    }

    /**
     * Decodes in two passes: first only the bounds, then either a full-size load for images at
     * most 800px on both sides or a power-of-two subsampled decode for larger ones.
     */
    private void processSelectedImageUri(Uri selectedImageUri) {
        if (selectedImageUri != null) {
            // Any exception ends processing, is logged and leaves selectedBitmap null.
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth and outHeight without allocating pixels;
                // this stream is closed before the second open.
                options.inJustDecodeBounds = true;
                InputStream stream = context.getContentResolver().openInputStream(selectedImageUri);
                if(stream != null) {
                    try {
                        BitmapFactory.decodeStream(stream, null, options);
                    } finally {
                        stream.close();
                    }
                }
                final int width = options.outWidth;
                final int height = options.outHeight;
                final int max = 800;
                if(width > max || height > max) {
                    InputStream in = context.getContentResolver().openInputStream(selectedImageUri);
                    if(in != null) {
                        options.inJustDecodeBounds = false;
                        // inSampleSize is 2 raised to ceil(log base 0.5 of 800/longest side); e.g.
                        // 3000x2000 gives 800/3000 ≈ 0.267, log ≈ 1.91, ceil 2, sample 4 and a
                        // 750x500 bitmap, while a 1000px side gives sample 2 and 500px.
                        options.inSampleSize = (int)Math.pow(2d, (int) Math.ceil(Math.log(max / (double) Math.max(width, height)) / Math.log(0.5)));
                        try {
                            selectedBitmap = BitmapFactory.decodeStream(in, null, options);
                        } finally {
                            in.close();
                        }
                    }
                } else {
                    // Small images are loaded through MediaStore at full size.
                    selectedBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), selectedImageUri);
                }
            } catch (Exception e) {
                Utils.logException(e);
                selectedBitmap = null;
            }
        }
    }

    /**
     * Walks the images table newest id first and returns the id of the first row whose display
     * name equals fileName; if none matches, the loop ends on the last row and that row's id is
     * returned, and 0 when the query yields no rows.
     */
    private int getImageId(String fileName) {
        final String[] imageColumns = {"_id", MediaStore.Images.Media.DISPLAY_NAME};
        final Cursor imageCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imageColumns, null, null, "_id DESC");

        int imageId = 0;
        if (imageCursor != null && imageCursor.moveToFirst()) {
            String displayName;
            do {
                imageId = imageCursor.getInt(imageCursor.getColumnIndex("_id"));
                displayName = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                if (displayName.equals(fileName)) {
                    break;
                }
            } while (imageCursor.moveToNext());
            imageCursor.close();
        }
        return imageId;
    }

    /**
     * Recycles the held bitmap once and clears the reference; calling it again does nothing.
     */
    public void destroy() {
        if (selectedBitmap != null && !selectedBitmap.isRecycled()) {
            selectedBitmap.recycle();
        }
        selectedBitmap = null;
    }

    public Bitmap getSelectedBitmap() {
        return selectedBitmap;
    }

    /**
     * Decodes on the calling thread with no crop step. If decoding produced no bitmap, the
     * listener is told through onCancel.
     */
    public void selectPictureFromUri(Uri selectedImageUri) {
        processSelectedImageUri(selectedImageUri);
        if (selectedBitmap == null) {
            cancelSelection();
            return;
        }
        callListener();
    }

    /**
     * Clears the selection and reports it as onPictureSelected(null).
     */
    public void removeSelection() {
        destroy();
        callListener();
    }

    /**
     * Only tells the listener; selectedBitmap is left as it is.
     */
    public void cancelSelection() {
        if(onPictureSelectionListener != null) {
            onPictureSelectionListener.onCancel();
        }
    }

    private void callListener() {
        if (onPictureSelectionListener != null) {
            onPictureSelectionListener.onPictureSelected(selectedBitmap);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REMOVE.equals(intent.getAction())) {
            Log.d("Call Log", "called");
        }
    }

    public void setAddRemoveAction(boolean addRemove) {
        this.addRemoveAction = addRemove;
    }

    protected boolean canAddRemoveSelection() {
        return addRemoveAction && selectedBitmap != null;
    }

    /**
     * Binds one row per ResolveInfo showing its icon and label, plus a trailing remove row
     * whenever canAddRemoveSelection holds; every row shares the click listener, which sorts taps
     * by position.
     */
    class PictureSourceAdapter extends RecyclerView.Adapter<PictureSourceViewHolder> {
        private List<ResolveInfo> data;
        private View.OnClickListener onClickListener;

        public PictureSourceAdapter(List<ResolveInfo> data, View.OnClickListener onClickListener) {
            this.data = data;
            this.onClickListener = onClickListener;
        }

        @Override
        public PictureSourceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.app_selection_view, parent, false);
            view.setOnClickListener(onClickListener);
            return new PictureSourceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PictureSourceViewHolder holder, int position) {
            // Positions beyond data are the remove row, shown with a fixed icon and text.
            if(position < data.size()) {
                ResolveInfo ri = data.get(position);
                holder.icon.setImageDrawable(ri.loadIcon(context.getPackageManager()));
                holder.text.setText(ri.loadLabel(context.getPackageManager()));
            } else {
                holder.icon.setImageResource(R.drawable.icon_remove);
                holder.text.setText(R.string.remove_selection);
            }
        }

        @Override
        public int getItemCount() {
            // Re-evaluated on each call, so the remove row's presence follows the current
            // selectedBitmap.
            return canAddRemoveSelection()?data.size() + 1:data.size();
        }
    }

    class PictureSourceViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView text;

        public PictureSourceViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }

    /**
     * For a picker launch: onPictureDownloadStart when a result arrives, then onPictureSelected
     * after cropping, or onCancel when decoding yields nothing or the crop dialog is cancelled.
     */
    public interface OnPictureSelectionListener {
        void onPictureDownloadStart();
        void onPictureSelected(Bitmap bitmap);
        void onCancel();
    }

    /**
     * No-op implementation so callers can override only the callbacks they need.
     */
    public static class SimplePictureSelectionListener implements OnPictureSelectionListener {
        @Override
        public void onPictureDownloadStart() {

        }

        @Override
        public void onPictureSelected(Bitmap bitmap) {

        }

        @Override
        public void onCancel() {

        }
    }
}
