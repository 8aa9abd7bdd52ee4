/*
 * Turns a Font into "family,size" text for display; Dialog at size 12 becomes "Dialog,12".
 * unfilter hands the text back unchanged.
 */
package com.daldeno.ecmlink.device.data.prefsedit;

import com.daldeno.ecmlink.util.model.ObjectFilter;

import java.awt.Font;

public class Font2TextFilter
	implements ObjectFilter {

	@Override
	public Object filter(Object o) {
		Font f = (Font) o;
		StringBuffer buf = new StringBuffer();
		buf.append(f.getFamily());
		buf.append(',');
		buf.append(f.getSize());
		return buf.toString();
	}

	@Override
	public Object unfilter(Object oldT, Object newS) throws Exception {
		return newS;
	}

}
