/*
 * LinearLayout that acts as a check box: each constructor inflates the layout a subclass names,
 * and the checked state is the drawable the tick view shows. Constructors given an AttributeSet
 * then apply text, color, size, the two tick drawables and the initial state from attributes.
 * Without one, both drawable ids stay 0 until the setters are called.
 */
package com.pririvik.app.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririvik.app.R;

public abstract class BaseCustomCheckBox extends LinearLayout {

    protected PririvikImageView tick;
    protected FontTextView textView;

    @DrawableRes
    private int selectedId;

    @DrawableRes
    private int unselectedId;

    public BaseCustomCheckBox(Context context) {
        super(context);
        init();
    }

    public BaseCustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        setAttrs(attrs);
    }

    public BaseCustomCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        setAttrs(attrs);
    }

    /**
     * The layout must contain R.id.tick as a PririvikImageView and R.id.text as a FontTextView. This
     * is called from the constructor, before subclass fields are set.
     */
    protected abstract int getLayoutId();

    /**
     * Does not redraw the tick; the new drawable appears at the next setChecked, and isChecked
     * compares against it meanwhile.
     */
    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    public void setUnselectedId(int unselectedId) {
        this.unselectedId = unselectedId;
    }

    private void init() {
        inflate(getContext(), getLayoutId(), this);

        tick = (PririvikImageView) findViewById(R.id.tick);
        textView = (FontTextView) findViewById(R.id.text);
    }

    protected void setAttrs(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BaseCustomCheckBox);
        try {
            String text = a.getString(3);
            textView.setText(text);

            int color = a.getColor(4, ContextCompat.getColor(getContext(), R.color.primary_text_color));
            textView.setTextColor(color);

            // -1 marks an absent size, so the layout's own text size is kept; a given size is
            // applied in pixels as getDimension returns it.
            float textSize = a.getDimension(5, -1);
            if (textSize != -1)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // Defaults to the same tick drawables the filter list uses when the attributes are
            // absent.
            selectedId = a.getResourceId(1, R.drawable.tick_selected);
            unselectedId = a.getResourceId(2, R.drawable.tick_unselected);

            boolean checked = a.getBoolean(0, false);
            if (checked)
                tick.setImageResource(selectedId);
            else
                tick.setImageResource(unselectedId);
        } finally {
            a.recycle();
        }
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * State is derived from the drawable the tick reports, e.g. after setChecked(true) this is
     * true as long as it still matches selectedId.
     */
    public boolean isChecked() {
        return tick.getImageResource() == selectedId;
    }

    public void setChecked(boolean checked) {
        tick.setImageResource(checked ? selectedId : unselectedId);
    }

    /**
     * Flips by rewriting the drawable, so it follows isChecked's comparison.
     */
    public void toggle() {
        setChecked(!isChecked());
    }
}
