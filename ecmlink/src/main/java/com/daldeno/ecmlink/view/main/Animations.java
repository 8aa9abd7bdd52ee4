/*
 * Builds the about box animation by layering moving curtains under a sequence of text paragraphs.
 * Both layers are added to one OverlayedAnimation at time zero, so they play together. The curtain
 * count and speed are drawn at random on each call.
 */
package com.daldeno.ecmlink.view.main;

import com.jgoodies.animation.old.Animation;
import com.jgoodies.animation.old.MovingCurtains;
import com.jgoodies.animation.old.OverlayedAnimation;

import java.util.Random;

/**
 * 	Provides access to nice animations created with the
 *	abstract animation framework.
 */

public final class Animations {

	/**
	 *	Builds the about animation: moving curtains overlaid with
	 *	a sequence of text paragraphs.
	 */
	public static Animation aboutAnimation() {
		// Each row begins with the paragraph's text, where \n breaks the line. The other eight
		// strings are settings that OverlayedAnimation.createDefault reads in that fixed order.
		String[][] layout = new String[][]{
			{"ECMLink", "24", "7000", "1200", "default", "explode", "none", "swing center", "fill"},
            {"Engine management\nthat makes sense", "14", "7000", "1200", "default", "condensed", "none", "center", "fill"},
			{"Air/fuel mixture control", "16", "4000", "1200", "default", "default", "none", "center", "fill"},
			{"Ignition advance control", "16", "4000", "1200", "default", "default", "none", "center", "fill"},
            {"Launch stutterbox", "16", "4000", "1200", "default", "default", "none", "left", "fill"},
            {"No lift to shift", "16", "4000", "1200", "default", "default", "none", "right", "fill"},
			{"Extensive datalogging", "16", "4000", "1200", "default", "explode", "none", "center", "fill"},
            {"MAF compensation", "16", "4500", "1200", "default", "explode", "none", "center", "fill"},
            {"Aftermarket sensor support", "16", "4000", "1200", "default", "none", "none", "swing left", "fill"},
            {"MAF clamping", "16", "4000", "1200", "default", "none", "none", "swing right", "fill"},
			{"Knock warning", "16", "4000", "1200", "default", "condensed", "none", "center", "fill"},
			{"Coolant warning", "16", "4000", "1200", "default", "condensed", "none", "center", "fill"},
            {"Auto connect", "16", "4000", "1200", "default", "condensed", "none", "center", "fill"},
			{"Easy to use", "16", "4000", "1200", "default", "condensed", "none", "center", "fill"},
			{"ECMLink by\nDaldeNo, Inc.", "16", "8000", "1200", "default", "explode", "none", "center", "fill"}};

		// Seeding from the clock makes the curtains differ from one call to the next.
		Random random = new Random(System.currentTimeMillis());
		// nextInt(2) returns 0 or 1, which gives three or four curtains.
		int curtainCount = 3 + random.nextInt(2);
		// nextFloat lies in [0, 1), so the speed falls in [0.5, 0.6). A draw of 0.4, for example,
		// gives 0.54.
		float curtainSpeed = 0.5f + 0.1f * random.nextFloat();
		Animation toplayer = new MovingCurtains(curtainCount, curtainSpeed);
		OverlayedAnimation bottomlayer = new OverlayedAnimation();
		// The curtains are added first with no delay. The text layer is then appended at the same
		// offset.
		bottomlayer.append(toplayer, 0L);

		Animation textLayer = OverlayedAnimation.createDefault(layout);
		bottomlayer.append(textLayer, 0L);
		return bottomlayer;
		}

}
