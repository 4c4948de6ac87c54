// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay, not served): only the classes and calls
// that the app makes; the chart keeps the radar data it is given and draws it plainly.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T> {
    protected final List<T> dataSets;
    private float valueTextSize = 10f;
    private boolean drawValues = true;
    private int valueTextColor = 0xFF000000;

    protected ChartData(List<T> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
    }

    public List<T> getDataSets() { return dataSets; }
    public void setValueTextSize(float size) { this.valueTextSize = size; }
    public void setDrawValues(boolean draw) { this.drawValues = draw; }
    public void setValueTextColor(int color) { this.valueTextColor = color; }
    public float getValueTextSize() { return valueTextSize; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public int getValueTextColor() { return valueTextColor; }
}
