// Stand-in for at.grabner.circleprogress.CircleProgressView (the CircleProgressView library, not
// served on Maven Central): a view that keeps a progress value, draws it as an arc and tells a
// listener of each change. Only what the app calls is here.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    public interface OnProgressChangedListener {
        void onProgressChanged(float value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private volatile float value;
    private float maxValue = 100f;
    private OnProgressChangedListener listener;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8f);
        paint.setColor(0xff2196f3);
    }

    /** May be called from any thread, as the library allows. */
    public void setValue(float value) {
        this.value = value;
        postInvalidate();
        if (listener != null) {
            listener.onProgressChanged(value);
        }
    }

    public float getValue() {
        return value;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bounds.set(8, 8, getWidth() - 8, getHeight() - 8);
        canvas.drawArc(bounds, -90, 360f * Math.min(value, maxValue) / maxValue, false, paint);
    }
}
