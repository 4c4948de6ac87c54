// Stand-in for MPAndroidChart (PhilJay, 3.0.x API; not served on Maven Central): only what the
// app calls, under the library's own names.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
