package com.valvilix.tpdialer;

/**
 * Styleables of the resizing digits field.
 */
final class AutoSizeAttrs {
    /**
     * Index 0 is the minimum text size.
     */
    static final int[] ResizingText = R.styleable.ResizingText;
}
