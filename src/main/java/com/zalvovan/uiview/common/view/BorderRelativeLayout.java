/*
 * A RelativeLayout that hands padding, sizing and drawing to a BorderLayoutHelper and exposes the
 * border settings through the BorderLayout interface. Its constructors create the helper only
 * after super() returns, so the overrides fall back to plain RelativeLayout behaviour while helper
 * is still null. dispatchDraw surrounds the child drawing with the helper's pre and post calls so
 * children are clipped and the border is drawn over them.
 */
package com.zalvovan.uiview.common.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BorderRelativeLayout
        extends RelativeLayout implements BorderLayout {

    private BorderLayoutHelper helper;

    public BorderRelativeLayout(Context context) {
        super(context);
        this.helper = new BorderLayoutHelper(this);
    }

    public BorderRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attrs are passed on so the helper can read the borderRadius, borderWidth and borderColor
        // attributes.
        this.helper = new BorderLayoutHelper(this, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BorderRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.helper = new BorderLayoutHelper(this, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BorderRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // defStyleRes is forwarded, but the helper reads attributes only against defStyleAttr.
        this.helper = new BorderLayoutHelper(this, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Calls that arrive while the superclass constructor is still running find helper null and
        // keep the padding unchanged. The helper later reapplies that padding with the border
        // added, through its posted refresh.
        if (this.helper == null) {
            super.setPadding(left, top, right, bottom);
            return;
        }

        // The helper records the requested padding as the original and returns it enlarged by the
        // border on each visible side.
        int[] padding = this.helper.calculatePadding(left, top, right, bottom);
        super.setPadding(padding[0], padding[1], padding[2], padding[3]);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.helper != null) {
            // Rebuilds the clip path and border rectangle for the new size, so the border tracks
            // the view's bounds.
            this.helper.onSizeChanged(w, h);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (this.helper == null) {
            super.dispatchDraw(canvas);
            return;
        }

        // Must run before the children draw, so they are clipped to the rounded shape.
        // onPostDispatchDraw then strokes the border over them and restores the canvas.
        this.helper.onPreDispatchDraw(canvas);
        super.dispatchDraw(canvas);
        this.helper.onPostDispatchDraw(canvas);
    }

    @Override
    public void setBorderVisible(int gravity, boolean visible) {
        this.helper.setBorderVisible(gravity, visible);
    }

    @Override
    public boolean isBorderVisible(int gravity) {
        return this.helper.isBorderVisible(gravity);
    }

    @Override
    public float getBorderRadius() {
        return this.helper.getBorderRadius();
    }

    @Override
    public int getBorderColor() {
        return this.helper.getBorderColor();
    }

    @Override
    public float getBorderWidth() {
        return this.helper.getBorderWidth();
    }

    @Override
    public void setBorderRadius(int radius) {
        this.helper.setBorderRadius(radius);
    }

    @Override
    public void setBorderColor(int color) {
        this.helper.setBorderColor(color);
    }

    @Override
    public void setBorderWidth(int width) {
        this.helper.setBorderWidth(width);
    }
}
