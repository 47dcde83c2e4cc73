/*
 * Shows a subscription plan card with an image, a header background, name, price, an optional
 * discount, a recommended badge and one tick-marked row per benefit. Values come either from XML
 * attributes read by setAttrs or from a Plan passed to setPlan. Both paths only store fields, and
 * onAttachedToWindow pushes those fields into the inflated layout. setPlan therefore takes effect
 * only if it runs before the view is attached. The one-argument constructor reads no attributes,
 * so the resource ids stay 0 unless setPlan supplies them.
 */
package com.pririvik.app.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.enums.Plan;
import com.pririvik.app.util.Utils;

public class PlanView extends LinearLayout {

    private int planImageResId;
    private int topPlanContainerBgResId;
    private String planName;
    private String planPrice;
    private String planDiscount;
    private boolean isRecommended;
    /**
     * One entry per benefit row; null means the benefits container is left as inflated.
     */
    private String[] benefits;

    public PlanView(Context context) {
        super(context);

        init();
    }

    public PlanView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();

        setAttrs(attrs);
    }

    public PlanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();

        setAttrs(attrs);
    }

    private void init() {
        inflate(getContext(), R.layout.view_plan, this);
    }

    private void setAttrs(AttributeSet attrs) {
        // The attribute indices used below follow the order of R.styleable.PlanView, so reordering
        // that styleable changes which value each index reads.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PlanView);

        try {
            // Indices refer to the attributes of R.styleable.PlanView.
            planImageResId = a.getResourceId(0, R.drawable.contact_placeholder_1);
            // Unset image and background attributes fall back to these drawables, and an unset
            // recommended flag falls back to false.
            topPlanContainerBgResId = a.getResourceId(1, R.drawable.plan_blue_bg);

            planName = a.getString(2);
            planPrice = a.getString(3);
            planDiscount = a.getString(4);

            isRecommended = a.getBoolean(5, false);

            String tildaSeparatedBenefits = a.getString(6);
            // The benefits attribute is a single string split on '~', so "Backup~No ads" gives two
            // rows; an empty or missing string gives null and no rows are built.
            if (Utils.isNotEmpty(tildaSeparatedBenefits)) {
                benefits = tildaSeparatedBenefits.split("~");
            } else {
                benefits = null;
            }
        } finally {
            // Recycling inside finally returns the TypedArray even if one of the reads throws.
            a.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ((ImageView) findViewById(R.id.plan_image)).setImageResource(planImageResId);
        findViewById(R.id.top_plan_container).setBackgroundResource(topPlanContainerBgResId);
        ((TextView) findViewById(R.id.plan_name)).setText(planName);
        ((TextView) findViewById(R.id.plan_price)).setText(planPrice);
        // The discount and the recommended badge are only switched to VISIBLE here; nothing in
        // this class hides them again.
        if (Utils.isNotEmpty(planDiscount)) {
            TextView textView = (TextView) findViewById(R.id.plan_discount);
            textView.setText(planDiscount);
            textView.setVisibility(View.VISIBLE);
        }
        if (isRecommended) {
            findViewById(R.id.recommended).setVisibility(View.VISIBLE);
        }
        if (benefits != null) {
            LinearLayout benefitsContainer = (LinearLayout) findViewById(R.id.plan_benefits_container);
            // The container is emptied before rows are added, so attaching again does not
            // duplicate the benefit rows.
            benefitsContainer.removeAllViews();
            for (String benefit : benefits) {
                TextView textView = new FontTextView(getContext());
                setTextView(textView, benefit);
                benefitsContainer.addView(textView);
            }
        }
    }

    private void setTextView(TextView textView, String benefit) {
        textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView.setText(benefit);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.plan_tick, 0, 0, 0);
        // Padding is in raw pixels, while the text size below is in sp, so only the text scales
        // with the user's font setting.
        textView.setCompoundDrawablePadding(10);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

    }

    /**
     * Only copies values into fields; the card shows them at the next onAttachedToWindow.
     */
    public void setPlan(Plan plan) {
        planImageResId = plan.getPlanImageResId();
        topPlanContainerBgResId = plan.getPlanBackground();
        planName = plan.getPlanName();
        planPrice = plan.getPlanPrice();
        planDiscount = plan.getPlanDiscount();
        isRecommended = plan.isRecommended();
        benefits = plan.getBenefits();
    }
}
