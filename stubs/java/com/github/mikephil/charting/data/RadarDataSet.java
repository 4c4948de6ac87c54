// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay, not served): only the classes and calls
// that the app makes; the chart keeps the radar data it is given and draws it plainly.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.ArrayList;
import java.util.List;

public class RadarDataSet implements IRadarDataSet {
    private final List<RadarEntry> entries;
    private final String label;
    private int color = 0xFF000000;
    private int fillColor;
    private int fillAlpha = 85;
    private boolean drawFilled;
    private float lineWidth = 1f;

    public RadarDataSet(List<RadarEntry> entries, String label) {
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    public void setColor(int color) { this.color = color; }
    public void setFillColor(int color) { this.fillColor = color; }
    public void setDrawFilled(boolean filled) { this.drawFilled = filled; }
    public void setFillAlpha(int alpha) { this.fillAlpha = alpha; }
    public void setLineWidth(float width) { this.lineWidth = width; }
    public void setDrawHighlightCircleEnabled(boolean enabled) {}
    public void setDrawHighlightIndicators(boolean enabled) {}

    public int getFillColor() { return fillColor; }
    public int getFillAlpha() { return fillAlpha; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
    public float getLineWidth() { return lineWidth; }

    @Override public int getEntryCount() { return entries.size(); }
    @Override public RadarEntry getEntryForIndex(int index) { return entries.get(index); }
    @Override public String getLabel() { return label; }
    @Override public int getColor() { return color; }
}
