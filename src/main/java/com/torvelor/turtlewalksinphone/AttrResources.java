package com.torvelor.turtlewalksinphone;

/**
 * Styleable arrays under the names the custom views read them by.
 */
public class AttrResources {

    /**
     * Nested like R.styleable so a view can read AttrResources.Styleable.RadialGradientView; the
     * field holds the same generated array.
     */
    public static class Styleable {
        /** Attributes in GradientView's order: centre x, centre y, end colour, radius, start colour. */
        public static final int[] RadialGradientView = R.styleable.RadialGradientView;
    }
}
