/*
 * Draws a circular progress ring: first a full background circle, then a coloured arc clockwise
 * from the top whose sweep is ratio times 360 degrees. The value given to setRadius is used as
 * both the width and the height of the drawing square. Until that value is set, onDraw only logs
 * and draws nothing. Neither setter requests a redraw, so the caller must trigger one.
 */
package com.pririvik.app.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.pririvik.app.R;
import com.pririvik.app.util.Utils;

public class ProgressView extends View {

    private Float widthHeight;
    private RectF rectF;
    private Paint paint;
    private float ratio;

    public ProgressView(Context context) {
        super(context);

        init();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        // Null means no size has been given yet.
        widthHeight = null;

        rectF = new RectF();

        paint = new Paint();
        // The 4.5dp stroke is shared by the background circle and the progress arc; only the
        // colour changes between the two draws.
        paint.setStrokeWidth(Utils.convertDpToPixel(4.5f));
        paint.setStyle(Paint.Style.STROKE);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public void setRadius(Float widthHeight) {
        this.widthHeight = widthHeight;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (widthHeight == null) {
            Log.d("ProgressView", "Width cannot be null.");
            return;
        }

        super.onDraw(canvas);

        int dif = Utils.convertDpToPixel(3);

        // The 3dp inset on each side keeps the thick stroke inside the square; if 3dp converts to
        // 9px, a widthHeight of 100 gives a rectangle from 9 to 91.
        rectF.set(dif, dif, widthHeight - dif, widthHeight - dif);
        paint.setColor(ContextCompat
                .getColor(getContext(), R.color.progress_background));
        // A start angle of -90 is 12 o'clock, and a sweep of 360 draws the full background ring.
        canvas.drawArc(rectF, -90, 360, false, paint);

        // The ratio is not clamped here, so for example 0.25 sweeps 90 degrees.
        final float angle = 360.0f * ratio;
        paint.setColor(Utils.getProgressColor(ratio));
        canvas.drawArc(rectF, -90, angle, false, paint);
    }

}
