/*
 * Adds a border with rounded corners to a ViewGroup that forwards its padding, size and draw calls
 * here. The host's setPadding must go through calculatePadding, which stores the caller's padding
 * as the original and returns it enlarged by the border width on each visible side. onSizeChanged
 * builds the rounded rectangle and clip path. onPreDispatchDraw clips the children to that path,
 * and onPostDispatchDraw strokes the border and then restores the canvas, so these two calls must
 * be paired around the child drawing. Which sides are visible and the original padding are both
 * kept in sparse arrays keyed by Gravity side constants.
 */
package com.zalvovan.uiview.common.view;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.zalvovan.commonwebview.R;

public class BorderLayoutHelper {

    private ViewGroup layout;
    /**
     * path is the clip outline and rect is the stroked outline. Both are rebuilt only in
     * onSizeChanged.
     */
    private Path      path = new Path();
    private RectF    rect = new RectF();
    private Paint    paint = new Paint();
    /**
     * Holds the save count from onPreDispatchDraw, which onPostDispatchDraw restores to. This only
     * works if the two calls alternate on the same canvas.
     */
    private int      canvasSave;

    private float              borderRadius = 0;
    private int                borderColor  = Color.TRANSPARENT;
    private float borderWidth = 0;
    /**
     * Keyed by Gravity.LEFT/TOP/RIGHT/BOTTOM. A side that was never stored reads as visible,
     * because isBorderVisible defaults to true.
     */
    private SparseBooleanArray borderVisible = new SparseBooleanArray();
    /**
     * The padding the host asked for, without the border added. refreshPadding reapplies it so the
     * border width is added once rather than compounding.
     */
    private SparseIntArray     paddingOriginal = new SparseIntArray();

    public BorderLayoutHelper(ViewGroup layout) {
        this.initialize(layout, null, 0);
    }

    public BorderLayoutHelper(ViewGroup layout, AttributeSet attrs) {
        this.initialize(layout, attrs, 0);
    }

    public BorderLayoutHelper(ViewGroup layout, AttributeSet attrs, int defStyleAttr) {
        this.initialize(layout, attrs, defStyleAttr);
    }

    public BorderLayoutHelper(ViewGroup layout, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.initialize(layout, attrs, defStyleAttr);
    }

    private void initialize(ViewGroup layout, AttributeSet attrs, int defStyleAttr) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Below JELLY_BEAN_MR2, software rendering is forced for the whole layout, presumably
            // so that clipPath in onPreDispatchDraw takes effect.
            layout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        this.borderVisible.put(Gravity.LEFT, true);
        this.borderVisible.put(Gravity.TOP, true);
        this.borderVisible.put(Gravity.RIGHT, true);
        this.borderVisible.put(Gravity.BOTTOM, true);

        // Captures whatever padding the layout already has, since the host's helper field is still
        // null while its super constructor runs.
        this.paddingOriginal.put(Gravity.LEFT, layout.getPaddingLeft());
        this.paddingOriginal.put(Gravity.TOP, layout.getPaddingTop());
        this.paddingOriginal.put(Gravity.RIGHT, layout.getPaddingRight());
        this.paddingOriginal.put(Gravity.BOTTOM, layout.getPaddingBottom());

