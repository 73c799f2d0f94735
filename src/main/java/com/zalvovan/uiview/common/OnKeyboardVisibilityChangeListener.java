package com.zalvovan.uiview.common;

/** Told when the soft keyboard appears or goes away over a dialog. */
public interface OnKeyboardVisibilityChangeListener {
    /**
     * True when the keyboard has appeared, false when it has gone.
     */
    void onKeyboardVisibilityChanged(boolean showing);
}
