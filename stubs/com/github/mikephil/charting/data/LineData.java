// Stand-in for com.github.mikephil.charting.data.LineData (MPAndroidChart 2.x): the x labels, a line and how its values are written.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.List;

public class LineData {
    private final List<String> xVals;
    private final LineDataSet dataSet;
    private PercentFormatter valueFormatter;

    public LineData(List<String> xVals, LineDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public LineDataSet getDataSetByIndex(int index) {
        return (index == 0) ? dataSet : null;
    }

    /**
     * Only stored; the library's applies the formatter to every data set.
     */
    public void setValueFormatter(PercentFormatter formatter) {
        valueFormatter = formatter;
    }
}
