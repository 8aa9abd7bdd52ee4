/* Stands in for com.jgoodies.uif.laf.LookChoiceStrategies of the JGoodies UIF framework (not served by any
 * registry): DEFAULT picks the system's look, FIXED_XP always the JGoodies Plastic XP look (Looks 2.2.2). */
package com.jgoodies.uif.laf;

import com.jgoodies.looks.Options;

public final class LookChoiceStrategies {

    public static final LookChoiceStrategies DEFAULT = new LookChoiceStrategies(null);
    public static final LookChoiceStrategies FIXED_XP = new LookChoiceStrategies(Options.PLASTICXP_NAME);

    private final String lookClassName;

    private LookChoiceStrategies(String lookClassName) {
        this.lookClassName = lookClassName;
    }

    /** The class name of the look this strategy chooses. */
    String getLookClassName() {
        return lookClassName != null ? lookClassName : Options.getSystemLookAndFeelClassName();
    }
}