        this.layout = layout;
        // Deferred to the next message loop pass, when the host has assigned its helper.
        // refreshPadding then routes through the host's setPadding, which adds the border width
        // read below. new Handler() needs a Looper on the constructing thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                BorderLayoutHelper.this.refreshPadding();
            }
        });

        if (attrs == null) return;

        // Any attribute missing from the XML keeps 0 here, so the border has no width, no radius
        // and a transparent color.
        TypedArray ta = layout.getContext().obtainStyledAttributes(attrs, R.styleable.BorderRelativeLayout, defStyleAttr, 0);

        this.borderRadius = ta.getDimension(R.styleable.BorderRelativeLayout_borderRadius, 0);
        this.borderWidth = ta.getDimension(R.styleable.BorderRelativeLayout_borderWidth, 0);
        this.borderColor = ta.getColor(R.styleable.BorderRelativeLayout_borderColor, 0);

        ta.recycle();
    }

    private void refreshPadding() {
        // Passes the stored original padding to the host. A host that overrides setPadding, such
        // as BorderRelativeLayout, turns it back into bordered padding via calculatePadding.
        this.layout.setPadding(
                this.paddingOriginal.get(Gravity.LEFT, 0),
                this.paddingOriginal.get(Gravity.TOP, 0),
                this.paddingOriginal.get(Gravity.RIGHT, 0),
                this.paddingOriginal.get(Gravity.BOTTOM, 0)
        );
    }

    /**
     * Returns {left, top, right, bottom} for the host to apply to its superclass. Example: all
     * sides 8 and borderWidth 4.0 give 12 on each visible side; with the LEFT border hidden, left
     * stays 8.
     */
    public int[] calculatePadding(int left, int top, int right, int bottom) {
            this.paddingOriginal.put(Gravity.LEFT, left);
            this.paddingOriginal.put(Gravity.TOP, top);
            this.paddingOriginal.put(Gravity.RIGHT, right);
            this.paddingOriginal.put(Gravity.BOTTOM, bottom);

            // The float width is truncated to whole pixels, so 4.7 becomes 4.
            int borderWidth = (int) this.borderWidth;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                // On JELLY_BEAN and older, the padding uses a third of the width, with integer
                // division: 4 becomes 1, so the earlier example gives 9 instead of 12.
                borderWidth /= 3;
            }

            left += this.isBorderVisible(Gravity.LEFT) ? borderWidth : 0;
            top += this.isBorderVisible(Gravity.TOP) ? borderWidth : 0;
            right += this.isBorderVisible(Gravity.RIGHT) ? borderWidth : 0;
            bottom += this.isBorderVisible(Gravity.BOTTOM) ? borderWidth : 0;

        return new int[]{left, top, right, bottom};
    }

    public void onSizeChanged(int w, int h) {
        this.path.reset();
        // A stroke is centred on its outline, so the rectangle is inset by half the width to keep
        // the stroke inside the view. Example: width 6 and w = 100 give left 3 and right 97. The
        // value is truncated, so width 5 gives 2.
        int halfBorderWidth = (int) (this.borderWidth / 2F);
        // A hidden side's edge is pushed 10000 px beyond the view. Its stroke and the corners on
        // that side then fall outside the bounds and are never seen, while the remaining sides
        // keep their position.
        this.rect.set(this.isBorderVisible(Gravity.LEFT) ? halfBorderWidth : -10000.0f,
                this.isBorderVisible(Gravity.TOP) ? halfBorderWidth : -10000.0f,
                this.isBorderVisible(Gravity.RIGHT) ? w - halfBorderWidth : w + 10000.0f,
                this.isBorderVisible(Gravity.BOTTOM) ? h - halfBorderWidth : h + 10000.0f
        );

        this.path.addRoundRect(this.rect, this.borderRadius, this.borderRadius, Path.Direction.CW);
        this.path.close();

    }

    public void onPreDispatchDraw(Canvas canvas) {
        // Saved before clipping so that onPostDispatchDraw can undo the clip with restoreToCount.
        this.canvasSave = canvas.save();
        canvas.clipPath(this.path);
    }

    public void onPostDispatchDraw(Canvas canvas) {
        // The paint is reconfigured on every draw, so a color or width changed through the setters
        // applies on the next frame.
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(this.borderWidth);
        this.paint.setColor(this.borderColor);
        this.paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // The stroke is drawn before the restore, so it is also clipped to path.
        canvas.drawRoundRect(this.rect, this.borderRadius, this.borderRadius, this.paint);
        // Restores the clip saved in onPreDispatchDraw. Drawing done by the host after this point
        // is no longer clipped.
        canvas.restoreToCount(this.canvasSave);
    }

    public void setBorderVisible(int gravity, boolean visible) {
        // gravity is expected to be one of the four Gravity side constants; other keys are stored
        // but never read by this class.
        this.borderVisible.put(gravity, visible);
        // Recomputes the padding so that it gains or loses the border width for this side.
        this.refreshPadding();
        this.layout.invalidate();
    }

    public boolean isBorderVisible(int gravity) {
        return this.borderVisible.get(gravity, true);
    }

    public float getBorderRadius() {
        return this.borderRadius;
    }

    public int getBorderColor() {
        return this.borderColor;
    }

    public float getBorderWidth() {
        return this.borderWidth;
    }

    public void setBorderRadius(int radius) {
        this.borderRadius = radius;
        this.layout.invalidate();
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
        this.layout.invalidate();
    }

    public void setBorderWidth(int width) {
        this.borderWidth = width;
        this.layout.invalidate();
    }
}
