package com.mivorio.dev842139.app996796;

// attribute arrays read with obtainStyledAttributes; their ids must ascend
public final class Attrs {
    public static final class Styleable {
        public static final int[] AspectRatioImageView = { R.attr.aspectKeep, R.attr.heightRatio, R.attr.ratioParent, R.attr.widthRatio };
    }
}
