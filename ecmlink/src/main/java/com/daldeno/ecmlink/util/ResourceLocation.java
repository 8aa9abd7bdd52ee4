package com.daldeno.ecmlink.util;

/**
 * A resource found by ResourceLocator, named as ResourceBundle.getBundle expects it: the dotted
 * package, then the base name without suffix and locale, e.g. "a.b.Loc95v3".
 */
public class ResourceLocation {

	/**
	 * Equal names stand for one resource. ResourceLocator keys its results on this name.
	 */
	private final String resourceName;

	public ResourceLocation(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getResourceName() {
		return resourceName;
	}
}
