package com.pririvik.app.ui.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.pririvik.app.R;

/**
 * Filled rectangle of the size given to setArea, drawn from the view's top-left corner. FrequencyBar
 * moves it under the selected option as a highlight. Nothing is drawn until setArea is called.
 */
public class Rectangle extends View {

    private final Paint paint = new Paint();
    private int areaWidth;
    private int areaHeight;

    public Rectangle(Context context) {
        super(context);
        paint.setColor(ContextCompat.getColor(context, R.color.green_pririvik));
    }

    public Rectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.green_pririvik));
    }

    public Rectangle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(ContextCompat.getColor(context, R.color.green_pririvik));
    }

    /**
     * Sizes in pixels. A wrap_content view takes this size at the next layout.
     */
    public void setArea(int width, int height) {
        areaWidth = width;
        areaHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(areaWidth, widthMeasureSpec), resolveSize(areaHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, areaWidth, areaHeight, paint);
    }
}
