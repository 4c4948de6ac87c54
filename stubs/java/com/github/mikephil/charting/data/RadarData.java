// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay, not served): only the classes and calls
// that the app makes; the chart keeps the radar data it is given and draws it plainly.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.List;

public class RadarData extends ChartData<IRadarDataSet> {
    public RadarData(List<IRadarDataSet> dataSets) {
        super(dataSets);
    }
}
