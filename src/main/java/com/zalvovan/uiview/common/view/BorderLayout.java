package com.zalvovan.uiview.common.view;

/** A layout drawn with a border whose sides can be hidden. */
public interface BorderLayout {
    /**
     * gravity names the side whose border is shown or hidden.
     */
    void setBorderVisible(int gravity, boolean visible);
    boolean isBorderVisible(int gravity);
    float getBorderRadius();
    int getBorderColor();
    float getBorderWidth();
    void setBorderRadius(int radius);
    void setBorderColor(int color);
    void setBorderWidth(int width);
}
