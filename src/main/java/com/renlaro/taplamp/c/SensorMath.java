package com.renlaro.taplamp.c;

import com.renlaro.taplamp.b.Logger;

//Class for Sensor and event related math
public class SensorMath {
    private static final SensorMath instance = new SensorMath();

    private SensorMath() {

    }

    public static SensorMath getInstance() {
        return instance;
    }

    //Returns sum of the absolute differences: | a - b | + |a1 - b1| + |a2 - b2|
    public float sumAbsDiff(float A[], float B[]) {
        // Only the first three entries are compared, so both arrays need at least three. For
        // {1,2,3} and {0,4,3} the result is 1 + 2 + 0 = 3.
        float res = 0;
        int arraySize = 3;
        for (int i = 0; i < arraySize; i++) {
            res += Math.abs(A[i] - B[i]);
        }
        return res;
    }

    //Copy data from source array to destination array
    public void copyArray(float source[], float dest[]) {
        // If dest is shorter than source, the copy stops at the first out-of-range index and
        // leaves a partial copy; the exception goes only to the no-op logger.
        try {
            int j = 0;
            int size = source.length;
            for (int i = 0; i < size; i++) {
                dest[j] = source[i];
                j++;
            }
        } catch (Exception e) {
            Logger.getInstance().log(e.getMessage());
        }
    }
}
