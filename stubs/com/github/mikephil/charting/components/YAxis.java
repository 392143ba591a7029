// Stand-in for com.github.mikephil.charting.components.YAxis (MPAndroidChart 2.x): a value axis and its range.
package com.github.mikephil.charting.components;

public class YAxis {
    private float axisMinValue;
    private float axisMaxValue;

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    public float getAxisMaxValue() {
        return axisMaxValue;
    }
}
