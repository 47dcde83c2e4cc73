/*
 * Builds a bottom-anchored dialog that lists apps able to receive shared text, then launches the
 * chosen app with the stored email, phone, subject and message as extras. show() asks the
 * PackageManager for plain-text ACTION_SEND handlers and filters them by the include or exclude
 * package lists. It can also append SMS and mailto handlers, then passes the result to
 * showDialog(). The inner adapter binds each ResolveInfo to a row, and a tap either goes to a
 * caller-supplied click listener or dismisses the dialog and starts a targeted ACTION_SEND through
 * the hosting BaseActivity. Dismissal by tap or cancel runs through dismiss(), so the dismiss
 * listener fires, and a RESULT_OK return reports the app label to the channel-share listener.
 */
package com.pririvik.app.ui.views.iml;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.ui.interfaces.BaseActivity;
import com.pririvik.app.ui.recyclerview.decoration.SimpleDividerItemDecoration;
import com.pririvik.app.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ShareAppSelection {

    /**
     * Holds the last dialog built by showDialog(); it stays null until showDialog() takes its
     * non-empty branch, and dismiss() and isShowing() rely on that.
     */
    private Dialog dialog;
    private Context context;
    /**
     * Package names; while includeList passes Utils.isNotEmpty, only ACTION_SEND handlers from
     * these packages are listed and excludeList is not consulted.
     */
    private List<String> includeList;
    private List<String> excludeList;
    private OnDismissListener onDismissListener;
    private View.OnClickListener onClickListener;
    private OnChannelShareListener onChannelShareListener;
    /**
     * Content placed into the ACTION_SEND intent that is built when a row is tapped and no
     * external click listener is set.
     */
    private String email, contactNo, subject, message;

    public ShareAppSelection(Context context, String email, String contactNo, String subject, String message) {
        this.context = context;
        this.email = email;
        this.contactNo = contactNo;
        this.subject = subject;
        this.message = message;
        includeList = new ArrayList<>();
        excludeList = new ArrayList<>();
    }

    public void addToIncludeList(String appPackage) {
        includeList.add(appPackage);
    }

    public void addToIncludeList(List<String> appPackages) {
        includeList.addAll(appPackages);
    }

    public void addToExcludeList(String appPackage) {
        excludeList.add(appPackage);
    }

    public void addToExcludeList(List<String> appPackages) {
        excludeList.addAll(appPackages);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void setOnChannelShareListener(OnChannelShareListener onChannelShareListener) {
        this.onChannelShareListener = onChannelShareListener;
    }

    /**
     * Only the ACTION_SEND matches are filtered, and if both lists are empty none of them are
     * added, so the dialog then holds only the SMS and email handlers the flags ask for. Results
     * of the three queries are appended without de-duplication, so an app matching several queries
     * gets one row per match.
     */
    public void show(boolean showMessagingApps, boolean showEmailApps) {
        List<ResolveInfo> data = new ArrayList<>();
        Intent intentToFetchApps = new Intent(Intent.ACTION_SEND);
        intentToFetchApps.setType("text/plain");
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> sharingApps = packageManager.queryIntentActivities(intentToFetchApps, 0);
        if (Utils.isNotEmpty(includeList)) {
            for (ResolveInfo sharingApp : sharingApps) {
                if (includeList.contains(sharingApp.activityInfo.packageName)) {
                    data.add(sharingApp);
                }
            }
        } else if (Utils.isNotEmpty(excludeList)) {
            for (ResolveInfo sharingApp : sharingApps) {
                if (!excludeList.contains(sharingApp.activityInfo.packageName)) {
                    data.add(sharingApp);
                }
            }
        }
        // Apps that can view an sms: URI; MATCH_DEFAULT_ONLY keeps only activities that accept the
        // default category, as an implicit launch needs.
        if (showMessagingApps) {
            Intent intentToFetchApps1 = new Intent(Intent.ACTION_VIEW);
            intentToFetchApps1.setData(Uri.parse("sms:"));
            data.addAll(packageManager.queryIntentActivities(intentToFetchApps1, PackageManager.MATCH_DEFAULT_ONLY));
        }
        if (showEmailApps) {
            Intent intentToFetchApps1 = new Intent(Intent.ACTION_SENDTO);
            intentToFetchApps1.setData(Uri.parse("mailto:"));
            data.addAll(packageManager.queryIntentActivities(intentToFetchApps1, PackageManager.MATCH_DEFAULT_ONLY));
        }
        showDialog(data);
    }

    /**
     * Does nothing before a dialog exists; otherwise it dismisses the dialog and notifies
     * onDismissListener on every call, even if the dialog was already closed.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * An empty list only shows a toast and leaves the dialog field unchanged, so dismiss() and
     * isShowing() keep referring to any earlier dialog.
     */
    private void showDialog(List<ResolveInfo> data) {
        if (Utils.isEmpty(data)) {
            Toast.makeText(context, R.string.no_apps_available, Toast.LENGTH_SHORT).show();
        } else {
            dialog = new Dialog(context, R.style.DialogSlideAnim);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Each row is given 50dp. For example, 6 apps at a density where 50dp is 150px ask for
            // 900px. The cap below trims longer lists to the screen height minus the status bar,
            // and the rest scrolls inside the RecyclerView.
            int height = data.size() * Utils.convertDpToPixel(50);
            height = Math.min(height, PririvikApplication.screenHeight - Utils.getStatusBarHeight(context));
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height);
            RecyclerView recyclerView = new RecyclerView(context);
            dialog.setContentView(recyclerView, layoutParams);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(context, true));
            recyclerView.setAdapter(new ShareAppRecyclerAdapter(data));
            // A back press or outside touch cancels the dialog; routing that through dismiss()
            // makes onDismissListener fire for cancels as well as for taps.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismiss();
                }
            });
            Utils.setBackgroundToDialog(dialog);
            dialog.show();
            // The window attributes are set on the shown dialog: it sits at the bottom, spans the
            // full width and wraps its content, whose height was fixed above.
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }

    /**
     * The context must be a BaseActivity, or the cast throws ClassCastException. The callback
     * reports only on RESULT_OK, and only when Utils resolves a non-empty app name from the
     * intent's package, which the adapter's tap handler always sets.
     */
    private void startActivity(final Intent intent) {
        ((BaseActivity) context).startActivityForResult(intent, 10250, new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    if (onChannelShareListener != null) {
                        String appName = Utils.getAppNameFromPackage(context, intent.getPackage());
                        if (Utils.isNotEmpty(appName)) {
                            onChannelShareListener.sharedOnChannel(appName);
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * Called from dismiss() right after the dialog is dismissed.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Receives the name of the app the user shared through, not its package name.
     */
    public interface OnChannelShareListener {
        void sharedOnChannel(String program);
    }

    /**
     * Binds the ResolveInfo list from show(), one entry per row; it keeps the same list reference
     * that was passed in.
     */
    private class ShareAppRecyclerAdapter extends RecyclerView.Adapter<ShareAppRecyclerAdapter.ShareAppViewHolder> {
        private List<ResolveInfo> data;

        ShareAppRecyclerAdapter(@NonNull List<ResolveInfo> data) {
            this.data = data;
        }

        @Override
        public ShareAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ShareAppViewHolder(LayoutInflater.from(context).inflate(R.layout.app_selection_view, parent, false));
        }

        @Override
        public void onBindViewHolder(ShareAppViewHolder holder, final int position) {
            final ResolveInfo resolveInfo = data.get(position);
            holder.icon.setImageDrawable(resolveInfo.loadIcon(context.getPackageManager()));
            holder.text.setText(resolveInfo.loadLabel(context.getPackageManager()));
            // With an external listener, each row carries its package name as the view tag, which
            // that listener can read with getTag(). The dialog is then left open and no intent is
            // started here.
            if (onClickListener != null) {
                holder.itemView.setTag(resolveInfo.activityInfo.packageName);
                holder.itemView.setOnClickListener(onClickListener);
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before the chosen app is launched, and this also fires
                        // onDismissListener.
                        dismiss();
                        final String packageName = resolveInfo.activityInfo.packageName;
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        // setPackage limits resolution of the send intent to the tapped app's
                        // package.
                        intent.setPackage(packageName);
                        if (Utils.isNotEmpty(email)) {
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                        }
                        if (Utils.isNotEmpty(contactNo)) {
                            intent.putExtra("address", contactNo);
                        }
                        if (Utils.isNotEmpty(subject)) {
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                        }
                        if (Utils.isNotEmpty(message)) {
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        }
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Keeps the icon and label views of R.layout.app_selection_view so binding does not search
         * for them again.
         */
        class ShareAppViewHolder extends RecyclerView.ViewHolder {

            private ImageView icon;
            private TextView text;

            ShareAppViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                text = (TextView) itemView.findViewById(R.id.text);
            }
        }

    }
}
