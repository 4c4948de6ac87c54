/*
 * FrameLayout that clips its drawing to a speech-balloon outline and can stroke that outline with
 * a border. The outline is a rounded rectangle joined with a triangular arrow at one of twelve
 * positions. The constructor seeds the shape fields from XML attributes. onSizeChanged stores the
 * view bounds and calls updateBalloonPath, which rebuilds the shared clipPath that draw and
 * dispatchDraw clip to. Each setter for a shape field rebuilds the path and invalidates the view.
 * onLayout moves the child whose id was passed to setMainContentId off the arrow margin.
 * Right-to-left layouts mirror both the path and that shift.
 */
package com.talnenia.android.japaneseexercise.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.StyleableIds;

import jp.co.akademia.missionjapanese.R;

public class BalloonView extends FrameLayout {
    /**
     * Chooses between two arrow shapes in updateBalloonPath. INSIDE uses a narrower base (ratio
     * 0.2 against 0.3). For corner origins, INSIDE also moves the tip toward the middle of its
     * side and puts the base on the body's centre line, toward the named corner.
     */
    public enum ArrowDirection {
        /**
         * 矢印をバルーンの外側に配置する
         */
        OUTSIDE(0),

        /**
         * 矢印をバルーンの内側に配置する
         */
        INSIDE(1);

        private final int value;

        ArrowDirection(int value) {
            this.value = value;
        }

        /**
         * Maps a stored int back to its constant. An int with no constant throws
         * IllegalArgumentException, and for an attribute value that exception propagates out of
         * the BalloonView constructor.
         */
        static public ArrowDirection fromValue(final int value) {
            for (final ArrowDirection val : ArrowDirection.values()) {
                if (val.getValue() == value) {
                    return val;
                }
            }
            
            throw new IllegalArgumentException("undefined : " + value);
        }
        
        public int getValue() {
            return value;
        }
    }

    /**
     * Side and position of the arrow. NONE draws no arrow and leaves the body filling the whole
     * view. isTop, isRight, isBottom and isLeft each group the three positions on one side, and
     * all four return false for NONE.
     */
    public enum BalloonOrigin {
        NONE(0),
        TOP_LEFT(1),
        TOP(2),
        TOP_RIGHT(3),
        RIGHT_TOP(4),
        RIGHT(5),
        RIGHT_BOTTOM(6),
        BOTTOM_RIGHT(7),
        BOTTOM(8),
        BOTTOM_LEFT(9),
        LEFT_BOTTOM(10),
        LEFT(11),
        LEFT_TOP(12);

        private final int value;

        BalloonOrigin(int value) {
            this.value = value;
        }

        static public BalloonOrigin fromValue(final int value) {
            for (final BalloonOrigin val : BalloonOrigin.values()) {
                if (val.getValue() == value) {
                    return val;
                }
            }

            throw new IllegalArgumentException("undefined : " + value);
        }

        public int getValue() {
            return value;
        }

        public boolean isTop() {
            return (this == TOP_LEFT || this == TOP || this == TOP_RIGHT);
        }

        public boolean isBottom() {
            return (this == BOTTOM_LEFT || this == BOTTOM || this == BOTTOM_RIGHT);
        }

        public boolean isLeft() {
            return (this == LEFT_TOP || this == LEFT || this == LEFT_BOTTOM);
        }

        public boolean isRight() {
            return (this == RIGHT_TOP || this == RIGHT || this == RIGHT_BOTTOM);
        }
    }
    private final static String TAG = BalloonView.class.getSimpleName();

    private BalloonOrigin balloonOrigin;
    private ArrowDirection arrowDirection;
    /**
     * Arrow length in pixels. The body is inset by this amount on the origin's side, and the arrow
     * tip sits on the view edge there.
     */
    private int balloonArrowHeight;
    private int cornerRadius;
    /**
     * A positive value overrides cornerRadius with a fraction of the body's width and height. The
     * XML default of -1 keeps the fixed cornerRadius in use.
     */
    private float cornerRadiusWeight;
    private float borderWidth;
    private int borderColor;

    /**
     * Union of the arrow and the body. updateBalloonPath rebuilds it, draw and dispatchDraw clip
     * to it, and drawBorder strokes it.
     */
    private final Path clipPath = new Path();
    /**
     * View-local rectangle (0, 0, w, h), set in onSizeChanged and used as the outer limit of the
     * balloon.
     */
    private final RectF bounds = new RectF();

