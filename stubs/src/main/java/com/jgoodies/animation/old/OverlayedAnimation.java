/* Stands in for com.jgoodies.animation.old.OverlayedAnimation of the old JGoodies animation framework (not served
 * by any registry), written from its caller ecmlink view/main/Animations.java: layers painted over each other
 * in the order appended, and createDefault's text layer - paragraphs shown one after another, with their
 * effects, timing and text drawing done by the served com.jgoodies:animation:1.2.0. */
package com.jgoodies.animation.old;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;

import com.jgoodies.animation.AnimationFunctions;
import com.jgoodies.animation.Animations;
import com.jgoodies.animation.animations.BasicTextAnimation;
import com.jgoodies.animation.components.BasicTextLabel;

public class OverlayedAnimation implements Animation {

    private final List<Animation> layers = new ArrayList<Animation>();

    /** Adds a layer on top of the ones appended before; the caller starts every layer at startTime 0. */
    public void append(Animation layer, long startTime) {
        layers.add(layer);
    }

    public long duration() {
        long duration = 0;
        for (Animation layer : layers) {
            duration = Math.max(duration, layer.duration());
        }
        return duration;
    }

    /** A layer shorter than the whole starts over, so background layers keep moving. */
    public void animate(long time) {
        for (Animation layer : layers) {
            layer.animate(time % layer.duration());
        }
    }

    public void paint(Graphics2D g, int width, int height) {
        for (Animation layer : layers) {
            layer.paint(g, width, height);
        }
    }

    /**
     * Text paragraphs shown one after the other. Each row: text ("\n" breaks lines), font size, display time ms,
     * pause after it ms, font (always "default": the label font, bold), effect ("explode" grows, "condensed"
     * spreads the letters, "default" fades, "none" shows it plainly), an unused field, alignment ("center", "left",
     * "right", each may start with "swing " to let the text tremble), and the paint mode (text is always filled).
     */
    public static Animation createDefault(String[][] rows) {
        return new TextLayer(rows);
    }

    private static final class TextLayer implements Animation {

        private static final Color TEXT_COLOR = Color.DARK_GRAY;
        private static final int MARGIN = 4;

        private final List<BasicTextLabel> labels = new ArrayList<BasicTextLabel>();
        private final List<String> alignments = new ArrayList<String>();
        private final List<Integer> lineIndexes = new ArrayList<Integer>();
        private final List<Integer> lineCounts = new ArrayList<Integer>();
        private final com.jgoodies.animation.Animation sequence;

        TextLayer(String[][] rows) {
            List<com.jgoodies.animation.Animation> steps = new ArrayList<com.jgoodies.animation.Animation>();
            for (String[] row : rows) {
                String[] lines = row[0].split("\n");
                long shown = Long.parseLong(row[2]);
                Font font = UIManager.getFont("Label.font").deriveFont(Font.BOLD, Float.parseFloat(row[1]));
                List<com.jgoodies.animation.Animation> lineAnimations = new ArrayList<com.jgoodies.animation.Animation>();
                for (int i = 0; i < lines.length; i++) {
                    BasicTextLabel label = new BasicTextLabel("");
                    label.setFont(font);
                    BasicTextAnimation animation = createEffect(row[5], label, shown, lines[i]);
                    animation.setOffsetEnabled(row[7].startsWith("swing "));
                    lineAnimations.add(animation);
                    labels.add(label);
                    alignments.add(row[7].substring(row[7].lastIndexOf(' ') + 1));
                    lineIndexes.add(i);
                    lineCounts.add(lines.length);
                }
                steps.add(Animations.parallel(lineAnimations));
                steps.add(Animations.pause(Long.parseLong(row[3])));
            }
            sequence = Animations.sequential(steps);
        }

        private static BasicTextAnimation createEffect(String effect, BasicTextLabel label, long duration,
                String text) {
            if ("explode".equals(effect)) {
                return BasicTextAnimation.defaultScale(label, duration, text, TEXT_COLOR);
            } else if ("condensed".equals(effect)) {
                return BasicTextAnimation.defaultSpace(label, duration, text, TEXT_COLOR);
            } else if ("none".equals(effect)) {
                return new BasicTextAnimation(label, duration, text,
                        AnimationFunctions.constant(duration, TEXT_COLOR), null, null, null);
            }
            return BasicTextAnimation.defaultFade(label, duration, text, TEXT_COLOR);
        }

        public long duration() {
            return sequence.duration();
        }

        public void animate(long time) {
            sequence.animate(time);
        }

        /** Each line gets an equal band of the height; left/right lines sit at that edge. */
        public void paint(Graphics2D g, int width, int height) {
            for (int i = 0; i < labels.size(); i++) {
                BasicTextLabel label = labels.get(i);
                if (label.getText() == null || label.getText().length() == 0) {
                    continue;
                }
                int bandHeight = height / lineCounts.get(i);
                int boxWidth = width;
                int x = 0;
                if (!"center".equals(alignments.get(i))) {
                    boxWidth = Math.min(width, label.getFontMetrics(label.getFont()).stringWidth(label.getText())
                            + 2 * MARGIN);
                    x = "right".equals(alignments.get(i)) ? width - boxWidth : 0;
                }
                label.setSize(boxWidth, bandHeight);
                Graphics2D lineGraphics = (Graphics2D) g.create(x, lineIndexes.get(i) * bandHeight, boxWidth,
                        bandHeight);
                label.paintComponent(lineGraphics);
                lineGraphics.dispose();
            }
        }
    }
}
