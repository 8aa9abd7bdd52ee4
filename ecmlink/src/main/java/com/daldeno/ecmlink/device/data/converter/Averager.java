/*
 * Averages a stream of floats in one of three modes, picked by the smoothing value set in reset.
 * Values between 0 and 1 give an exponential blend, 1 and above a fixed-size window, and 0 a
 * running mean of every value. Until reset is first called, smoothing is 0, so next keeps a
 * running mean.
 */
package com.daldeno.ecmlink.device.data.converter;

import java.util.Arrays;

public class Averager  {

    protected float smoothing; // >= 1 = hard (window size), 0 - 1 = soft, 0 = cumulative
    float sum = 0F;
    // for hard smoothing:
    float[] values;
    int index;
    // for cumulative average:
    float count = 0F;
    boolean firstTime = true;

    public void reset(float smoothing) {
        this.smoothing = smoothing;
        this.sum = 0F;
        this.count = 0F;
        this.firstTime = true;
        if (this.smoothing < 0F) {
            throw new IllegalArgumentException("smoothing must greather than or equal to 0");
        }
        // Window sizes above 1 are rounded, so 2.6 gives a window of 3.
        if (this.smoothing > 1F) {
            this.smoothing = Math.round(this.smoothing);
        }
        if (this.smoothing >= 1F) {
            this.values = new float[(int)this.smoothing];
        }
    }

    public float next(float value) {
        if (smoothing > 0F && smoothing < 1F) {
            if (firstTime) {
                sum = value;
                firstTime = false;
            }
            else {
                // Exponential blend: with smoothing 0.5, previous 10 and new value 20, the result
                // is 15. Higher smoothing weights the history more.
                sum = sum * smoothing + (value * (1F - smoothing));
            }
            return sum;
        }
        else if (smoothing >= 1F) {
            // hard smoothing
            if (firstTime) {
                // Filling the window with the first value makes the initial average equal that
                // value instead of ramping up from zero.
                Arrays.fill(values, value);
                index = 0;
                sum = smoothing * value;
                firstTime = false;
            }
            else {
                // Ring buffer: the oldest slot is replaced and the sum corrected. A window of 3
                // holding 5, 5, 5 (sum 15) with new value 8 gives sum 18 and average 6.
                final float drop = values[index];
                // swap the value to drop out and in
                values[index] = value;
                sum += value - drop;
                index++;
                if (index >= smoothing) {
                    index = 0;
                }
            }
            return sum / smoothing;
        }
        else { // smoothing == 0 : infinite smoothing
            sum += value;
            count++;
            return sum / count;
        }
    }
}
