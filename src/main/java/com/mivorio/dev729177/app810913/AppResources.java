package com.mivorio.dev729177.app810913;

/**
 * Attribute arrays the custom views read, declared in res/values/attrs_views.xml.
 */
public final class AppResources {
    public static final class Styleable {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
