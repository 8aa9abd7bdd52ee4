/*
 * Pairs an optional heading with the list of EditPref rows that addPrefsSection lays out under it.
 * A null list is replaced by the shared empty list, so iteration needs no null check.
 */
package com.daldeno.ecmlink.device.data.prefsedit;

import java.util.Collections;
import java.util.List;

public class EditPrefsSection {

	private String headingText;
	private List editPrefs;

	public EditPrefsSection(String headingText, List editPrefs) {
		this.headingText = headingText;
		if (editPrefs == null) {
			// Collections.EMPTY_LIST is immutable, so adding to the list of such a section throws.
			this.editPrefs = Collections.EMPTY_LIST;
		} else {
			this.editPrefs = editPrefs;
		}
	}

	public String getHeadingText() {
		return headingText;
	}

	public void setHeadingText(String headingText) {
		this.headingText = headingText;
	}

	public List getEditPrefs() {
		return editPrefs;
	}

	public void setEditPrefs(List editPrefs) {
		this.editPrefs = editPrefs;
	}

	/**
	 * Two sections are equal when their headings match, whatever rows they hold.
	 */
	@Override
	public boolean equals(Object o) {
		return headingText.equals( ((EditPrefsSection) o).headingText );
	}

}
