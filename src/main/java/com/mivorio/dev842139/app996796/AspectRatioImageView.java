/*
 * Measures an ImageView so its size follows the drawable's own proportions on one axis or both,
 * with an optional cap set as a fraction of a chosen ancestor's size. The constructor reads the
 * layout attributes once into final fields, and onMeasure uses those fields on every pass.
 * onMeasure first works out the space available inside the padding, then may lower it using the
 * ancestor, and finally scales the drawable into that space. It passes exact specs to
 * ImageView.onMeasure. When nothing applies, it falls back to the incoming specs.
 */
package com.mivorio.dev842139.app996796;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean keepWidthRatio;
    private final boolean keepHeightRatio;
    private final int ratioParentId;
    /**
     * Fractions of the ancestor's size, defaulting to 1; when both stay 1 the ancestor lookup is
     * skipped.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectKeep is a bit set. Bit 1 keeps the width ratio and bit 2 keeps the height ratio;
        // a value of 3 keeps both.
        keepWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectKeep, 0) & 1) == 1;
        keepHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectKeep, 0) & 2) == 2;
        // -1 means no ancestor id was given, and onMeasure checks for that value before walking up
        // the view tree.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // The spec sizes are used whatever their mode, minus padding, so either value can be zero
        // or negative when the padding is larger than the spec.
        double ratioMaxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double ratioMaxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Limit the size to a fraction of the ancestor view with the configured id
            ViewParent parent = getParent();
            // The walk goes upward and skips parents that are not Views, such as the view root,
            // until it finds the nearest ancestor with the id or runs out of parents.
            while (parent != null) {
                View parentView = null;
                if (parent instanceof View)
                    parentView = (View)parent;
                if (parentView != null && parentView.getId() == ratioParentId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        // A declared positive size wins; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the ancestor's last measured size is used instead. For
                        // example, a width of 1000 with ratio 0.5 and padding 20 gives 480.
                        double dParentRatioWidth = params.width > 0 ? params.width : parentView.getMeasuredWidth();
                        dParentRatioWidth *= widthRatio;
                        dParentRatioWidth -= horizontalPadding;
                        double dParentRatioHeight = params.height > 0 ? params.height : parentView.getMeasuredHeight();
                        dParentRatioHeight *= heightRatio;
                        dParentRatioHeight -= verticalPadding;

                        // The ancestor can only shrink the available space, and only when its
                        // derived size is positive.
                        if (dParentRatioWidth > 0 && ratioMaxWidth > dParentRatioWidth)
                            ratioMaxWidth = dParentRatioWidth;
                        if (dParentRatioHeight > 0 && ratioMaxHeight > dParentRatioHeight)
                            ratioMaxHeight = dParentRatioHeight;
                    }
                    // Only the first matching ancestor counts; if it has no layout params, no cap
                    // is applied.
                    break;
                }
                parent = parent.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (keepWidthRatio && keepHeightRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size, such as color drawables that report -1, cannot
                // give a ratio, so they measure normally.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double scaleFactorX = Math.abs(ratioMaxWidth / intrinsicWidth);
                    double scaleFactorY = Math.abs(ratioMaxHeight / intrinsicHeight);
                    // The smaller factor makes the image fit both limits: 300x400 of space with a
                    // 100x50 drawable gives factors 3 and 8, so 3 is used and the result is
                    // 300x150.
                    double scaleFactor = Math.min(scaleFactorX, scaleFactorY);

                    intrinsicWidth *= scaleFactor;
                    intrinsicHeight *= scaleFactor;

                    // Padding is added back and 0.5 rounds to the nearest pixel before the exact
                    // specs are built.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (intrinsicWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (intrinsicHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (keepWidthRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width spec is kept, and the height follows the ratio: a 200x100 drawable
                    // with 400 of width gives a height of 200 plus vertical padding.
                    final double calculatedHeight = drawable.getIntrinsicHeight() * ratioMaxWidth / intrinsicWidth;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (calculatedHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (keepHeightRatio) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // This mirrors the width case, with the width taken from the available height
                    // and the height spec passed through unchanged.
                    final double calculatedWidth = drawable.getIntrinsicWidth() * ratioMaxHeight / intrinsicHeight;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (calculatedWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // With neither aspectKeep bit set, the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
