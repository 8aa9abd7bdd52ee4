/*
 * Moving-average converter over one input, handing each value to its own Averager. The smoothing
 * setting is read once at construction, with a default of 1. It is applied each time loopReset
 * resets the averager, so the mode and window take effect and the history is cleared at every
 * reset.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;

/**
 * Calculates moving average.
 */
public class Average extends Converter {

    private static final String PROP_NAME_SMOOTHING = "converter.smoothing"; // >= 1 = hard (window size), 0 - 1 = soft, 0 = cumulative

    /**
     * Created per instance, so a copy keeps the smoothing value but starts with empty averaging
     * state.
     */
    protected final Averager avg = new Averager();

    protected float smoothing;

    public Average(final DataObject desc) {
        super(desc.getNodeKey(), 1);
        smoothing = desc.getFloat(PROP_NAME_SMOOTHING, new Float(1F)).floatValue();
    }

    protected Average(Average toCopy) {
        super( toCopy );
        smoothing = toCopy.smoothing;
    }

    @Override
    public Converter createCopy() {
        return new Average(this);
    }

    @Override
    protected float convert(double flexDouble) {
        return avg.next(inputBin[0]);
    }

    @Override
    public void loopReset(final DataPreferences dataPrefs) {
        avg.reset(smoothing);
    }

}
