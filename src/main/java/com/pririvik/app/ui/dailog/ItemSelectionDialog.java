/*
 * Presents a titled list of Selectable options as a full-width dialog pinned to the bottom of the
 * screen. Every show overload funnels into the String-title version. That version builds the
 * layout, hands the options and click listener to ItemSelectionAdapter, sizes the window, and
 * shows it only while the host activity is usable. After showing, a posted task resizes the height
 * to fit the rows, capped at 80 percent of the screen height. Selection handling and dismissal are
 * left to the listener.
 */
package com.pririvik.app.ui.dailog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.recyclerview.decoration.SimpleDividerItemDecoration;
import com.pririvik.app.util.Utils;

import java.util.Arrays;
import java.util.List;

public class ItemSelectionDialog extends Dialog {

    public ItemSelectionDialog(Context context) {
        super(context);
    }

    public ItemSelectionDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ItemSelectionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Arrays.asList wraps the array as a fixed-size list view, which the adapter only reads.
     */
    public void show(@StringRes int title, Selectable[] options, OnItemClickListener onItemClickListener) {
        show(title, null, Arrays.asList(options), onItemClickListener);
    }

    public void show(@StringRes int title, List<? extends Selectable> options, OnItemClickListener onItemClickListener) {
        show(title, null, options, onItemClickListener);
    }

    public void show(@StringRes int title, String description, List<? extends Selectable> options,
                     OnItemClickListener onItemClickListener) {
        show(getContext().getString(title), description, options, onItemClickListener);
    }

    public void show(String title, String description, final List<? extends Selectable> options,
                     OnItemClickListener onItemClickListener) {

        // An empty or missing option list shows nothing, and the listener is never called.
        if (Utils.isEmpty(options)) return;

        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.item_selection_dialog);

        TextView titleView = ((TextView) findViewById(R.id.text_title));
        titleView.setText(title);

        if (Utils.isNotEmpty(description)) {
            TextView descriptionView = ((TextView) findViewById(R.id.text_description));
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        ItemSelectionAdapter adapter = new ItemSelectionAdapter(getContext(), options, onItemClickListener);
        recyclerView.setAdapter(adapter);

        final LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext(), true));

        final Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Works on a copy of the current attributes so that only the width, and later the height,
        // change. The posted resize reuses this same lp object.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(lp);

        Utils.setBackgroundToDialog(this);
        Context context = getContext();
        // Contexts that are not a BaseFragmentActivity are shown unconditionally. For that
        // activity, showing is skipped while it is finishing, destroyed or stopped, so no window
        // is added to an activity on its way out.
        if (!(context instanceof BaseFragmentActivity) ||
            !((BaseFragmentActivity) context).isFinishingOrDestroyedOrStopped()) {
            super.show();
            // Posting defers the resize until after the current layout pass, so the first row has
            // usually been measured by the time dialogSize reads it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // 40.0 DP is the fallback height of a row
                    // 70.0 is extra towards header, padding, etc.
                    lp.height = Math.min((int) (0.8 * PririvikApplication.screenHeight),
                        dialogSize(llm, options));
                    window.setAttributes(lp);
                }
            });
        }
    }

    /**
     * Estimates the total height as row height times option count, plus the fixed extra. For
     * example, with rows measured at 120 px and 6 options, if 70 dp converts to 210 px, the result
     * is 720 + 210 = 930 px. On a 1920 px screen the cap is 1536, so 930 is used. A first row that
     * has not been laid out falls back to the 40 dp estimate.
     */
    private int dialogSize(LinearLayoutManager llm, List<? extends Selectable> options) {
        View view = llm.findViewByPosition(0);
        int size = options.size();
        return (view != null ? view.getHeight() : Utils.convertDpToPixel(40.0f)) * size +
            Utils.convertDpToPixel(70.0f);
    }

    /**
     * A plain id and name pair: the id is what listeners switch on, and the name is the label
     * shown in the row.
     */
    public static class SelectableItem implements Selectable {

        private int id;
        private String name;

        public SelectableItem(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getItemName() {
            return name;
        }

        @Override
        public int getItemId() {
            return id;
        }
    }

    public interface Selectable {

        String getItemName();

        int getItemId();
    }

    /**
     * Called by the adapter on each row tap. The dialog stays open unless the listener dismisses
     * it.
     */
    public interface OnItemClickListener {

        void onItemClick(Selectable selectable);
    }
}
