package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8Field;

public class MAFClampPntField extends Float8Field {
    public static final String PROPERTYNAME_USE_MDP= "useMDP";
    public static final String PROPERTYNAME_CLAMP_ENABLE= "clampEnable";

    /**
     * These mirror the two state bits of the last raw value that was decoded.
     */
    Boolean useMDP= Boolean.FALSE;
    Boolean clampEnable= Boolean.FALSE;

    public MAFClampPntField() {
        this(1200.0f,3150.0f);
    }
    public MAFClampPntField(float minValue, float maxValue) {
        super(25.0f, minValue, maxValue, 0.0f);
	}

	/**
	 * @return the useMDP
	 */
	public Boolean getUseMDP() {
		return useMDP;
	}

	/**
	 * @param useMDP the useMDP to set
	 */
	public void setUseMDP(Boolean useMDP) {
		Boolean oldUseMDP= this.useMDP;
		this.useMDP = useMDP;
		firePropertyChange(PROPERTYNAME_USE_MDP,oldUseMDP,this.useMDP);
	}

	/**
	 * @return the clampEnable
	 */
	public Boolean getClampEnable() {
		return clampEnable;
	}

	/**
	 * @param clampEnable the clampEnable to set
	 */
	public void setClampEnable(Boolean clampEnable) {
		Boolean oldClampEnable= this.clampEnable;
		this.clampEnable = clampEnable;
		firePropertyChange(PROPERTYNAME_CLAMP_ENABLE,oldClampEnable,this.clampEnable);
	}

    /**
     * Moves by two raw counts because bit 0 is a state bit; one count would leave the value
     * unchanged.
     */
    public Float nextStepValue(Float value) {
        float newValue= super.convertFromRawValue(super.convertToRawValue(value)+2);
        return(new Float(newValue));
    }

    /**
     * Equal only when the base fields and both state flags match; any non-MAFClampPntField gives
     * false.
     */
    public boolean equals(Object obj) {
        boolean result= super.equals(obj);
        if (result && obj instanceof MAFClampPntField) {
        	MAFClampPntField clampField= (MAFClampPntField)obj;
        	result= (clampField.useMDP.equals(useMDP) &&
        			clampField.clampEnable.equals(clampEnable));
        } else {
        	result= false;
        }
        return result;
    }

    public Float previousStepValue(Float value) {
        float newValue= super.convertFromRawValue(super.convertToRawValue(value)-2);
        return(new Float(newValue));
    }

	/**
	 *Bit 0 and bit 7 of the raw value are state bits, so the clamp point
	 *moves in steps of two raw values.
	 */
	public int convertToRawValue(float value) {
		int result= super.convertToRawValue(value);
		// strip bit 0 which is the MAP DP state, and bit 7 which is the clamp enable bit and 
		// replace original with current user state values.
		result= result & 0x7e;
		result|= (useMDP.booleanValue())?0x01:0;
		result|= (clampEnable.booleanValue())?0x80:0;
		return(result);
	}

	/**
	 * Decoding sets both flags and fires change events, so reading a value has side effects on
	 * this field.
	 */
	public float convertFromRawValue(int rawValue) {
		setClampEnable(new Boolean((rawValue & 0x80)==0x80));
		setUseMDP(new Boolean((rawValue & 0x01)==0x01));
		return super.convertFromRawValue(rawValue & 0x7e);
	}
    
}
