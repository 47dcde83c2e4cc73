/*
 * Styles pie and bar charts and wires a share button that sends one chart area as a PNG image to
 * another app. A share click saves the current heading text, description text and description
 * visibility, then opens an app picker limited to a fixed list of package names. If the picker is
 * still open 700 ms later, the heading and description are replaced with share-specific text, some
 * views are hidden and others shown. Picking an app draws the chart container into a bitmap,
 * writes it to a PNG file and sends it with ACTION_SEND to that package. Closing the picker
 * restores the saved state, and the activity result closes both dialogs and logs an analytics
 * event.
 */
package com.pririvik.app.ui.tabs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.pririvik.app.R;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.ui.BaseUserProfileFragment;
import com.pririvik.app.ui.interfaces.BaseActivity;
import com.pririvik.app.ui.views.iml.ShareAppSelection;
import com.pririvik.app.util.FontUtils;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class BaseStatsTabFragment extends BaseUserProfileFragment {

    protected static final float TEXT_ON_CHART_SIZE = 14;

    /**
     * Passes null for all four hide ids, which the longer overload treats as absent views.
     */
    protected void setShareButton(final View view, final String analyticsText, final Integer shareButtonResId,
                                  final Integer chartContainerResId, final Integer headingResId, final String heading,
                                  final Integer descriptionResId, final String description,
                                  final Integer showViewResId1, final Integer showViewResId2) {
        setShareButton(view, analyticsText, shareButtonResId, chartContainerResId, headingResId, heading, descriptionResId, description, showViewResId1, showViewResId2, null, null, null, null);
    }

    /**
     * Only registers a click listener, and every view is looked up again on each click.
     * shareButtonResId, chartContainerResId, headingResId and descriptionResId are unboxed into
     * findViewById, so they must not be null; the show and hide ids may be null.
     */
    protected void setShareButton(final View view, final String analyticsText, final Integer shareButtonResId,
                                  final Integer chartContainerResId, final Integer headingResId, final String heading,
                                  final Integer descriptionResId, final String description,
                                  final Integer showViewResId1, final Integer showViewResId2,
                                  final Integer hideViewResId1, final Integer hideViewResId2,
                                  final Integer hideViewResId3, final Integer hideViewResId4) {
        view.findViewById(shareButtonResId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView headingTv = view.findViewById(headingResId);
                // These values are captured on every click so that onDismiss can put them back
                // after the temporary share layout.
                final String currentHeading = headingTv.getText().toString();
                final TextView descriptionTv = view.findViewById(descriptionResId);
                final String currentDescription = descriptionTv.getText().toString();
                final int visibility = descriptionTv.getVisibility();
                // Each optional id resolves to a view or to null, and null entries are skipped
                // both when switching to the share layout and when restoring it.
                final View hideView1;
                if (hideViewResId1 != null) {
                    hideView1 = view.findViewById(hideViewResId1);
                } else {
                    hideView1 = null;
                }
                final View hideView2;
                if (hideViewResId2 != null) {
                    hideView2 = view.findViewById(hideViewResId2);
                } else {
                    hideView2 = null;
                }
                final View hideView3;
                if (hideViewResId3 != null) {
                    hideView3 = view.findViewById(hideViewResId3);
                } else {
                    hideView3 = null;
                }
                final View hideView4;
                if (hideViewResId4 != null) {
                    hideView4 = view.findViewById(hideViewResId4);
                } else {
                    hideView4 = null;
                }
                final View showView1;
                if (showViewResId1 != null) {
                    showView1 = view.findViewById(showViewResId1);
                } else {
                    showView1 = null;
                }
                final View showView2;
                if (showViewResId2 != null) {
                    showView2 = view.findViewById(showViewResId2);
                } else {
                    showView2 = null;
                }
                // Shown while an image is being sent; it is dismissed only by the activity result
                // or by a failed save.
                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setIndeterminate(true);
                final ShareAppSelection appSelection = new ShareAppSelection(getActivity(), null, null, null, null);
                // Narrows the picker to a fixed list of package names; the chosen app's package
                // later arrives as the clicked view's tag.
                appSelection.addToIncludeList(Arrays.asList("com.facebook.katana", "com.facebook.lite", "com.twitter.android", "com.google.android.apps.plus", "com.linkedin.android",
                        "com.pinterest", "com.tumblr", "com.instagram.android", "com.yahoo.mobile.client.android.flickr", "com.vkontakte.android", "co.vine.android",
                        "com.meetup", "com.taggedapp", "com.askfm", "com.myyearbook.m"));
                appSelection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String packageName = ((String) v.getTag());
                        final String appName = Utils.getAppNameFromPackage(getActivity(), packageName);
                        progressDialog.setMessage(getString(R.string.sharing_to, appName));
                        progressDialog.show();
                        View chartContainer = view.findViewById(chartContainerResId);
                        // The container is captured when an app is picked, so if the 700 ms switch
                        // has already run, any heading or description inside it shows the share
                        // text.
                        final Bitmap bitmap = getBitmapFromView(chartContainer);
                        final File imageFileInfo = saveBitmapToFile(bitmap);
                        // A null file means there was no output location or the write failed; the
                        // user sees a toast and the picker stays open for another try.
                        if (imageFileInfo == null) {
                            showToast(R.string.sharing_failed);
                            progressDialog.dismiss();
                        } else {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", imageFileInfo));
                            shareIntent.setType("image/png");
                            // setPackage sends the intent straight to the picked app instead of
                            // through a system chooser.
                            shareIntent.setPackage(packageName);
                            ((BaseActivity) getActivity()).startActivityForResult(shareIntent, 10250, new PreferenceManager.OnActivityResultListener() {
                                @Override
                                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                                    // Both dialogs close whatever the result code is, and the
                                    // share counts as done once control returns to this activity.
                                    progressDialog.dismiss();
                                    appSelection.dismiss();
                                    // The event is logged with the app name as Channel only when a
                                    // name was resolved for the package.
                                    if (Utils.isNotEmpty(appName)) {
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("Channel", appName);
                                        GAUtils.logEvent(BaseStatsTabFragment.class.getSimpleName(), GACategory.USER_ENGAGEMENT, analyticsText, params);
                                    }
                                    return true;
                                }
                            });
                        }
                    }
                });
                // Puts back the captured heading, description and visibility, shows the hidden
                // views again and hides the extra ones, undoing the delayed switch.
                appSelection.setOnDismissListener(new ShareAppSelection.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        headingTv.setText(currentHeading);
                        descriptionTv.setText(currentDescription);
                        descriptionTv.setVisibility(visibility);
                        if (hideView1 != null) {
                            hideView1.setVisibility(View.VISIBLE);
                        }
                        if (hideView2 != null) {
                            hideView2.setVisibility(View.VISIBLE);
                        }
                        if (hideView3 != null) {
                            hideView3.setVisibility(View.VISIBLE);
                        }
                        if (hideView4 != null) {
                            hideView4.setVisibility(View.VISIBLE);
                        }
                        if (showView1 != null) {
                            showView1.setVisibility(View.GONE);
                        }
                        if (showView2 != null) {
                            showView2.setVisibility(View.GONE);
                        }
                    }
                });
                appSelection.show(false, false);
                // The delay is scheduled only if the picker really opened, and run checks again so
                // that a picker closed within 700 ms leaves the restored layout untouched.
                if (appSelection.isShowing()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!appSelection.isShowing()) {
                                return;
                            }
                            headingTv.setText(heading);
                            // A description that fails Utils.isNotEmpty hides the description view
                            // instead of leaving it blank.
                            if (Utils.isNotEmpty(description)) {
                                descriptionTv.setText(description);
                                descriptionTv.setVisibility(View.VISIBLE);
                            } else {
                                descriptionTv.setVisibility(View.GONE);
                            }
                            if (hideView1 != null) {
                                hideView1.setVisibility(View.GONE);
                            }
                            if (hideView2 != null) {
                                hideView2.setVisibility(View.GONE);
                            }
                            if (hideView3 != null) {
                                hideView3.setVisibility(View.GONE);
                            }
                            if (hideView4 != null) {
                                hideView4.setVisibility(View.GONE);
                            }
                            if (showView1 != null) {
                                showView1.setVisibility(View.VISIBLE);
                            }
                            if (showView2 != null) {
                                showView2.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 700);
                }
            }
        });
    }

    /*Chart*/

    protected void setChartProperties(PieChart chart) {
        // Slices are shown as percentages of the total rather than as raw values.
        chart.setUsePercentValues(true);
        chart.setDescription("");
        chart.setExtraOffsets(5, 10, 5, 5);
        chart.setDragDecelerationFrictionCoef(.95f);
        chart.setDrawHoleEnabled(true);
        chart.setHoleColorTransparent(true);
        chart.setTransparentCircleColor(Color.WHITE);
        chart.setTransparentCircleAlpha(110);
        // The hole and the transparent circle share a radius of 55 percent, so the translucent
        // ring has no width beyond the hole.
        chart.setHoleRadius(55);
        chart.setTransparentCircleRadius(55);
        chart.setDrawCenterText(true);
        chart.setRotationAngle(0);
        chart.setRotationEnabled(true);
        chart.setHighlightPerTapEnabled(true);
        Legend l = chart.getLegend();
        // The legend is drawn inside the chart on its left, pushed down by a Y offset of 150.
        l.setPosition(Legend.LegendPosition.LEFT_OF_CHART_INSIDE);
        l.setFormSize(15);
        l.setTextSize(13);
        l.setXEntrySpace(15);
        l.setYEntrySpace(0);
        l.setYOffset(150);
        l.setTypeface(FontUtils.getPrimaryTypeface());
    }

    protected void setChartProperties(BarChart chart) {
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(false);
        chart.setDescription("");
        chart.setMaxVisibleValueCount(60);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(1);

        YAxis leftAxis = chart.getAxisLeft();
        // The axis is fixed to 0..1 with exactly 3 forced labels, which lands them at 0, 0.5 and
        // 1; the formatter turns these into weak, normal and healthy.
        leftAxis.setLabelCount(3, true);
        leftAxis.setAxisMaxValue(1f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                // Thresholds: up to 0.33 reads weak, up to 0.66 reads normal, and anything higher
                // reads healthy, so 0.5 gives normal and 1 gives healthy.
                if (value <= .33) {
                    return getString(R.string.weak);
                } else if (value <= .66) {
                    return getString(R.string.normal);
                } else {
                    return getString(R.string.healthy);
                }
            }
        });
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);

        // Only the left axis carries labels, and the legend is turned off because the bars are
        // read against those weak to healthy labels.
        chart.getAxisRight().setEnabled(false);

        chart.getLegend().setEnabled(false);
    }

    /**
     * The view must already be laid out, because Bitmap.createBitmap throws for a zero width or
     * height.
     */
    private Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        // The white fill keeps the PNG from having transparent pixels where the view has no
        // background of its own.
        if (bgDrawable != null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        } else {
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    @Nullable
    private File saveBitmapToFile(Bitmap bitmap) {
        // Returns null when Utils.getOutputMediaFile gives no file or when writing throws an
        // IOException. The quality value 100 has no effect because PNG is lossless.
        File file = Utils.getOutputMediaFile(getActivity(), "png");
        if (file != null) {
            try {
                FileOutputStream new_file_fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, new_file_fos);
                new_file_fos.close();
                return file;
            } catch (IOException e) {
                Utils.logException(e);
            }
        }
        return null;
    }
}
