/*
 * An ImageView that keeps a ColorStateList tint and a PorterDuff mode and applies the colour for
 * the current drawable state as a colour filter. The tint comes from the layout either as a colour
 * resource, loaded through AppCompatResources, or as an inline value. drawableStateChanged
 * reapplies a stateful tint, so states such as pressed change the colour. setImageTint swaps tint
 * and mode at runtime, and the static helper sets the image first and then a SRC_IN tint.
 */
package com.mivorio.dev729177.app810913;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that applies tint to src drawable
 */

public class TintableImageView extends android.widget.ImageView {

    private ColorStateList tint;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colours with the tint colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFromAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initFromAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Applies a tint to the image
     */
    private void applyTint() {
        if (tint != null) {
            // If no state matches and the list has no default, colour 0 is used, and under SRC_IN
            // that draws the image fully transparent.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    /**
     * Initialize the view from layout attributes
     */
    private void initFromAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // Make sure we have a valid context
        if (context != null) {
            // If a referenced resource cannot be resolved, NotFoundException is swallowed and the
            // view stays untinted.
            try {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyleAttr, 0);

                // A resource id goes through AppCompatResources so colour-state-list resources
                // load. Id 0 means an inline colour or no attribute, and in the latter case
                // getColorStateList yields null.
                int resId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (resId != 0)
                    this.tint = AppCompatResources.getColorStateList(context, resId);
                else
                    this.tint = a.getColorStateList(R.styleable.TintableImageView_tint);

                // Recycled before applyTint, which reads only the stored field.
                a.recycle();

                applyTint();
            } catch (android.content.res.Resources.NotFoundException e) {
                // Invalid attributes
                // Do nothing
            }
        }

    }

    public static void setTintedImage(TintableImageView tintableImageView, int sourceResId, ColorStateList tint) {
        if (tintableImageView == null) {
            // A null target is rejected up front.
            throw new IllegalArgumentException("target tintableImageView is null");
        }

        // If we have a valid resource id then use it
        if (sourceResId != 0)
            tintableImageView.setImageResource(sourceResId);
        else
            tintableImageView.setImageDrawable(null);

        // The mode is always SRC_IN here, replacing any mode set earlier, and a null tint clears
        // the filter.
        tintableImageView.setImageTint(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a tint to the specified image
     */
    final public void setImageTint(ColorStateList tint, PorterDuff.Mode mode) {
        this.tint = tint;
        this.tintMode = mode;
        // A null tint removes the existing filter instead of leaving the previous colour applied.
        if (this.tint != null) {
            super.setColorFilter(this.tint.getColorForState(getDrawableState(), 0), this.tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless tint gives the same colour in every state and is already applied, so only
        // stateful lists are recomputed.
        if (tint != null  && tint.isStateful())
            applyTint();
    }
}
