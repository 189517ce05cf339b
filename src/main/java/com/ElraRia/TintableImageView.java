/*
 * Extends ImageView to tint its image with a ColorStateList applied as a color filter, using the
 * color that matches the current drawable state. The tint comes from the tint styled attribute
 * during construction or later from setTintList. drawableStateChanged applies it again for
 * stateful lists so states such as pressed can change the color. The default blend mode is SRC_IN.
 */
package com.ElraRia;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;

    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadAttributes(context, attrs, defStyle);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs, 0);
    }

    private void applyTint() {
        if (tintList != null) {
            // Falls back to 0, transparent, when the list has no color for the current state.
            int color = tintList.getColorForState(getDrawableState(), 0);

            setColorFilter(color, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {

        if (context != null) {
            try {
                // A resource id is tried first so AppCompatResources can resolve color-state-list
                // XML; otherwise an inline color is read. If the resource is missing, the view
                // simply stays untinted.
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

                int resId = array.getResourceId(R.styleable.TintableImageView_tint, 0);

                if (resId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, resId);
                } else {
                    tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
                }

                array.recycle();
                applyTint();
            } catch (Resources.NotFoundException ex) {
                // Ignore
            }
        }
    }

    /**
     * The mode is stored even when tint is null, in which case the existing color filter is
     * cleared.
     */
    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
        tintList = tint;
        this.tintMode = tintMode;

        if (tint != null) {
            int color = tintList.getColorForState(getDrawableState(), 0);

            super.setColorFilter(color, this.tintMode);

            // invalidate forces a redraw so the new filter takes effect right away.
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list always gives the same color, so the tint is applied again only when
        // the list can vary.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
