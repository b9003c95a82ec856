package com.vuforia;

/**
 * Stand-in for the Vuforia engine's image-target tracker (not served by any registry): tracks the
 * targets of the data set activated last.
 */
public class ObjectTracker {

    volatile DataSet active;

    public static int getClassType() {
        return 1;
    }

    public DataSet createDataSet() {
        return new DataSet();
    }

    public boolean activateDataSet(DataSet dataSet) {
        active = dataSet;
        return dataSet != null && dataSet.names != null;
    }
}
