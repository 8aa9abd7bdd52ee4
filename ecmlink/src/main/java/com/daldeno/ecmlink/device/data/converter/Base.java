/*
 * Configurable single-input converter whose parameters come from properties of the data object.
 * The steps are optional clipping on the input, an optional integer bit mask, an offset and scale,
 * an optional reciprocal against a dividend and a final output offset. receiveInput runs these
 * steps itself in a fixed order, and subclasses may add a step through _convert before the output
 * offset is added. loopReset is left for subclasses to load preferences. All settings are final,
 * so a copy carries the same configuration.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;

public class Base extends Converter {

    private static final String PROP_NAME_XOFFSET = "converter.xoffset";
    private static final String PROP_NAME_XCLIP_MIN = "converter.xclip.min";
    private static final String PROP_NAME_XCLIP_MIN_YVAL = "converter.xclip.min.yval";
    private static final String PROP_NAME_XCLIP_MAX = "converter.xclip.max";
    private static final String PROP_NAME_XCLIP_MAX_YVAL = "converter.xclip.max.yval";
    private static final String PROP_NAME_XMASK = "converter.xmask";
    private static final String PROP_NAME_DIVIDEND = "converter.dividend";
    private static final String PROP_NAME_DIVISOR = "converter.divisor";
    private static final String PROP_NAME_FACTOR = "converter.factor";
    private static final String PROP_NAME_YOFFSET = "converter.yoffset";

    /**
     * Nullable Float fields mark optional steps: null disables the step, and the matching
     * primitive holds the value in use.
     */
    protected final float xoffset;
    protected final float factor;
    protected final float yoffset;
    protected final Float xclipmin;
    protected final Float xclipminyval;
    protected final Float xmask;
    protected final Float xclipmax;
    protected final Float xclipmaxyval;
    protected final float xclipminValue;
    protected final float xclipmaxValue;
    protected final Float dividend;
    protected final float dividendValue;

    // defaults
    private static final Float ZERO = new Float(0F);
    private static final Float ONE = new Float(1F);

    public Base(final DataObject desc) {
        super(desc.getNodeKey(), 1);

        xoffset = desc.getFloat(PROP_NAME_XOFFSET, ZERO).floatValue();
        yoffset = desc.getFloat(PROP_NAME_YOFFSET, ZERO).floatValue();
        // The divisor is only folded into factor; factor 5 with divisor 2 stores 2.5.
        float divisor = desc.getFloat(PROP_NAME_DIVISOR, ONE).floatValue();
        if (divisor == 0F) {
            throw new IllegalArgumentException("Divisor can't be zero");
        }
        factor = desc.getFloat(PROP_NAME_FACTOR, ONE).floatValue() / divisor;
        // A null from these reads turns the matching step off in receiveInput.
        dividend = desc.getFloat(PROP_NAME_DIVIDEND);
        dividendValue = dividend == null ? 0F : dividend.floatValue();
        xclipmin = desc.getFloat(PROP_NAME_XCLIP_MIN);
        xclipminValue = xclipmin == null ? Float.MIN_VALUE : xclipmin.floatValue();
        xclipminyval = desc.getFloat(PROP_NAME_XCLIP_MIN_YVAL);
        xclipmax = desc.getFloat(PROP_NAME_XCLIP_MAX);
        xclipmaxValue = xclipmax == null ? Float.MAX_VALUE : xclipmax.floatValue();
        xclipmaxyval = desc.getFloat(PROP_NAME_XCLIP_MAX_YVAL);
        xmask = desc.getFloat(PROP_NAME_XMASK);
    }

    protected Base(final Base toCopy) {
        super(toCopy);

        xoffset = toCopy.xoffset;
        yoffset = toCopy.yoffset;
        factor = toCopy.factor;
        dividend = toCopy.dividend;
        dividendValue = toCopy.dividendValue;
        xclipmin = toCopy.xclipmin;
        xclipminValue = toCopy.xclipminValue;
        xclipminyval = toCopy.xclipminyval;
        xclipmax = toCopy.xclipmax;
        xclipmaxValue = toCopy.xclipmaxValue;
        xclipmaxyval = toCopy.xclipmaxyval;
        xmask = toCopy.xmask;
    }

    @Override
    public Converter createCopy() {
        return new Base(this);
    }

    /**
     * Subclasses can override to do additional conversion after x to y conversion is done
     * @param flexDouble value passed to receiveInput
     * @param value y value after x to y conversion
     * @return final y value
     */
    protected float _convert(double flexDouble, float value) {
        return value;
    }

    @Override
    public void loopReset(DataPreferences dataPrefs) {
        // subclasses can override to load prefs
    }

    @Override
    protected float convert(double flexDouble) { // never called
        return Float.MIN_VALUE;
    }

    @Override
    public float receiveInput(final double flexDouble, final float valueIn, final int freq) {
        float value = valueIn;
        // Clipping at the minimum: if a fixed y value is configured it is returned as is, skipping
        // the mask, scaling, _convert and yoffset. Otherwise the input is pinned to the bound and
        // processing goes on.
        if (xclipmin != null && value <= xclipminValue) {
            if (xclipminyval != null) {
                return xclipminyval;
            }
            value = xclipminValue;
        }
        // Same rule at the maximum, checked after the minimum, so a value already pinned is
        // compared again.
        if (xclipmax != null && value >= xclipmaxValue) {
            if (xclipmaxyval != null) {
                return xclipmaxyval;
            }
            value = xclipmaxValue;
        }
        // The input is truncated toward zero before masking; 300.7 with mask 255 gives 300 & 255 =
        // 44.
        if (xmask != null) {
            // xmask
            final int mask = xmask.intValue();
            final int ival = (int)value;
            value = ival & mask;
        }
        // Example: xoffset -40, factor 1 and divisor 2 turn 100 into (100 - 40) * 0.5 = 30.
        value = (value + xoffset) * factor;
        // With a dividend the scaled value becomes the denominator: dividend 600 turns 30 into 20.
        if (dividend != null) {
            // A zero denominator yields Float.MAX_VALUE for a non-negative dividend and
            // Float.MIN_VALUE for a negative one.
            if (value == 0F) {
                // avoid division by zero
                if (dividendValue < 0F) {
                    value = Float.MIN_VALUE;
                }
                else {
                    value = Float.MAX_VALUE;
                }
            }
            else {
                value = dividendValue / value;
            }
        }
        // The subclass hook sees the value after division, and yoffset is added last.
        return _convert(flexDouble, value) + yoffset;
    }
}
