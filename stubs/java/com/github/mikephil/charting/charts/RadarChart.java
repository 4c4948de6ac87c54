// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay, not served): only the classes and calls
// that the app makes; the chart keeps the radar data it is given and draws it plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

public class RadarChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final XAxis xAxis = new XAxis();
    private final YAxis yAxis = new YAxis();
    private Description description = new Description();
    private boolean rotationEnabled = true;
    private ChartData<IRadarDataSet> data;

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(Description description) { this.description = description; }
    public Description getDescription() { return description; }
    public void setRotationEnabled(boolean enabled) { this.rotationEnabled = enabled; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getYAxis() { return yAxis; }
    public void setData(ChartData<IRadarDataSet> data) { this.data = data; }
    public ChartData<IRadarDataSet> getData() { return data; }

    /** Draws each data set as a polygon over its entries' axes, scaled to the largest value. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy) * 0.8f;
        float max = 1f;
        for (IRadarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) max = Math.max(max, set.getEntryForIndex(i).getValue());
        }
        paint.setStyle(Paint.Style.STROKE);
        for (IRadarDataSet set : data.getDataSets()) {
            int n = set.getEntryCount();
            Path path = new Path();
            for (int i = 0; i < n; i++) {
                RadarEntry entry = set.getEntryForIndex(i);
                double angle = 2 * Math.PI * i / n - Math.PI / 2;
                float r = radius * (entry.getValue() - yAxis.getAxisMinimum()) / max;
                float x = cx + (float) (r * Math.cos(angle)), y = cy + (float) (r * Math.sin(angle));
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(description.getText(), 0, getHeight() - paint.getTextSize(), paint);
    }
}