    /**
     * Id of the child that onLayout shifts. Only setMainContentId assigns it, so it stays 0 until
     * that is called.
     */
    private int mainContentId;

    public BalloonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BalloonView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes are read by index from StyleableIds.BalloonView. When the arrow height is not
        // set in XML, it falls back to a dimension resource.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.BalloonView, defStyleAttr, 0);

        cornerRadiusWeight = typedArray.getFloat(4, -1f);
        cornerRadius = typedArray.getDimensionPixelSize(3, 0);
        borderWidth = typedArray.getDimensionPixelSize(6, 0);
        borderColor = typedArray.getColor(5, Color.BLACK);
        balloonOrigin = BalloonOrigin.fromValue(
                typedArray.getInt(2,
                        BalloonOrigin.NONE.getValue()));
        arrowDirection =
                ArrowDirection.fromValue(typedArray.getInt(0,
                        ArrowDirection.OUTSIDE.getValue()));
        balloonArrowHeight = typedArray.getDimensionPixelSize(1,
                context.getResources().getDimensionPixelSize(R.dimen.balloon_view_arrow_height));
        // recycle hands the TypedArray back to the framework, so every value must be read before
        // this line.
        typedArray.recycle();
    }

    /**
     * Draws the given outline twice. First it fills the outline with colour value 0, which is
     * fully transparent. Then, only when borderWidth is positive, it strokes the outline with
     * borderColor. The stroke is centred on the path, so half of its width falls outside the
     * outline.
     */
    private void drawBorder(@NonNull Canvas canvas, @NonNull final Path clippingPath) {
        {
            // バルーン領域のマスク
            final Paint paintmask = new Paint();
            {
                paintmask.setDither(true);
                paintmask.setAntiAlias(true);
                paintmask.setStyle(Paint.Style.FILL);
                paintmask.setColor(Color.alpha(0));
            }
            canvas.drawPath(clippingPath, paintmask);
        }

        if (0 < borderWidth) {
            // バルーンのボーダー
            final Paint paint = new Paint();
            {
                paint.setDither(true);
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.SQUARE);
                // Miter joins keep the arrow tip and the joins sharp, where a rounded join would
                // soften them.
                paint.setStrokeJoin(Paint.Join.MITER);
                paint.setStrokeWidth(borderWidth);
                paint.setColor(borderColor);
            }
            canvas.drawPath(clippingPath, paint);
        }
    }

    /**
     * Rebuilds clipPath from bounds and the shape fields in six steps: inset the body, build the
     * helper rectangles, build the arrow triangle, build the rounded body, join the two and mirror
     * for right-to-left. It reads only bounds, so before the first onSizeChanged it works from an
     * empty rectangle.
     */
    private void updateBalloonPath() {
        final RectF baseRect = new RectF(bounds);

        // バルーンの領域
        if (balloonOrigin.isTop()) {
            baseRect.top += balloonArrowHeight;
        } else if (balloonOrigin.isRight()) {
            baseRect.right -= balloonArrowHeight;
        } else if (balloonOrigin.isBottom()) {
            baseRect.bottom -= balloonArrowHeight;
        } else if (balloonOrigin.isLeft()) {
            baseRect.left += balloonArrowHeight;
        }

        // 矢印の領域
        final RectF arrowRect = new RectF();
        {
            arrowRect.top = baseRect.centerY() - baseRect.height() * 0.2f;
            arrowRect.bottom = baseRect.centerY() + baseRect.height() * 0.2f;
            arrowRect.left = baseRect.centerX() - baseRect.width() * 0.2f;
            arrowRect.right = baseRect.centerX() + baseRect.width() * 0.2f;
        }

        // 矢印接続部の領域
        final RectF arrowContactRect = new RectF();
        {
            final float ratio = 0.1f;
            arrowContactRect.top = baseRect.top + baseRect.height() * ratio;
            arrowContactRect.bottom = baseRect.bottom - baseRect.height() * ratio;
            arrowContactRect.left = baseRect.left + baseRect.width() * ratio;
            arrowContactRect.right = baseRect.right - baseRect.width() * ratio;
        }

        if (arrowDirection == ArrowDirection.INSIDE) {
            final float ratio = 0.45f;
            arrowContactRect.top = baseRect.top + baseRect.height() * ratio;
            arrowContactRect.bottom = baseRect.bottom - baseRect.height() * ratio;
            arrowContactRect.left = baseRect.left + baseRect.width() * ratio;
            arrowContactRect.right = baseRect.right - baseRect.width() * ratio;
        }

        final Path arrowPath = new Path();
        final Path balloonPath = new Path();

        // Sets half the arrow base as a fraction of the body's width (top and bottom origins) or
        // height (left and right origins). For a body 300 wide, OUTSIDE gives a half of 90, so the
        // base spans 60 to 240 around the centre at 150. INSIDE gives a half of 60.
        final float arrowRatio = (arrowDirection == ArrowDirection.INSIDE ? 0.2f : 0.3f);

        // バルーン本体と矢印の流線形
        switch (balloonOrigin) {
            case TOP: {
                final int arrowWidthHalf = (int)(baseRect.width() * arrowRatio);
                arrowPath.moveTo(baseRect.centerX(), baseRect.top - balloonArrowHeight);
                arrowPath.lineTo(baseRect.centerX() + arrowWidthHalf, arrowRect.top);
                arrowPath.lineTo(baseRect.centerX() - arrowWidthHalf, arrowRect.top);
                arrowPath.close();
            }
            break;
            case TOP_RIGHT: {
                final int arrowWidthHalf = (int)(baseRect.width() * arrowRatio);
                arrowPath.moveTo(arrowContactRect.right, baseRect.top - balloonArrowHeight);
                // With INSIDE, the base runs along the body's centre line, starting 10% in from
                // the right edge and running back by twice the half-width. Example: a body 300
                // wide from x 0, with top 30 and height 170, gives a tip at (165, 0) and a base
                // from x 270 to 150 at y 115. OUTSIDE keeps the centred base and only moves the
                // tip to the right.
                if (arrowDirection == ArrowDirection.INSIDE) {
                    arrowPath.lineTo(baseRect.right - baseRect.width() * 0.1f, arrowRect.centerY());
                    arrowPath.lineTo(baseRect.right - baseRect.width() * 0.1f - arrowWidthHalf * 2, arrowRect.centerY());
                } else {
                    arrowPath.lineTo(baseRect.centerX() + arrowWidthHalf, arrowRect.top);
                    arrowPath.lineTo(baseRect.centerX() - arrowWidthHalf, arrowRect.top);
                }
                arrowPath.close();
            }
            break;
            case TOP_LEFT: {
                final int arrowWidthHalf = (int)(baseRect.width() * arrowRatio);
                arrowPath.moveTo(arrowContactRect.left, baseRect.top - balloonArrowHeight);
                if (arrowDirection == ArrowDirection.INSIDE) {
                    arrowPath.lineTo(baseRect.left + baseRect.width() * 0.1f + arrowWidthHalf * 2, arrowRect.centerY());
                    arrowPath.lineTo(baseRect.left + baseRect.width() * 0.1f, arrowRect.centerY());
                } else {
                    arrowPath.lineTo(baseRect.centerX() + arrowWidthHalf, arrowRect.top);
                    arrowPath.lineTo(baseRect.centerX() - arrowWidthHalf, arrowRect.top);
                }
                arrowPath.close();
            }
            break;
            case RIGHT: {
                // Same scheme turned on its side: the half-size comes from the body height and the
                // base is vertical on arrowRect's right edge.
                final int arrowHeightHalf = (int)(baseRect.height() * arrowRatio);

                arrowPath.moveTo(baseRect.right + balloonArrowHeight, baseRect.centerY());
                arrowPath.lineTo(arrowRect.right, baseRect.centerY() + arrowHeightHalf);
                arrowPath.lineTo(arrowRect.right, baseRect.centerY() - arrowHeightHalf);
                arrowPath.close();
            }
            break;
            case RIGHT_BOTTOM: {
                final int arrowHeightHalf = (int)(baseRect.height() * arrowRatio);
                arrowPath.moveTo(baseRect.right + balloonArrowHeight, arrowContactRect.bottom);
                // Mirrors the INSIDE corner scheme vertically. The base stands on arrowRect's
                // centre x, starting 10% above the body bottom and running up by twice the
                // half-height.
                if (arrowDirection == ArrowDirection.INSIDE) {
                    arrowPath.lineTo(arrowRect.centerX(), baseRect.bottom - baseRect.height() * 0.1f);
                    arrowPath.lineTo(arrowRect.centerX(), baseRect.bottom - baseRect.height() * 0.1f - arrowHeightHalf * 2);
                } else {
                    arrowPath.lineTo(arrowRect.right, baseRect.centerY() + arrowHeightHalf);
                    arrowPath.lineTo(arrowRect.right, baseRect.centerY() - arrowHeightHalf);
                }
                arrowPath.close();
            }
            break;
            case RIGHT_TOP: {
                final int arrowHeightHalf = (int)(baseRect.height() * arrowRatio);
                arrowPath.moveTo(baseRect.right + balloonArrowHeight, arrowContactRect.top);
                if (arrowDirection == ArrowDirection.INSIDE) {
                    arrowPath.lineTo(arrowRect.centerX(), baseRect.top + baseRect.height() * 0.1f + arrowHeightHalf * 2);
                    arrowPath.lineTo(arrowRect.centerX(), baseRect.top + baseRect.height() * 0.1f);
                } else {
                    arrowPath.lineTo(arrowRect.right, baseRect.centerY() + arrowHeightHalf);
                    arrowPath.lineTo(arrowRect.right, baseRect.centerY() - arrowHeightHalf);
                }
                arrowPath.close();
            }
            break;
            case BOTTOM: {
                final int arrowWidthHalf = (int)(baseRect.width() * arrowRatio);
                arrowPath.moveTo(baseRect.centerX(), baseRect.bottom + balloonArrowHeight);
                arrowPath.lineTo(baseRect.centerX() - arrowWidthHalf, arrowRect.bottom);
                arrowPath.lineTo(baseRect.centerX() + arrowWidthHalf, arrowRect.bottom);
                arrowPath.close();
            }
            break;
            case BOTTOM_RIGHT: {
                // Bottom origins use the top scheme flipped: the tip is below the body at the
                // view's bottom edge, and the OUTSIDE base is on arrowRect's bottom edge.
                final int arrowWidthHalf = (int)(baseRect.width() * arrowRatio);
                arrowPath.moveTo(arrowContactRect.right, baseRect.bottom + balloonArrowHeight);
                if (arrowDirection == ArrowDirection.INSIDE) {
                    arrowPath.lineTo(baseRect.right - baseRect.width() * 0.1f - arrowWidthHalf * 2, arrowRect.centerY());
                    arrowPath.lineTo(baseRect.right - baseRect.width() * 0.1f, arrowRect.centerY());
                } else {
                    arrowPath.lineTo(baseRect.centerX() - arrowWidthHalf, arrowRect.bottom);
                    arrowPath.lineTo(baseRect.centerX() + arrowWidthHalf, arrowRect.bottom);
                }
                arrowPath.close();
            }
            break;
            case BOTTOM_LEFT: {
                final int arrowWidthHalf = (int)(baseRect.width() * arrowRatio);
                arrowPath.moveTo(arrowContactRect.left, baseRect.bottom + balloonArrowHeight);
                if (arrowDirection == ArrowDirection.INSIDE) {
                    arrowPath.lineTo(baseRect.left + baseRect.width() * 0.1f, arrowRect.centerY());
                    arrowPath.lineTo(baseRect.left + baseRect.width() * 0.1f + arrowWidthHalf * 2, arrowRect.centerY());
                } else {
                    arrowPath.lineTo(baseRect.centerX() - arrowWidthHalf, arrowRect.bottom);
                    arrowPath.lineTo(baseRect.centerX() + arrowWidthHalf, arrowRect.bottom);
                }
                arrowPath.close();
            }
            break;
            case LEFT: {
                // Left origins mirror the right ones: the tip is at the view's left edge and the
                // OUTSIDE base is on arrowRect's left edge.
                final int arrowHeightHalf = (int)(baseRect.height() * arrowRatio);

                arrowPath.moveTo(baseRect.left - balloonArrowHeight, baseRect.centerY());
                arrowPath.lineTo(arrowRect.left, baseRect.centerY() - arrowHeightHalf);
                arrowPath.lineTo(arrowRect.left, baseRect.centerY() + arrowHeightHalf);
                arrowPath.close();
            }
            break;
            case LEFT_BOTTOM: {
                final int arrowHeightHalf = (int)(baseRect.height() * arrowRatio);
                arrowPath.moveTo(baseRect.left - balloonArrowHeight, arrowContactRect.bottom);
                if (arrowDirection == ArrowDirection.INSIDE) {
                    arrowPath.lineTo(arrowRect.centerX(), baseRect.bottom - baseRect.height() * 0.1f - arrowHeightHalf * 2);
                    arrowPath.lineTo(arrowRect.centerX(), baseRect.bottom - baseRect.height() * 0.1f);
                } else {
                    arrowPath.lineTo(arrowRect.left, baseRect.centerY() - arrowHeightHalf);
                    arrowPath.lineTo(arrowRect.left, baseRect.centerY() + arrowHeightHalf);
                }
                arrowPath.close();
            }
            break;
            case LEFT_TOP: {
                final int arrowHeightHalf = (int)(baseRect.height() * arrowRatio);
                arrowPath.moveTo(baseRect.left - balloonArrowHeight, arrowContactRect.top);
                if (arrowDirection == ArrowDirection.INSIDE) {
                    arrowPath.lineTo(arrowRect.centerX(), baseRect.top + baseRect.height() * 0.1f);
                    arrowPath.lineTo(arrowRect.centerX(), baseRect.top + baseRect.height() * 0.1f + arrowHeightHalf * 2);
                } else {
                    arrowPath.lineTo(arrowRect.left, baseRect.centerY() - arrowHeightHalf);
                    arrowPath.lineTo(arrowRect.left, baseRect.centerY() + arrowHeightHalf);
                }
                arrowPath.close();
            }
            break;
            case NONE:
            default:
                break;
        }

        // Uses the fixed radius by default. A positive weight replaces it with fractions of the
        // body size, truncated to int. Example: a body of 300x170 with weight 0.1 gives (30, 17),
        // so the corners become elliptical.
        float cornerRadiusX = cornerRadius;
        float cornerRadiusY = cornerRadius;

        if (0.0f < cornerRadiusWeight) {
            cornerRadiusX = (int)(baseRect.width() * cornerRadiusWeight);
            cornerRadiusY = (int)(baseRect.height() * cornerRadiusWeight);

            Log.d(TAG, String.format("corner (x, y) = (%d, %d)  [%f, %f]",
                    (int)cornerRadiusX, (int)cornerRadiusY, baseRect.width(), baseRect.height()));
        }

        // 角丸バルーン
        balloonPath.moveTo(baseRect.left, baseRect.top + cornerRadiusY);
        // Traces the body clockwise, starting on the left edge just below the top-left corner.
        // Each corner arc turns a quarter inside a box twice the radii in size. arcTo joins each
        // arc to the current point with a straight line. An arc is skipped when its radius is 0,
        // which leaves a square corner.
        if (0 < cornerRadiusY) {
            balloonPath.arcTo(new RectF(
                    baseRect.left, baseRect.top,
                    baseRect.left + cornerRadiusX * 2,
                    baseRect.top + cornerRadiusY * 2),
                    180, 90);
        }
        balloonPath.lineTo(baseRect.right - cornerRadiusX, baseRect.top);
        if (0 < cornerRadiusX) {
            balloonPath.arcTo(new RectF(
                    baseRect.right - cornerRadiusX * 2,
                    baseRect.top,
                    baseRect.right,
                    baseRect.top + cornerRadiusY * 2),
                    270, 90);
        }
        balloonPath.lineTo(baseRect.right, baseRect.bottom - cornerRadiusY);
        if (0 < cornerRadiusY) {
            balloonPath.arcTo(new RectF(
                    baseRect.right - cornerRadiusX * 2,
                    baseRect.bottom - cornerRadiusY * 2,
                    baseRect.right,
                    baseRect.bottom), 0, 90);
        }
        balloonPath.lineTo(baseRect.left + cornerRadiusX, baseRect.bottom);
        if (0 < cornerRadiusX) {
            balloonPath.arcTo(new RectF(
                    baseRect.left,
                    baseRect.bottom - cornerRadiusY * 2,
                    baseRect.left + cornerRadiusX * 2,
                    baseRect.bottom), 90, 90);
        }
        balloonPath.close();

        // Cleared first because the same clipPath object is reused on every rebuild. op then
        // stores the union of the arrow and body paths in it.
        clipPath.reset();
        clipPath.op(arrowPath, balloonPath, Path.Op.UNION);// 矢印と長方形を合成

        final Configuration configuration = getResources().getConfiguration();
        // Flips horizontally around the view centre so the arrow moves to the mirrored side in
        // right-to-left layouts.
        if (configuration.getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            final Matrix mirrorMatrix = new Matrix();
            // The y scale is 1, so the y pivot has no effect. For a 300-wide view, x maps to 300 −
            // x.
            mirrorMatrix.setScale(-1, 1, bounds.centerX(), baseRect.centerY());
            clipPath.transform(mirrorMatrix);
        }
    }

    /**
     * Children are drawn inside the balloon clip. The clip is then restored and the border is
     * drawn last, so it lies on top of the children.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saveCount;

        saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);

        drawBorder(canvas, clipPath);
    }

    /**
     * Clips the view's own drawing, such as its background, to the same outline. save and
     * restoreToCount keep that clip from carrying over to later drawing on the shared canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        int saveCount;

        saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    public ArrowDirection getArrowDirection() {
        return arrowDirection;
    }

    public int getBalloonArrowHeight() {
        return balloonArrowHeight;
    }

    public BalloonOrigin getBalloonOrigin() {
        return balloonOrigin;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public float getCornerRadiusWeight() {
        return cornerRadiusWeight;
    }

    public int getMainContentId() {
        return mainContentId;
    }

    /**
     * After FrameLayout has placed the children, moves the main child by the arrow height. Both
     * edges move together, so the child keeps its size. Example: with origin TOP and an arrow
     * height of 30, a child at (0, 0, 300, 170) moves to (0, 30, 300, 200). If no child has the
     * id, FrameLayout's placement stands.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        final View mainContent = findViewById(mainContentId);
        if (mainContent == null) {
            return;
        }

        int frameLeft = mainContent.getLeft();
        int frameTop = mainContent.getTop();
        int frameRight = mainContent.getRight();
        int frameBottom = mainContent.getBottom();

        // Left and top origins shift the child off the arrow margin by the arrow height. Right and
        // bottom origins leave it in place. Right-to-left layouts mirror the balloon, so there a
        // right origin has its arrow margin on the left.
        final boolean mirrored = getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        if (mirrored ? balloonOrigin.isRight() : balloonOrigin.isLeft()) {
            frameLeft += balloonArrowHeight;
            frameRight += balloonArrowHeight;
        } else if (balloonOrigin.isRight()) {
        } else if (balloonOrigin.isTop()) {
            frameTop += balloonArrowHeight;
            frameBottom += balloonArrowHeight;
        } else if (balloonOrigin.isBottom()) {
        }

        mainContent.layout(frameLeft, frameTop, frameRight, frameBottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Every size change resets bounds and rebuilds the outline, so the clip always matches the
        // current view size.
        bounds.set(0.0f, 0.0f, w, h);
        updateBalloonPath();
    }

    /**
     * Each setter returns early when the value is unchanged, which skips the path rebuild and the
     * redraw. Otherwise it stores the value, rebuilds clipPath and invalidates the view.
     */
    public void setArrowDirection(ArrowDirection arrowDirection) {
        if (this.arrowDirection == arrowDirection) {
            return;
        }

        this.arrowDirection = arrowDirection;
        updateBalloonPath();
        invalidate();
    }

    public void setBalloonArrowHeight(int balloonArrowHeight) {
        if (this.balloonArrowHeight == balloonArrowHeight) {
            return;
        }

        this.balloonArrowHeight = balloonArrowHeight;
        updateBalloonPath();
        invalidate();
    }

    public void setBalloonOrigin(BalloonOrigin balloonOrigin) {
        if (this.balloonOrigin == balloonOrigin) {
            return;
        }

        this.balloonOrigin = balloonOrigin;
        updateBalloonPath();
        invalidate();
    }

    /**
     * Border settings are read only by drawBorder at draw time. This setter still goes through the
     * same rebuild and invalidate sequence.
     */
    public void setBorderColor(int borderColor) {
        if (this.borderColor == borderColor) {
            return;
        }

        this.borderColor = borderColor;
        updateBalloonPath();
        invalidate();
    }

    public void setBorderWidth(float borderWidth) {
        if (this.borderWidth == borderWidth) {
            return;
        }

        this.borderWidth = borderWidth;
        updateBalloonPath();
        invalidate();
    }

    public void setCornerRadius(int cornerRadius) {
        if (this.cornerRadius == cornerRadius) {
            return;
        }

        this.cornerRadius = cornerRadius;
        updateBalloonPath();
        invalidate();
    }

    public void setCornerRadiusWeight(float cornerRadiusWeight) {
        if (this.cornerRadiusWeight == cornerRadiusWeight) {
            return;
        }

        this.cornerRadiusWeight = cornerRadiusWeight;
        updateBalloonPath();
        invalidate();
    }

    /**
     * Requests no layout, so the new id takes effect at the next layout pass.
     */
    public void setMainContentId(int mainContentId) {
        this.mainContentId = mainContentId;
    }
}
