/*
 * Clips a FrameLayout's drawing, children included, to a rounded shape and strokes a border along
 * the same path. onSizeChanged rebuilds the path whenever the size changes, and draw wraps the
 * normal drawing in that clip, so the path is empty until the first layout gives the view a size.
 */
package com.talnenia.android.japaneseexercise.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout clipped to a circle (a rounded rectangle when not square), with a coloured border.
 */
public class RoundClipFrameLayout extends FrameLayout {
    private final Path clip = new Path();
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundClipFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        border.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels, for example 6 px at density 3. Colour 0 keeps the border
        // transparent until setBorderColor is called.
        border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        border.setColor(0);
        // A layout may otherwise skip draw, and then neither the clip nor the border would appear.
        setWillNotDraw(false);
    }

    public void setBorderColor(int color) {
        border.setColor(color);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // addRoundRect appends to the path, so the old shape is cleared first.
        clip.reset();
        // Half the shorter side: 80x80 gives radius 40, a circle, and 120x60 gives 30, a pill.
        float radius = Math.min(w, h) / 2f;
        clip.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(clip);
        super.draw(canvas);
        canvas.restoreToCount(save);
        // Stroked after the restore, so the clip does not cut away the outer half of the border.
        canvas.drawPath(clip, border);
    }
}
